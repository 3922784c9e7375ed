package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.fenroto.client.GameMidlet;

public class SystemTest {

    /** Ends the game loop the way exit does, so the next test starts a fresh game. */
    @After
    public void stopGame() throws Exception {
        GameMidlet midlet = GameMidlet.midletInstance;
        if (midlet != null) {
            midlet.bRunning = false;
            Emulator.waitFor(() -> GameMidlet.midletInstance == null, 5000);
        }
    }

    /** Music on at the prompt (LSK), any key through the intro, until the title menu. */
    private static GameCanvas titleMenuWithMusic() throws Exception {
        Emulator.startGame();
        Emulator.press(-6);
        Emulator.waitFor(() -> GameCanvas.screenState == 5, 5000);
        GameCanvas canvas = GameCanvas.instance;
        Emulator.press(-5);
        Emulator.waitFor(() -> canvas.loadTotal == 4, 10000);
        return canvas;
    }

    /** Moves the title cursor down to the entry and selects it. */
    private static void choose(GameCanvas canvas, int entry) throws Exception {
        while (canvas.coverCursor != entry) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
    }

    @Test
    public void aReleasedMusicPlayerTakesAVolumeAndStaysSilent() {
        MusicPlayer music = new MusicPlayer(-1);
        music.release();
        music.setVolume(50);
        music.play();
    }

    @Test
    public void settingsStepTheVolumeAndTurnTheMusicOffAndOnThenGoBackToTheTitle() throws Exception {
        GameCanvas canvas = titleMenuWithMusic();
        assertEquals(2, canvas.volumeLevel);
        choose(canvas, 2);
        assertEquals(3, GameCanvas.screenState);
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.waitFor(() -> canvas.volumeLevel == 4, 3000);
        for (int i = 0; i < 4; i++) {
            Emulator.press(-3);
        }
        assertEquals(0, canvas.volumeLevel);
        assertNull(GameCanvas.musicPlayer);
        Emulator.press(-3);
        Emulator.waitFor(() -> canvas.volumeLevel == 0, 3000);
        Emulator.press(-4);
        Emulator.waitFor(() -> canvas.volumeLevel == 1, 3000);
        assertNotNull(GameCanvas.musicPlayer);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 5, 3000);
        assertEquals(4, canvas.loadTotal);
    }

    @Test
    public void helpScrollsItsFramedTextFasterWhileDownIsHeldThenGoesBack() throws Exception {
        GameCanvas canvas = titleMenuWithMusic();
        choose(canvas, 3);
        assertEquals(1, GameCanvas.screenState);
        ScrollingText text = canvas.messageText;
        // The text is laid out for the inside of the 176-pixel frame.
        assertEquals(156, text.width);
        int offset = text.scrollOffset;
        int tick = GameUtil.tickCount;
        Emulator.waitFor(() -> GameUtil.tickCount - tick >= 15, 10000);
        double free = (double) (offset - text.scrollOffset) / (GameUtil.tickCount - tick);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(-2);
        int heldOffset = text.scrollOffset;
        int heldTick = GameUtil.tickCount;
        Emulator.waitFor(() -> GameUtil.tickCount - heldTick >= 15, 10000);
        double held = (double) (heldOffset - text.scrollOffset) / (GameUtil.tickCount - heldTick);
        display.keyReleased(-2);
        assertTrue(free > 0);
        assertTrue(held > 1.5 * free);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 5, 3000);
        assertNull(canvas.messageText);
    }

    @Test
    public void aboutShowsItsTextAndTheRightSoftKeyGoesBack() throws Exception {
        GameCanvas canvas = titleMenuWithMusic();
        choose(canvas, 4);
        assertEquals(2, GameCanvas.screenState);
        assertTrue(canvas.messageText.lines.size() > 1);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 5, 3000);
    }

    @Test
    public void exitAsksFirstThenStopsTheMusicAndTheLoopAndDestroysTheMidlet() throws Exception {
        GameCanvas canvas = titleMenuWithMusic();
        GameMidlet midlet = GameMidlet.midletInstance;
        choose(canvas, 5);
        assertTrue(canvas.exitConfirmShown);
        Emulator.press(-7);
        Emulator.waitFor(() -> !canvas.exitConfirmShown, 3000);
        assertEquals(5, GameCanvas.screenState);
        Emulator.press(-5);
        Emulator.waitFor(() -> canvas.exitConfirmShown, 3000);
        Emulator.press(-6);
        Emulator.waitFor(() -> GameMidlet.midletInstance == null, 5000);
        assertFalse(midlet.bRunning);
        assertNull(GameCanvas.musicPlayer);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void pauseReleasesTheMusicAndStopsUpdatesUntilTheRightSoftKeyResumesPlay() throws Exception {
        GameCanvas canvas = titleMenuWithMusic();
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 30000);
        assertNotNull(GameCanvas.musicPlayer);
        // The host pauses the MIDlet.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(canvas.isHidden);
        assertNull(GameCanvas.musicPlayer);
        int tick = GameUtil.tickCount;
        Emulator.press(-5);
        Thread.sleep(500);
        assertEquals(tick, GameUtil.tickCount);
        assertTrue(canvas.isHidden);
        // Unpaused, the right soft key would open the mall (state 27).
        Emulator.press(-7);
        Emulator.waitFor(() -> !canvas.isHidden, 3000);
        assertEquals(12, GameCanvas.screenState);
        assertNotNull(GameCanvas.musicPlayer);
        Emulator.waitFor(() -> GameUtil.tickCount > tick, 3000);
    }

    @Test
    public void systemTabOpensSettingsAndComesBackThenReturnsToTheTitleReleasingTheGame() throws Exception {
        GameCanvas canvas = Emulator.newGame();
        Emulator.press(-6);
        Emulator.waitFor(() -> GameCanvas.screenState == 18, 3000);
        Emulator.press(-3);
        Emulator.waitFor(() -> canvas.menuPage == 6, 3000);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 3, 3000);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 18, 3000);
        assertEquals(6, canvas.menuPage);
        assertTrue(canvas.pageOpen);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 5, 3000);
        assertEquals(4, canvas.loadTotal);
        assertNull(canvas.tileMap);
        assertEquals(0, canvas.allSprites.size());
    }
}
