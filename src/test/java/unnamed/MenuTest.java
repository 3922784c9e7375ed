package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (state 18), opened with the left soft key in free play, one test a tab. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.newGame();
    }

    /** Runs a script host command as a script calls it; the arguments are given in call order. */
    private static Value host(int function, Object... args) {
        Vector v = new Vector();
        for (int i = args.length - 1; i >= 0; i--) {
            Object a = args[i];
            v.addElement(a instanceof Integer ? new IntValue((Integer) a)
                    : a instanceof Boolean ? (Value) new BoolValue((Boolean) a) : new StringValue((String) a));
        }
        return canvas.invoke(v, function);
    }

    /** From free play: opens the menu, moves right to the tab and enters it. */
    private static void openTab(int tab) throws Exception {
        Emulator.press(-6);
        Emulator.waitFor(() -> GameCanvas.screenState == 18, 3000);
        for (int i = 0; i < tab; i++) {
            Emulator.press(-4);
        }
        assertEquals(tab, canvas.menuPage);
        Emulator.press(-2);
    }

    /** Right soft key until free play. */
    private static void closeMenu() throws Exception {
        for (int i = 0; i < 6 && GameCanvas.screenState != 12; i++) {
            Emulator.press(-7);
        }
        assertEquals(12, GameCanvas.screenState);
    }

    /** The text of the dialog on screen (state 17); the key closes it, back to the menu. */
    private static String dialog() throws Exception {
        Emulator.waitFor(() -> GameCanvas.screenState == 17, 3000);
        StringBuffer sb = new StringBuffer();
        Vector lines = canvas.dialogScroller.lines;
        for (int i = 0; i < lines.size(); i++) {
            Vector line = (Vector) lines.elementAt(i);
            for (int j = 0; j < line.size(); j++) {
                if (line.elementAt(j) instanceof String) {
                    sb.append(line.elementAt(j));
                }
            }
        }
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState != 17, 3000);
        return sb.toString();
    }

    private static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Emulator.press(key);
        }
    }

    @Test
    public void b_statusTabSpendsAttributePoints() throws Exception {
        PlayerRole hero = canvas.player;
        host(86, 40);
        assertEquals(2, hero.level);
        int points = hero.freePoints;
        assertTrue(points > 0);
        openTab(0);
        assertTrue(canvas.pageOpen);
        int strength = hero.strength;
        int attack = hero.attack;
        Emulator.press(-5);
        Emulator.waitFor(() -> hero.freePoints == points - 1, 3000);
        assertEquals(strength + 1, hero.strength);
        assertTrue(hero.attack >= attack);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-2);
        int constitution = hero.constitution;
        int defence = hero.totalDefense;
        Emulator.press(-5);
        Emulator.waitFor(() -> hero.constitution == constitution + 1, 3000);
        assertTrue(hero.totalDefense > defence);
        Emulator.press(-7);
        Emulator.waitFor(() -> !canvas.pageOpen, 3000);
        closeMenu();
    }

    @Test
    public void c_equipmentTabEquipsRemovesAndChecksTheLevel() throws Exception {
        PlayerRole hero = canvas.player;
        // equip.tbd: 0 the first sword (level 1), 1 the second (level 10)
        host(80, 0, false);
        host(80, 1, false);
        int bagSize = hero.bag.count();
        openTab(1);
        // the weapon (slot 0) is the first cell of the second group
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-4);
        Emulator.press(-5);
        assertEquals("需要达到10级才能装备", dialog());
        assertEquals(null, hero.equipment[0]);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor(() -> hero.equipment[0].template.id == 0, 3000);
        assertEquals(bagSize - 1, hero.bag.count());
        assertTrue(hero.weaponVisible);
        assertTrue(hero.actionSet.images[1] != null);
        // a filled slot: swap, remove, cancel; swapping puts the worn sword back in the bag
        host(80, 0, false);
        Buff worn = hero.equipment[0];
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor(() -> hero.equipment[0] != worn, 3000);
        assertTrue(hero.bag.items.contains(worn));
        hero.bag.removeEntry(worn);
        int attack = hero.attack;
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(() -> hero.equipment[0] == null, 3000);
        assertEquals(bagSize, hero.bag.count());
        assertEquals(false, hero.weaponVisible);
        assertTrue(hero.attack < attack);
        closeMenu();
    }

    @Test
    public void d_bagTabCombinesGemsUsesAndBindsItems() throws Exception {
        PlayerRole hero = canvas.player;
        // four cracked red gems (host 61) and two small red potions (host 81)
        host(61, 0, 0, 4);
        host(81, 0, 2, false);
        Vector items = hero.bag.items;
        int gem = -1;
        int potion = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof Gem) {
                gem = i;
            } else if (items.elementAt(i) instanceof ItemStack) {
                potion = i;
            }
        }
        openTab(2);
        select(gem);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor(() -> canvas.awaitingConfirm, 3000);
        Emulator.press(-5);
        int cracked = 0;
        int small = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof Gem) {
                Gem g = (Gem) items.elementAt(i);
                if (g.getQuality() == 0) {
                    cracked += g.getPower();
                } else if (g.getQuality() == 1) {
                    small += g.getPower();
                }
            }
        }
        assertEquals(1, cracked);
        assertEquals(1, small);
        closeMenu();
        // one cracked gem left: too few to combine
        openTab(2);
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof Gem && ((Gem) items.elementAt(i)).getQuality() == 0) {
                select(i);
            }
        }
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("宝石数量不足", dialog());
        closeMenu();
        // the potions: on quick-bar page 2 (#) bind to its second slot (key 3) with their count,
        // eat one, discard the rest
        ItemStack stack = null;
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof ItemStack) {
                stack = (ItemStack) items.elementAt(i);
                potion = i;
            }
        }
        ItemStack potions = stack;
        Emulator.press(35);
        openTab(2);
        select(potion);
        Emulator.press(-5);
        press(-2, 2);
        Emulator.press(-5);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor(() -> hero.slotIds[5] == potions.template.id, 3000);
        assertEquals(false, hero.slotFlags[5]);
        assertEquals(potions.getPower(), hero.slotCounts[5]);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor(() -> potions.getPower() == 1, 3000);
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(() -> !items.contains(potions), 3000);
        closeMenu();
        Emulator.press(35);
    }

    /** In a freshly opened bag tab: down to the row, then right to the column. */
    private static void select(int index) throws Exception {
        press(-2, index / 4);
        press(-4, index % 4);
    }

    @Test
    public void a_emptyBagAndTaskLogSayNothingIsThere() throws Exception {
        assertEquals(0, canvas.player.bag.count());
        openTab(2);
        assertEquals("暂无物品！", dialog());
        assertEquals(18, GameCanvas.screenState);
        press(-4, 3);
        Emulator.press(-2);
        assertEquals("暂无任务！", dialog());
        assertEquals(false, canvas.pageOpen);
        closeMenu();
    }

    @Test
    public void e_skillsTabUpgradesUnderItsConditions() throws Exception {
        PlayerRole hero = canvas.player;
        UnitStats first = PlayerRole.skillTable[0];
        assertEquals(1, hero.bonusPoints);
        int level = first.level;
        openTab(3);
        // into the grid: the second skill needs the first at level 5
        Emulator.press(-2);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("前面技能需到5级", dialog());
        Emulator.press(-3);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor(() -> first.level == level + 1, 3000);
        assertEquals(0, hero.bonusPoints);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("技能点不足", dialog());
        closeMenu();
        // ten more levels give ten skill points; the skill stops at level 10
        while (hero.level < 13) {
            host(86, hero.expNext - hero.expCur);
        }
        while (GameCanvas.screenState != 12) {
            Emulator.press(-5);
        }
        openTab(3);
        Emulator.press(-2);
        while (first.level < 10) {
            Emulator.press(-5);
            Emulator.press(-5);
        }
        int points = hero.bonusPoints;
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("最高等级", dialog());
        assertEquals(points, hero.bonusPoints);
        closeMenu();
    }

    @Test
    public void f_combosTabBindsPreviewsAndUndoes() throws Exception {
        PlayerRole hero = canvas.player;
        int[] hits = hero.comboHits[0].hitIds;
        openTab(4);
        // undo: the last move goes
        Emulator.press(-5);
        press(-2, 2);
        Emulator.press(-5);
        Emulator.waitFor(() -> hits[3] == 0, 3000);
        assertEquals(90, hero.comboHits[0].getTotalValue());
        // bind the whirlwind slash (the sixth move, 40 grip) into the first slot
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.press(-5);
        press(-4, 5);
        Emulator.press(-5);
        Emulator.waitFor(() -> hits[0] == 10, 3000);
        assertEquals(100, hero.comboHits[0].getTotalValue());
        // the fifth slot with the fourth empty is refused
        press(-4, 4);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals("不能有空缺动作格", dialog());
        assertEquals(0, hits[4]);
        Emulator.press(-7);
        Emulator.press(-7);
        // preview plays the bar on the hero
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(() -> canvas.previewPlaying, 3000);
        closeMenu();
    }

    @Test
    public void g_taskGiverAddsCompletesAndPaysItsTaskOnce() throws Exception {
        PlayerRole hero = canvas.player;
        // the task giver stands on tile (6, 17): one column right, then down to him
        Emulator.press(-4);
        int y = -1;
        while (hero.y != y) {
            y = hero.y;
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitFor(() -> canvas.taskCount == 1, 3000);
        while (GameCanvas.screenState != 12) {
            Emulator.press(-5);
        }
        int potions = 0;
        for (int i = 0; i < hero.bag.items.size(); i++) {
            Object item = hero.bag.items.elementAt(i);
            if (item instanceof ItemStack && ((ItemStack) item).template.id == 0) {
                potions += ((ItemStack) item).getPower();
            }
        }
        assertEquals(3, potions);
        openTab(5);
        assertTrue(canvas.pageOpen);
        assertEquals(false, canvas.tasks[0].completed);
        closeMenu();
        int money = hero.bag.amount;
        Emulator.press(-5);
        Emulator.waitFor(() -> canvas.tasks[0].completed, 3000);
        while (GameCanvas.screenState != 12) {
            Emulator.press(-5);
        }
        assertEquals(money + 500, hero.bag.amount);
        // the reward is paid once, whoever asks again
        host(134, true, 0);
        assertEquals(money + 500, hero.bag.amount);
        Emulator.press(-5);
        assertEquals("干得好。", dialog());
        assertEquals(money + 500, hero.bag.amount);
    }

    @Test
    public void h_systemTabLeadsToHelpAndSave() throws Exception {
        openTab(6);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 1, 3000);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 18, 3000);
        Emulator.press(-1);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 8, 3000);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 18, 3000);
    }
}
