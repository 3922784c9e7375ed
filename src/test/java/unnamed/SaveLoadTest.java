package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest {

    @Test
    public void savedGameLoadsFromTheTitleWithHeroBagGlobalsAndTasks() throws Exception {
        GameCanvas canvas = Emulator.newGame();

        PlayerRole hero = canvas.player;
        hero.addExp(2000);
        hero.x += 16;
        hero.bag.addAmount(345);
        hero.bag.addGem(new Gem(2, 1, 3));
        hero.bag.addItemCount(new ItemCount(0, 4));
        hero.bag.addStack(GameCanvas.itemNames[0], 3);
        hero.slotIds[1] = 0;
        hero.slotCounts[1] = 3;
        hero.setItemSlot(1, 0);
        // an item slot whose potion the bag no longer holds
        hero.slotIds[2] = 5;
        Buff sword = new Buff(GameCanvas.itemDescriptors[0]);
        sword.enhanceLevel = 2;
        sword.gems[0] = new Gem(1, 3, 1);
        hero.equip(0, sword);
        PlayerRole.skillTable[4].level = 2;
        ScriptInterpreter.putGlobal("zhi1", new IntValue(1));
        canvas.tasks[0] = new ItemData("t1", "寻找老者", "100", false, 1);

        // menu, System tab, save, slot 1
        Emulator.press(-6);
        Emulator.press(-3);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 8, 3000);
        byte[] heroBytes = bytes(hero);
        Hashtable globals = globals();
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 3000);
        assertEquals("第一关", canvas.saveSlotInfo[1]);
        assertEquals(1, RecordStore.openRecordStore("ZSzsdhh0", false).getNumRecords());

        // play on, then System tab, return to title
        hero.x += 32;
        hero.bag.addAmount(1000);
        ScriptInterpreter.putGlobal("zhi1", new IntValue(10000));
        canvas.tasks[0].completed = true;
        returnToTitle(canvas);

        // title entry 1: the slot list; slot 2 is empty and does nothing; the right soft key goes back
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 7, 3000);
        Emulator.press(-1);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 7, 3000);
        assertEquals(-1, canvas.saveSlotClasses[2]);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 5, 3000);

        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 30000);
        PlayerRole loaded = canvas.player;
        assertNotSame(hero, loaded);
        assertArrayEquals(heroBytes, bytes(loaded));
        assertEquals(hero.level, loaded.level);
        assertEquals(hero.x - 32, loaded.x);
        assertEquals(hero.bag.amount - 1000, loaded.bag.amount);
        assertEquals(2, loaded.equipment[0].enhanceLevel);
        assertEquals(3, loaded.equipment[0].gems[0].getColor());
        assertEquals(2, PlayerRole.skillTable[4].level);
        assertEquals(globals, globals());
        assertEquals(1, canvas.tasks[0].taskId);
        assertEquals("寻找老者", canvas.tasks[0].description);
        assertEquals(false, canvas.tasks[0].completed);
        // back in play: the loaded hero walks
        int y = loaded.y;
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.waitFor(() -> loaded.y > y, 3000);

        // the load's stage entry autosaved into slot 0; a new game's first stage entry leaves it
        byte[] autosave = RecordStore.openRecordStore("ZSzsdhhAuto", false).getRecord(1);
        returnToTitle(canvas);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 12 && canvas.player != loaded, 30000);
        assertEquals(1, canvas.player.level);
        assertArrayEquals(autosave, RecordStore.openRecordStore("ZSzsdhhAuto", false).getRecord(1));
    }

    /** From free play: menu, System tab, return to title. */
    private static void returnToTitle(GameCanvas canvas) throws Exception {
        Emulator.press(-6);
        Emulator.press(-3);
        Emulator.press(-2);
        for (int i = 0; i < 3; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 5 && canvas.loadTotal == 4, 10000);
    }

    private static byte[] bytes(PlayerRole hero) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        hero.save(new DataOutputStream(out));
        return out.toByteArray();
    }

    private static Hashtable globals() {
        Object[] pairs = ScriptInterpreter.dumpGlobals();
        Hashtable table = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put(pairs[i], Integer.valueOf(((IntValue) pairs[i + 1]).value));
        }
        return table;
    }
}
