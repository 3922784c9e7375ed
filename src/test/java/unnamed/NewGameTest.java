package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameReachesFreePlayWhereTheHeroWalksUntilAWallAndTheMinimapToggles() throws Exception {
        GameCanvas canvas = Emulator.newGame();
        PlayerRole hero = canvas.player;
        // start.s places him on tile (5, 5); column 8 of the first map is a wall from the top edge
        // to row 20.
        int startX = hero.x;
        for (int i = 0; i < 15; i++) {
            Emulator.press(-4);
        }
        assertTrue(hero.x > startX);
        assertTrue(hero.x + hero.width <= 8 * 16);
        // script command 49 takes the enemies of the combat job (500-505) off the map; with the
        // boss gone no boss bar is up, and the stage's name stands at the top right, outlined in white
        for (int id = 500; id <= 505; id++) {
            Vector args = new Vector();
            args.addElement(new IntValue(id));
            canvas.invoke(args, 49);
        }
        int tick = GameUtil.tickCount;
        Emulator.waitFor(() -> GameUtil.tickCount - tick >= 2, 3000); // a frame under way may still see the boss
        Image shot = Image.createImage(240, 320);
        canvas.paint(shot.getGraphics());
        int[] strip = new int[60 * 12];
        shot.getRGB(strip, 0, 60, 180, 0, 60, 12);
        boolean outline = false;
        for (int i = 0; i < strip.length; i++) {
            outline |= (strip[i] & 0xc0c0c0) == 0xc0c0c0; // smoothed glyphs blend the white
        }
        assertTrue(outline);
        // script command 44 clears the blocked bit of the wall's cells beside him: a door he walks
        // through
        for (int row = hero.y / 16; row <= (hero.y + hero.height - 1) / 16; row++) {
            Vector args = new Vector();
            args.addElement(new BoolValue(true));
            args.addElement(new IntValue(row));
            args.addElement(new IntValue(8));
            canvas.invoke(args, 44);
        }
        // script command 101 locks the keys until it unlocks them
        Vector lock = new Vector();
        lock.addElement(new BoolValue(true));
        canvas.invoke(lock, 101);
        int lockedX = hero.x;
        for (int i = 0; i < 3; i++) {
            Emulator.press(-4);
        }
        assertEquals(lockedX, hero.x);
        lock.addElement(new BoolValue(false));
        canvas.invoke(lock, 101);
        walk(hero, -4, () -> hero.x >= 9 * 16);
        Emulator.press(48);
        Emulator.waitFor(() -> canvas.minimapVisible, 3000);
        Emulator.press(48);
        Emulator.waitFor(() -> !canvas.minimapVisible, 3000);
        // back through the door, down to row 15, left past the task giver on (6, 17), down past the
        // walls, over to column 28 and down to the bottom edge of the 40-row map, where the camera
        // stops at y 320: with his feet past 280 px on screen the quick bar slides away and he still
        // walks on
        walk(hero, -3, () -> hero.x + hero.width <= 8 * 16);
        walk(hero, -2, () -> hero.y >= 240);
        walk(hero, -3, () -> hero.x + hero.width < 6 * 16);
        walk(hero, -2, () -> hero.y >= 338);
        walk(hero, -4, () -> hero.x + (hero.width >> 1) >= 28 * 16);
        walk(hero, -2, () -> hero.y + hero.height > 320 + 280);
        int y = hero.y;
        Emulator.press(-2);
        Emulator.waitFor(() -> hero.y > y, 3000);
    }

    private static void walk(PlayerRole hero, int key, Callable<Boolean> until) throws Exception {
        for (int i = 0; i < 60 && !until.call(); i++) {
            Emulator.press(key);
        }
        assertTrue(hero.x + "," + hero.y, until.call());
    }
}
