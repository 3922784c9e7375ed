package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyStateTest {

    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    @Before
    public void clear() {
        KeyState.resetKeys();
    }

    @Test
    public void rawCodesMapToTheKeyIndicesTheScreensTest() {
        int[] raw = {-1, -2, -3, -4, -6, -7, 48, 53, 57, 35, 42};
        int[] index = {0, 1, 2, 3, 9, 10, 11, 16, 20, 21, 22};
        for (int i = 0; i < raw.length; i++) {
            KeyState.pressKey(raw[i]);
            assertTrue("raw " + raw[i], KeyState.isKeyPressed(index[i], true));
        }
        KeyState.pressKey(99);
        assertFalse(KeyState.anyKeyPressed());
    }

    @Test
    public void numberKeysDoubleAsDirectionsAndFireButTheSoftKeyOnlySelects() {
        KeyState.pressKey('2');
        assertTrue(KeyState.isUpPressed());
        KeyState.pressKey('6');
        assertTrue(KeyState.isRightPressed());
        KeyState.pressKey('5');
        assertTrue(KeyState.isFirePressed(true));
        KeyState.pressKey(-5);
        assertTrue(KeyState.isSelectPressed());
        // The left soft key must survive the attack test so the map screen can open the menu.
        KeyState.pressKey(-6);
        assertFalse(KeyState.isFirePressed(true));
        assertTrue(KeyState.isSelectPressed());
    }

    @Test
    public void aHeldKeyStaysUntilConsumedOrReleasedAndTheReleaseIsReadAfter() {
        KeyState.pressKey(-3);
        assertTrue(KeyState.isKeyPressed(2, false));
        assertTrue(KeyState.isKeyPressed(2, true));
        assertFalse(KeyState.anyKeyPressed());

        // GameCanvas.keyPressed, then keyReleased: releaseKey followed by clearKeys
        KeyState.pressKey(-3);
        KeyState.releaseKey(-3);
        KeyState.clearKeys();
        assertFalse(KeyState.anyKeyPressed());
        assertTrue(KeyState.hasKeyEvent());
        assertEquals(2, KeyState.keyCode);
        KeyState.clearKeyEvent();
        assertFalse(KeyState.hasKeyEvent());

        KeyState.pressKey(-1);
        KeyState.releaseKey(-2);
        KeyState.resetKeys();
        assertFalse(KeyState.anyKeyPressed());
        assertFalse(KeyState.hasKeyEvent());
    }
}
