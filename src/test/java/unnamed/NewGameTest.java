package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        Emulator.press(48);
        assertTrue(canvas.mapLoaded);
        Emulator.press(48);
        assertEquals(false, canvas.mapLoaded);
    }
}
