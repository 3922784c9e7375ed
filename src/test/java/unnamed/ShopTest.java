package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.fenroto.client.GameMidlet;

/** The three shop NPCs of the first map: buy, sell, socket gems and enhance equipment. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    private static GameCanvas canvas;
    private static PlayerRole hero;
    private static Bag bag;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.newGame();
        hero = canvas.player;
        bag = hero.bag;
        bag.addAmount(1000);
    }

    /** Walks down columns 1-2, left of the story NPCs, to the NPC at x, presses Fire and waits for its screen. */
    private static void talkTo(int x, int state) throws Exception {
        for (int i = 0; i < 10 && hero.y < 340 && hero.x > 32; i++) {
            Emulator.press(-3);
        }
        for (int i = 0; i < 30 && hero.y < 352; i++) {
            Emulator.press(-2);
        }
        for (int i = 0; i < 10 && Math.abs(hero.x - x) > 8; i++) {
            Emulator.press(hero.x < x ? -4 : -3);
        }
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == state, 3000);
    }

    private static String text(ScrollingText box) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < box.lines.size(); i++) {
            Vector line = (Vector) box.lines.elementAt(i);
            for (int j = 0; j < line.size(); j++) {
                if (line.elementAt(j) instanceof String) {
                    sb.append(line.elementAt(j));
                }
            }
        }
        return sb.toString();
    }

    private static String dialog() throws Exception {
        Emulator.waitFor(() -> GameCanvas.screenState == 17, 2000);
        return text(canvas.dialogScroller);
    }

    /** Makes the code's random source return this roll for randomBelow(100). */
    private static void roll(int value) {
        GameUtil.rand = new Random() {
            public int nextInt() {
                return value << 1;
            }
        };
    }

    @Test
    public void a_buyMedicineByQuantityUpToWhatTheMoneyAllows() throws Exception {
        talkTo(32, 15);
        // 买药品, then the first cell of the 3x3 grid (小红药, 20), quantity 1 -> 3, 购买.
        Emulator.press(-5);
        Emulator.waitFor(() -> text(canvas.tipScroller).indexOf("价格:20") >= 0, 3000);
        Emulator.press(-5);
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor(() -> bag.amount == 940, 3000);
        ItemStack stack = (ItemStack) bag.items.elementAt(0);
        assertSame(GameCanvas.itemNames[0], stack.template);
        assertEquals(3, stack.count);
        // With 130 left, 中红药 (60) goes up to 2; past that the quantity wraps to 0 and buys nothing.
        bag.addAmount(130 - bag.amount);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor(() -> bag.amount == 130, 3000);
        Emulator.press(-5);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor(() -> bag.amount == 10, 3000);
        assertEquals(2, ((ItemStack) bag.items.elementAt(1)).count);
        for (int i = 0; i < 3 && GameCanvas.screenState != 12; i++) {
            Emulator.press(-7);
        }
        assertEquals(12, GameCanvas.screenState);
    }

    @Test
    public void b_buyEquipmentFromTheGridByLevelOneAtATime() throws Exception {
        bag.addAmount(1000 - bag.amount);
        talkTo(32, 15);
        Emulator.press(-2);
        Emulator.press(-5);
        // Level 1: column 0 starts at entry 0, the middle columns at 12 + 16 per column, the last at 76.
        assertTrue(text(canvas.tipScroller).indexOf("价格:100") >= 0);
        Emulator.press(-5);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor(() -> bag.amount == 1000, 3000);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor(() -> bag.amount == 900, 3000);
        for (int i = 0; i < 5; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor(() -> bag.amount == 800, 3000);
        assertSame(GameCanvas.itemDescriptors[0], ((Buff) bag.items.elementAt(2)).template);
        assertSame(GameCanvas.itemDescriptors[76], ((Buff) bag.items.elementAt(3)).template);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 2000);
    }

    /** Holds the game in its store write until the canvas is hidden, as a phone's slower store does. */
    private static void writeAfterTheHide() throws Exception {
        RecordStore store = RecordStore.openRecordStore("zsdhh_sms", true);
        store.addRecordListener(new RecordListener() {
            public void recordAdded(RecordStore recordStore, int recordId) {
                recordChanged(recordStore, recordId);
            }

            public void recordChanged(RecordStore recordStore, int recordId) {
                try {
                    Emulator.waitFor(() -> canvas.isHidden, 2000);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            public void recordDeleted(RecordStore recordStore, int recordId) {
            }
        });
    }

    @Test
    public void b_shortMoneyOpensTheUpsellAndTheGridStillMovesCellByCell() throws Exception {
        bag.addAmount(50 - bag.amount);
        talkTo(32, 15);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("金钱不足，不能购买", dialog());
        writeAfterTheHide();
        Emulator.press(-5);
        // The unpaid upsell hides the canvas in the shop; the right soft key resumes it there.
        Emulator.waitFor(() -> GameMidlet.display.getCurrent() instanceof OrderScreen, 2000);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameMidlet.display.getCurrent() == canvas && !GameCanvas.smsPending, 2000);
        Emulator.press(-7);
        assertEquals(15, GameCanvas.screenState);
        // Cell 1 is the first middle column's level 1 entry (12); cell 13, two rows down, is entry 14.
        Emulator.press(-4);
        assertTrue(text(canvas.tipScroller).indexOf(GameCanvas.itemDescriptors[12].name) >= 0);
        Emulator.press(-2);
        Emulator.press(-2);
        assertTrue(text(canvas.tipScroller).indexOf(GameCanvas.itemDescriptors[14].name) >= 0);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 2000);
        bag.addAmount(800 - bag.amount);
    }

    @Test
    public void c_sellAtTheBuyBackPriceUntilNothingIsLeft() throws Exception {
        talkTo(32, 15);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        // Stacks sell for value / 5 per unit, equipment for price / 5, stones for 100 each.
        bag.addItemCount(new ItemCount(0, 2));
        int[] prices = {3 * (20 / 5), 2 * (60 / 5), 100 / 5, 100 / 5, 2 * 100};
        int money = bag.amount;
        for (int i = 0; i < prices.length; i++) {
            Emulator.press(-5);
            Emulator.press(-5);
            money += prices[i];
            assertEquals(money, bag.amount);
            assertEquals(prices.length - 1 - i, bag.items.size());
            if (GameCanvas.screenState == 17) {
                Emulator.press(-5);
            }
        }
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 2000);
        talkTo(32, 15);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals("无物品可卖", dialog());
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 2000);
    }

    @Test
    public void d_socketGemsIntoSocketOneThenTwo() throws Exception {
        bag.addBuff(new Buff(GameCanvas.itemDescriptors[0]));
        talkTo(72, 25);
        // 镶嵌 with no gem in the bag.
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("没有任何宝石", dialog());
        Emulator.press(-5);
        bag.addGem(new Gem(0, 0, 3));
        Buff sword = (Buff) bag.items.elementAt(0);
        for (int socket = 0; socket < 2; socket++) {
            Emulator.press(-5);
            Emulator.press(-5);
            Emulator.waitFor(() -> canvas.inPickMode, 3000);
            Emulator.press(-5);
            Emulator.press(-5);
            assertEquals(2 - socket, ((Gem) bag.items.elementAt(1)).getPower());
            Emulator.press(-7);
        }
        assertTrue(sword.gems[0] != null && sword.gems[1] != null);
        assertTrue(sword.describe().indexOf("孔1宝石:力量增加5.孔2宝石:力量增加5") >= 0);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("已经镶嵌", dialog());
        Emulator.press(-5);
        Emulator.press(-7);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 2000);
        // Worn, the two gems add their strength on top of the sword's own 2.
        int strength = hero.equipRates[0];
        hero.equip(0, sword);
        assertEquals(strength + 2 + 5 + 5, hero.equipRates[0]);
        hero.equip(0, null);
    }

    /** One attempt on the enhancement screen: pick the first equipment, a stone (right switches), confirm. */
    private static String enhance(boolean secondStone) throws Exception {
        Emulator.press(-5);
        Emulator.press(-5);
        if (secondStone) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        Emulator.press(-5);
        String text = dialog();
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 26, 2000);
        return text;
    }

    @Test
    public void e_enhanceWithStonesByTheCodesOdds() throws Exception {
        bag.addAmount(100000);
        bag.addItemCount(new ItemCount(0, 10));
        Buff sword = (Buff) hero.equipment[0];
        for (int i = 0; sword == null; i++) {
            if (bag.items.elementAt(i) instanceof Buff) {
                sword = (Buff) bag.items.elementAt(i);
            }
        }
        int money = bag.amount;
        talkTo(112, 26);
        // +0 always succeeds and costs 1000; +3 succeeds below a roll of 70.
        roll(99);
        assertEquals("强化成功", enhance(false));
        assertEquals(1, sword.enhanceLevel);
        assertEquals(money - 1000, bag.amount);
        sword.enhanceLevel = 3;
        roll(69);
        assertEquals("强化成功", enhance(false));
        roll(70);
        assertEquals("强化失败", enhance(false));
        assertEquals(4, sword.enhanceLevel);
        // From +5 to +8 a failure lowers the level; the celestial stone always succeeds.
        sword.enhanceLevel = 6;
        roll(40);
        assertEquals("强化失败，强化等级被降低", enhance(false));
        assertEquals(5, sword.enhanceLevel);
        bag.addItemCount(new ItemCount(1, 1));
        sword.enhanceLevel = 9;
        roll(99);
        assertEquals("强化成功", enhance(true));
        assertEquals(10, sword.enhanceLevel);
        // From +9 only a roll of 0 or 1 succeeds; a failure destroys the equipment.
        roll(1);
        assertEquals("强化成功", enhance(false));
        sword.enhanceLevel = 20;
        assertEquals("强化次数已达极限", enhance(false));
        Emulator.press(-7);
        sword.enhanceLevel = 9;
        roll(2);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("强化失败，装备消失", dialog());
        assertTrue(bag.items.indexOf(sword) < 0);
        GameUtil.rand = new Random();
    }

    @Test
    public void f_withoutEquipmentOrMoneyTheSmithRefuses() throws Exception {
        for (int i = 0; i < 3 && GameCanvas.screenState != 12; i++) {
            Emulator.press(-5);
        }
        talkTo(112, 17);
        assertEquals("背包中没有装备", dialog());
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 2000);
        bag.addBuff(new Buff(GameCanvas.itemDescriptors[1]));
        bag.addAmount(500 - bag.amount);
        talkTo(112, 26);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("金钱不足", dialog());
        assertEquals(500, bag.amount);
    }
}
