package unnamed;

import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Test helper: MicroEmulator's headless 240x320 device, and the game started on it as a player starts it. */
final class Emulator {

    private Emulator() {
    }

    static synchronized void device() {
        if (DeviceFactory.getDevice() == null) {
            Headless.main(new String[]{"--resizableDevice", "240", "320"});
        }
    }

    /** Starts GameMidlet in MicroEmulator (in-memory record stores) and waits for the music prompt. */
    static void startGame() throws Exception {
        GameCanvas before = GameCanvas.instance;
        // MicroEmulator now and then never gets the MIDlet going; a second start does.
        for (int attempt = 0; attempt < 3 && GameCanvas.instance == before; attempt++) {
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "com.fenroto.client.GameMidlet"});
            long end = System.currentTimeMillis() + 10000;
            while (GameCanvas.instance == before && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        waitFor(() -> GameCanvas.screenState == 4, 30000);
    }

    /** From a fresh start: music off, title, menu entry 0, until free play on the first map. */
    static GameCanvas newGame() throws Exception {
        startGame();
        press(-7);
        waitFor(() -> GameCanvas.screenState == 5, 5000);
        press(-5);
        GameCanvas canvas = GameCanvas.instance;
        waitFor(() -> canvas.loadTotal == 4, 10000);
        press(-5);
        waitFor(() -> GameCanvas.screenState == 12, 30000);
        return canvas;
    }

    /** Presses and releases a raw key through the display, as the device does for a player. */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        frames();
        display.keyReleased(keyCode);
        frames();
    }

    /** 250 ms, and on a busy machine longer, until the shown game has run two frames (at most 3 s). */
    private static void frames() throws InterruptedException {
        int start = GameUtil.tickCount;
        long end = System.currentTimeMillis() + 3000;
        Thread.sleep(250);
        GameCanvas canvas = GameCanvas.instance;
        while (GameUtil.tickCount - start < 2 && canvas != null && canvas.isShown() && !canvas.isHidden
                && !GameCanvas.smsPending && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }
}
