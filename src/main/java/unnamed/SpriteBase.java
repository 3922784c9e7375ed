package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteBase {

    public int xPos;
    public int yPos;
    public int width;
    public int height;
    public int xOffset;
    public int yOffset;
    public int frameCount;
    public int frameTotal;
    public int speedX;
    public int speedY;
    public int clipX;
    public int clipY;
    public int clipWidth;

    public boolean visible;
    public boolean active;
    public boolean dead;
    public boolean flipped;
    public boolean looping;
    public boolean paused;
    public boolean removable;

    public int zOrder;

    public byte state;
    public ActionSet actionSet;
    public TextPager frame;
    public Pose animation;
    public int tickCount;
    public int lastTick;
    public int currentAction = -1;
    public int actionTime;

    public String name;
    public String label;
    public String key;

    public abstract void onFrameEnd();

    public abstract void update();

    public abstract void reset();

    public abstract void paint(Graphics g, int x, int y, int activeAnimId,
                               int frame);

    public abstract boolean collidesWith(int x, int y, int w, int h);

    public abstract void setState(int state);

    public abstract void destroy();

    public abstract void moveBy(int deltaX, int deltaY);


    public abstract void setAction(int actionId);

    /**
     * Loads the action set behind this sprite, tinting each image whose palette entry is neither
     * null nor "0", and caches the set under its palette combination.
     */
    public final void loadActions(String actionString, String[] images,
                                  String[] spanTbl) {
        String colorGroup = "";
        Image[] maskList = new Image[images.length];
        for (int m = 0; m < images.length; m++) {
            // A null palette table means every image loads untinted; when it is given it must be
            // at least as long as images.
            if ((spanTbl == null) || (spanTbl[m].equals("0"))) {
                maskList[m] = KeyState.loadImage("/action/" + images[m] + ".p");
            } else {
                // Palette names are joined with no separator to build the cache key, so "1"+"23"
                // and "12"+"3" share one entry.
                colorGroup = colorGroup + spanTbl[m];
                maskList[m] =
                        KeyState.loadImage("/action/" + images[m] + ".p",
                                           "/action/" + spanTbl[m] + ".pt");
            }
        }

        // Sets are cached per resource path plus the palette names applied to them
        String keyName = "/action/" + actionString + ".n";
        if (KeyState.cache.containsKey(keyName + colorGroup)) {
            actionSet =
                    (ActionSet) KeyState.cache.get(keyName + colorGroup);
        } else {
            actionSet =
                    ActionSet.loadFromResource(keyName, maskList);
            KeyState.cache.put(keyName + colorGroup, actionSet);
        }
        // Starts on the set's first animation, so the set must hold at least one.
        frame = actionSet.animations[0];
        frameCount = actionSet.mirrorAxis;
        frameTotal = actionSet.spacing;
    }

    /**
     * Same lookup as loadActions but always untinted, and a freshly loaded set is not put in the
     * cache.
     */
    public static ActionSet loadActionSet(String actionString, String[] images) {
        String colorGroup = "";
        Image[] maskList = new Image[images.length];
        for (int m = 0; m < images.length; m++) {
            maskList[m] = KeyState.loadImage("/action/" + images[m] + ".p");
        }

        String keyName = "/action/" + actionString + ".n";
        ActionSet actionSet;
        if (KeyState.cache.containsKey(keyName + colorGroup)) {
            actionSet =
                    (ActionSet) KeyState.cache.get(keyName + colorGroup);
        } else {
            actionSet =
                    ActionSet.loadFromResource(keyName, maskList);
        }
        return actionSet;
    }
}
