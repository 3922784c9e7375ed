package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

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
        // script command 44 clears the blocked bit of the wall's cells beside him: a door he walks through
        for (int row = hero.y / 16; row <= (hero.y + hero.height - 1) / 16; row++) {
            Vector args = new Vector();
            args.addElement(new BoolValue(true));
            args.addElement(new IntValue(row));
            args.addElement(new IntValue(8));
            canvas.invoke(args, 44);
        }
        for (int i = 0; i < 15 && hero.x < 9 * 16; i++) {
            Emulator.press(-4);
        }
        assertTrue(hero.x >= 9 * 16);
        Emulator.press(48);
        Emulator.waitFor(() -> canvas.mapLoaded, 3000);
        Emulator.press(48);
        Emulator.waitFor(() -> !canvas.mapLoaded, 3000);
    }
}
