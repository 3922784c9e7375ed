package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.fenroto.client.GameMidlet;

/**
 * The SMS mall (state 27), its portable shop and the paid items, one game played through in
 * order: the billing stand-in answers unpaid until the last test makes it paid itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.newGame();
    }

    private static Displayable current() {
        return GameMidlet.display.getCurrent();
    }

    /** Waits for the order dialog, answers it with the given soft key, and waits for the game. */
    private static void answerOrder(int softKey) throws Exception {
        Emulator.waitFor(() -> current() instanceof OrderScreen, 2000);
        assertTrue(GameCanvas.smsPending);
        Emulator.press(softKey);
        Emulator.waitFor(() -> current() == canvas && !GameCanvas.smsPending, 2000);
        // The dialog hid the game canvas: it shows "暂停" until the right soft key resumes it.
        Emulator.press(-7);
    }

    /** The zsdhh_sms record: activated, double EXP, count; null while nothing was written. */
    private static String smsRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("zsdhh_sms", true);
        try {
            if (store.getNumRecords() == 0) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            return in.readBoolean() + "," + in.readBoolean() + "," + in.readByte();
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void a_rightSoftKeyOpensTheMallAndBacksOutToPlay() throws Exception {
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 27, 2000);
        Emulator.press(-2);
        Emulator.waitFor(() -> canvas.loadProgress == 1, 2000);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 2000);
        assertEquals(0, canvas.loadProgress);
    }

    @Test
    public void b_eachPaidCategoryShowsTheOrderDialogAndEndsUnpaidInTheMall() throws Exception {
        PlayerRole hero = canvas.player;
        int money = hero.bag.amount;
        int level = hero.level;
        int points = hero.bonusPoints;
        int items = hero.bag.items.size();
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 27, 2000);
        for (int category = 1; category <= 5; category++) {
            int expected = category;
            Emulator.press(-2);
            Emulator.waitFor(() -> canvas.loadProgress == expected, 2000);
            Emulator.press(-5);
            // OK and Cancel both answer unpaid.
            answerOrder(category % 2 == 0 ? -6 : -7);
            assertEquals(category, GameCanvas.smsResult);
            Emulator.waitFor(() -> GameCanvas.screenState == 27, 2000);
        }
        assertEquals(money, hero.bag.amount);
        assertEquals(level, hero.level);
        assertEquals(points, hero.bonusPoints);
        assertEquals(items, hero.bag.items.size());
        assertFalse(GameCanvas.bonusActive);
        assertEquals(null, smsRecord());
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 2000);
    }

    @Test
    public void d_portableShopSellsMedicineAndTheCelestialStoneForGameMoney() throws Exception {
        PlayerRole hero = canvas.player;
        int price = GameCanvas.itemNames[1].value;
        hero.bag.amount = 10000 + 2 * price;
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 27, 2000);
        Emulator.press(-5);
        // Cell 1 is item.tbd's medicine 1; Left/Right set the quantity, Fire buys.
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor(() -> hero.bag.amount == 10000, 2000);
        ItemStack bought = (ItemStack) hero.bag.items.lastElement();
        assertEquals(1, bought.template.id);
        assertEquals(2, bought.count);
        // Cell 9, below cell 5, is the celestial stone at 10000.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor(() -> hero.bag.amount == 0, 2000);
        ItemCount stone = (ItemCount) hero.bag.items.lastElement();
        assertEquals(1, stone.value);
        assertEquals(1, stone.getPower());
    }

    @Test
    public void e_shortOfMoneyTheShopRefusesAndItsUpsellEndsUnpaid() throws Exception {
        PlayerRole hero = canvas.player;
        int items = hero.bag.items.size();
        // The stone again, with no money left: "金钱不足", and on closing it the 亿万富翁 offer.
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 17, 2000);
        Emulator.press(-5);
        answerOrder(-6);
        assertEquals(3, GameCanvas.smsResult);
        // The offer also sets free play while the dialog is up; which state the resume finds
        // depends on when the canvas was hidden.
        Emulator.waitFor(() -> GameCanvas.screenState == 27 || GameCanvas.screenState == 12, 2000);
        assertEquals(0, hero.bag.amount);
        assertEquals(items, hero.bag.items.size());
        // The offer saves the purchase flags as they stand: none set.
        assertEquals("false,false,0", smsRecord());
    }

    @Test
    public void f_fiveLevelsAreRefusedFromLevel95WithoutAnOrder() throws Exception {
        canvas.player.level = 95;
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 27, 2000);
        if (canvas.smsConfirm) {
            // Back from the portable shop's grid to the category list.
            Emulator.press(-7);
        }
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.waitFor(() -> canvas.loadProgress == 2, 2000);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 17, 2000);
        assertFalse(GameCanvas.smsPending);
        assertEquals(95, canvas.player.level);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 27, 2000);
    }

    @Test
    public void z_whenTheTestMakesTheStandInPaidThePurchasesAreGrantedAndSaved() throws Exception {
        // Double EXP from the mall, answered paid by this test's own call.
        Emulator.press(-1);
        Emulator.waitFor(() -> canvas.loadProgress == 1, 2000);
        Emulator.press(-5);
        Emulator.waitFor(() -> current() instanceof OrderScreen, 2000);
        ((OrderScreen) current()).setPaid(true);
        answerOrder(-6);
        assertTrue(GameCanvas.bonusActive);
        assertEquals("false,true,0", smsRecord());
        // Bought once: the mall now refuses it without an order.
        Emulator.waitFor(() -> GameCanvas.screenState == 27, 2000);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 17, 2000);
        assertFalse(GameCanvas.smsPending);
    }
}
