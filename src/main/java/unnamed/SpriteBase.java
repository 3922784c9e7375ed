/*
 * Abstract base for sprites that keeps position, motion, state flags and animation progress as
 * public fields, while subclasses supply updating, painting, moving and action changes.
 * loadActions loads a sprite's images, tinting any whose palette name is given, then takes an
 * ActionSet from KeyState.imageCache or builds one from those images and caches it. It then points
 * animation at the set's first animation and copies the set's width and height. loadActionSet is a
 * static lookup for untinted sets that returns a cached set when one exists and otherwise loads a
 * new one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteBase {

    public int xPos;
    public int sortId;
    public int width;
    public int height;
    public int x;
    public int y;
    public int homeX;
    public int homeY;
    public int id;
    public int kind;
    public int direction;
    public int speedX;
    public int speedY;
    public int clipWidth;

    public boolean visible;
    public boolean active;
    public boolean defeated;
    public boolean customAnimation;
    public boolean holdLastFrame;
    public boolean frozen;
    public boolean stopped;
    public boolean removable;

    public int customAction;

    public byte state;
    public ActionSet actionSet;
    public TextPager animation;
    public Pose pose;
    public int animIndex;
    public int frameIndex;
    public int actionId = -1;
    public int actionState;
    public int emoteIndex;
    public int emoteTimer;
    public int actionTime;

    public String name;
    public String label;
    public String key;

    public abstract void release();

    public abstract void update();

    public abstract void resetState();

    public abstract void paint(Graphics g, int x, int y, int activeAnimId,
                               int frame);

    public abstract boolean isInsideView(int x, int y, int w, int h);

    public abstract void setDirection(int direction);

    public abstract void move();

    public abstract void moveBy(int deltaX, int deltaY);


    public abstract void setAction(int actionId);

    public final void loadActions(String actionName, String[] imageNames,
                                  String[] paletteNames) {
        // Stays empty when no image is tinted, so the cache key is just the resource path.
        String paletteKey = "";
        // Parallel to imageNames, so index m of the images matches index m of the palette names
        // the set is built with.
        Image[] images = new Image[imageNames.length];
        for (int m = 0; m < imageNames.length; m++) {
            // A null palette table means every image loads untinted; when it is given it must be
            // at least as long as imageNames.
            if ((paletteNames == null) || (paletteNames[m] == null) || (paletteNames[m].equals("0"))) {
                // For example, an image name "hero" loads "/action/hero.p".
                images[m] = KeyState.loadImage("/action/" + imageNames[m] + ".p");
            } else {
                // Each tinted image adds its index and palette name to the cache key, so each
                // combination of palettes and images has its own entry.
                paletteKey = paletteKey + "," + m + ":" + paletteNames[m];
                images[m] =
                        KeyState.loadImage("/action/" + imageNames[m] + ".p",
                                           "/action/" + paletteNames[m] + ".pt");
            }
        }

        // Sets are cached per resource path plus the palette names applied to them
        String keyName = "/action/" + actionName + ".n";
        // For example, action "hero" with palette "red" on image 1 only gives the key
        // "/action/hero.n,1:red", and with no palettes the key is "/action/hero.n".
        if (KeyState.imageCache.containsKey(keyName + paletteKey)) {
            actionSet =
                    (ActionSet) KeyState.imageCache.get(keyName + paletteKey);
        } else {
            // The images are loaded even on a cache hit but are only used here, when a new set is
            // built.
            actionSet =
                    ActionSet.loadFromResource(keyName, images);
            KeyState.imageCache.put(keyName + paletteKey, actionSet);
        }
        // Starts on the set's first animation, so every set needs at least one.
        animation = actionSet.animations[0];
        width = actionSet.width;
        height = actionSet.height;
    }

    public static ActionSet loadActionSet(String actionName, String[] imageNames) {
        Image[] images = new Image[imageNames.length];
        for (int m = 0; m < imageNames.length; m++) {
            images[m] = KeyState.loadImage("/action/" + imageNames[m] + ".p");
        }

        // The key has no palette suffix, so it matches the entries that loadActions caches for
        // fully untinted sets.
        String keyName = "/action/" + actionName + ".n";
        ActionSet actionSet;
        if (KeyState.imageCache.containsKey(keyName)) {
            actionSet =
                    (ActionSet) KeyState.imageCache.get(keyName);
        } else {
            actionSet =
                    ActionSet.loadFromResource(keyName, images);
        }
        return actionSet;
    }
}
