package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key state, default font, object cache and viewport shared by every screen.
 */
public final class KeyState {
    // Key indices that the screens test
    private static final int KEY_UP = 0;
    private static final int KEY_DOWN = 1;
    private static final int KEY_LEFT = 2;
    private static final int KEY_RIGHT = 3;
    private static final int KEY_FIRE = 4;
    private static final int KEY_SOFT_LEFT = 9;
    private static final int KEY_SOFT_RIGHT = 10;
    private static final int KEY_NUM0 = 11;
    private static final int KEY_POUND = 21;
    private static final int KEY_STAR = 22;

    private static int textSize = 10;
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // Images by path and action sets by ".n" path plus palette names
    public static Hashtable imageCache = new Hashtable();

    private static int pressedKey = -1;
    // The key index of the last release, read once per frame as the key event
    public static int keyCode = -1;

    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;

    private KeyState() {
    }

    public static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public static void prepareGraphics(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setFont(defaultFont);
    }

    public static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(viewX, viewY, viewWidth, viewHeight);
    }

    public static Image loadImage(String path) {
        Image image = (Image) imageCache.get(path);
        if (image == null) {
            image = GameUtil.loadImage(path);
            if (image != null) {
                imageCache.put(path, image);
            }
        }
        return image;
    }

    public static Image loadImage(String path, String palettePath) {
        String key = path + palettePath;
        Image image = (Image) imageCache.get(key);
        if (image == null) {
            image = GameUtil.loadImagePair(path, palettePath);
            if (image != null) {
                imageCache.put(key, image);
            }
        }
        return image;
    }

    public static void setTextSize(int size) {
        textSize = size;
    }

    public static void updateFonts() {
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, textSize < 10 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM);
    }

    /**
     * Maps a raw MIDP key code to a key index, or -1 for a key the game does not use.
     */
    private static int toKeyIndex(int raw) {
        if (raw >= -4 && raw <= -1) {
            return -1 - raw;
        }
        if (raw >= Canvas.KEY_NUM0 && raw <= Canvas.KEY_NUM0 + 9) {
            return KEY_NUM0 + raw - Canvas.KEY_NUM0;
        }
        switch (raw) {
            case -5:
                return KEY_FIRE;
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
            case Canvas.KEY_POUND:
                return KEY_POUND;
            case Canvas.KEY_STAR:
                return KEY_STAR;
            default:
                return -1;
        }
    }

    public static void pressKey(int raw) {
        pressedKey = toKeyIndex(raw);
    }

    public static void releaseKey(int raw) {
        keyCode = toKeyIndex(raw);
    }

    // Clears the held key only; the release event stays for the next frame.
    public static void clearKeys() {
        pressedKey = -1;
    }

    public static void resetKeys() {
        pressedKey = -1;
        keyCode = -1;
    }

    public static boolean hasKeyEvent() {
        return keyCode >= 0;
    }

    public static void clearKeyEvent() {
        keyCode = -1;
    }

    public static boolean anyKeyPressed() {
        return pressedKey >= 0;
    }

    /**
     * True while the key is held; consume drops it so one press acts once.
     */
    public static boolean isKeyPressed(int key, boolean consume) {
        if (pressedKey != key) {
            return false;
        }
        if (consume) {
            pressedKey = -1;
        }
        return true;
    }

    public static boolean isUpPressed() {
        return isKeyPressed(KEY_UP, true) || isKeyPressed(KEY_NUM0 + 2, true);
    }

    public static boolean isDownPressed() {
        return isKeyPressed(KEY_DOWN, true) || isKeyPressed(KEY_NUM0 + 8, true);
    }

    public static boolean isLeftPressed() {
        return isKeyPressed(KEY_LEFT, true) || isKeyPressed(KEY_NUM0 + 4, true);
    }

    public static boolean isRightPressed() {
        return isKeyPressed(KEY_RIGHT, true) || isKeyPressed(KEY_NUM0 + 6, true);
    }

    // Attack: the fire key or 5
    public static boolean isFirePressed(boolean consume) {
        return isKeyPressed(KEY_FIRE, consume) || isKeyPressed(KEY_NUM0 + 5, consume);
    }

    // Confirm in menus: fire, 5 or the left soft key
    public static boolean isSelectPressed() {
        return isFirePressed(true) || isKeyPressed(KEY_SOFT_LEFT, true);
    }
}
