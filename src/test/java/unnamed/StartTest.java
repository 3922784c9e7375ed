package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosMusicPromptThenTitleMenuWhoseCursorWraps() throws Exception {
        Emulator.startGame();
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 5, 5000);
        Emulator.press(-5);
        GameCanvas canvas = GameCanvas.instance;
        // Any key runs the intro phases up to the menu (phase 4).
        Emulator.waitFor(() -> canvas.loadTotal == 4, 10000);
        assertEquals(0, canvas.coverCursor);
        Emulator.press(-2);
        Emulator.waitFor(() -> canvas.coverCursor == 1, 3000);
        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.waitFor(() -> canvas.coverCursor == 5, 3000);
    }
}
