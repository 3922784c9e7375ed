package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {
    public static GameCanvas instance;
    private final Font font = Fonts.defaultFont;
    private ScriptInterpreter display;
    private int cameraX, cameraShift, cameraX3;
    private boolean cameraLocked2;
    private boolean attackPending;
    private final int fontHeight = font.getHeight();
    /**
     * Width of one CJK glyph in the current font.
     */
    private final int chineseCharWidth = font.charWidth('\u4f60');
    private int rowHeight;
    private int gridSize;
    private int cooldown;
    public static byte screenState, returnState;
    private byte pressAnim;
    private int itemCount, taskCount, agility;
    private ItemData[] slots;
    private Image backgroundImage2;
    private static MusicPlayer musicPlayer;
    private byte phase;
    private String coverMusicPath = "/cover.mid";
    private boolean paused, cursorMoved;
    public static boolean soundOn;
    private ActionSet menu;
    private byte mode;
    private SpriteBase[] sprites;
    private int[] directions, delays, distances, frames;
    private String[] lines;
    private int charPixelsShown = 0;
    private int lineIndex = 0;
    private boolean autoClose;
    private int bagOffset;
    private static String picPath = "/pic/";
    public Player2 player;
    private final int originY;
    /**
     * Starts with room for 100 actors and grows 20 at a time.
     */
    private Vector actorList = new Vector(100, 20);
    private Vector effects = new Vector(10, 5);
    private boolean animating;
    /**
     * Index 0 is the main-event progress global read by hasReached. Index 1 is the stage id read
     * by spawnSprite and removeSprite.
     */
    final static String[] eventKeys = { "event", "stageID" };
    private final int boardY;
    private int bossStep;
    private int rowCount = 11;
    private int mapLevel = 2;
    private byte armorLevel;
    private String[] saveSlotNames2 = {"zsdhhAuto", "zsdhh0", "zsdhh1"};
    private static SpriteInfo[] buffs;
    private static Region[] debuffs;
    private int lastIndex;

    
    /**
     * Removes one bag Effect of type 4 whose value equals actorId (skipped when actorId is
     * negative), then removes the first slot matching both count and enabled flag. Each pass stops
     * at its first match, so duplicates survive.
     */
    private void removeActor(int actorId, boolean visibility, int slot) {
        Bag bag = player.bag;
        int i;
        if (actorId >= 0) {
            int n = bag.items.size();
            for (i = 0; i < n; ++i) {
                Effect effect = (Effect)bag.items.elementAt(i);
                if (effect.type == 4 && actorId == effect.value) {
                    bag.items.removeElementAt(i);
                    break;
                }
            }
        }
        // drop the matching slot and shift the following ones up
        for (i = 0; i < 5; ++i) {
            // The slots array must hold at least five entries. Null entries are passed over, so
            // the loop still works when fewer than five slots are filled.
            if (this.slots[i] != null && this.slots[i].count == slot && this.slots[i].enabled == visibility) {
                this.slots[i] = null;
                // Shifting keeps the filled slots packed at the front. For example, removing index
                // 1 moves entries 2, 3 and 4 into 1, 2 and 3, and index 4 always ends up null.
                for (int j = i; j < 4; ++j) {
                    this.slots[j] = this.slots[j + 1];
                    this.slots[j + 1] = null;
                }
                break;
            }
        }
        // Recounted only after both removals, so taskCount already reflects them.
        taskCount = countTasks();
    }
    /**
     * True only while the requirement is not yet reached and checkTask reports false. Main event 5
     * calls addResource(167, 0, 102) on every call that finds it ready, so repeated queries repeat
     * that call.
     */
    final boolean isEventReady(boolean isMain, int idx) {
        if (checkTask(isMain, idx)) {
            return false;
        }
        boolean isReqReady = isMain ? hasReached(isMain, idx) : hasReached(isMain, idx);
        if (!isReqReady) {
            if (isMain && idx == 5) {
                addResource(167, 0, 102);
            }
            return true;
        }
        return false;
    }
    /**
     * A main event idx counts as reached once the "event" global is at least (idx + 1) * 100. For
     * example, idx 2 needs 300. A side event counts as reached only when its "zhi" + idx global is
     * exactly 10000.
     */
    private static boolean hasReached(boolean type, int idx) {
        if (type) {
            IntValue qIntValue = ScriptInterpreter.getGlobal(eventKeys[0]);
            if (qIntValue.value >= (idx + 1) * 100) {
                return true;
            }
        }
        else {
            IntValue rIv = ScriptInterpreter.getGlobal("zhi" + idx);
            if (rIv.value == 10000) {
                return true;
            }
        }
        return false;
    }
    /**
     * Each reward is paid at most once per idx. The "main_over" or "zhi_over" flag is checked
     * first and set to 1 afterwards. Main 0 to 3 pay 500 coins; main 4 to 17 and the listed side
     * ids pay 1000 coins and 2000 experience.
     */
    private void grantReward(boolean type, int idx) {
        IntValue v;
        if (type) {
            v = ScriptInterpreter.getGlobal("main_over" + idx);
            if (v.value != 0) {
                return;
            }
            switch (idx) {
                case 0: {
                    addMoney(500);
                    this.addExp(1000);
                    this.showMessage("得到500金币");
                    this.showMessage("得到1000经验");
                    break;
                }
                case 1: {
                    addMoney(500);
                    this.addExp(500);
                    this.showMessage("得到500金币");
                    this.showMessage("得到500经验");
                    break;
                }
                case 2: {
                    addMoney(500);
                    this.addExp(1000);
                    // These two actions go with the third message below, so keep them in step with
                    // it.
                    this.sendAction(1, 1);
                    this.sendAction(0, 1);
                    this.showMessage("得到500金币");
                    this.showMessage("得到1000经验");
                    this.showMessage("得到强化石1个，天界石1个");
                    break;
                }
                case 3: {
                    addMoney(500);
                    this.addExp(500);
                    this.showMessage("得到500金币");
                    this.showMessage("得到500经验");
                    break;
                }
                case 4: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 5: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 6: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 7: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 8: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 9: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 10: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 11: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 12: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 13: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 14: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 15: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 16: {
                    addMoney(1000);
                    this.addExp(2000);
                    // Only main 16 hands out an item here; its message is the third one.
                    this.giveItem(43, false);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    this.showMessage("得到圣甲");
                    break;
                }
                case 17: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
            }
            // The flag is written even when idx matched no case, so an unlisted idx is marked done
            // with nothing granted.
            ScriptInterpreter.putGlobal("main_over" + idx, new IntValue(1));
        }
        else {
            v = ScriptInterpreter.getGlobal("zhi_over" + idx);
            if (v.value != 0) {
                return;
            }
            switch (idx) {
                case 0: {
                    addMoney(1000);
                    this.addExp(2000);
                    // Only side 0 makes this extra call; its message is the third one.
                    this.sendCommand3(0, 0, 3);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    this.showMessage("得到3个碎裂的红色宝石");
                    break;
                }
                case 1: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 2: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 3: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 4: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 5: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 6: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 7: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 8: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 9: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 10: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 11: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 12: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
                case 14: {
                    addMoney(1000);
                    this.addExp(2000);
                    this.showMessage("得到1000金币");
                    this.showMessage("得到2000经验");
                    break;
                }
            }
            // Side 13 has no case, so it reaches this line with no reward and is still marked
            // done.
            ScriptInterpreter.putGlobal("zhi_over" + idx, new IntValue(1));
        }
    }

    /**
     * Adds per-event requirements on top of isEventReady, which runs first and can have side
     * effects. Main 16 needs all three resources, not any one of them.
     */
    final boolean checkCondition(boolean isMainEvent, int someIntVal) {
        if (this.isEventReady(isMainEvent, someIntVal)) {
            if (isMainEvent) {
                switch (someIntVal) {
                    case 6: {
                        return this.player.bag.hasEnough(new Resource(4, 0));
                    }
                    case 9: {
                        return this.player.bag.hasEnough(new Resource(9, 0));
                    }
                    case 16: {
                        if (this.player.bag.hasEnough(new Resource(9, 0)) && this.player.bag.hasEnough(new Resource(14, 0)) && this.player.bag.hasEnough(new Resource(6, 0))) {
                            return true;
                        }
                        return false;
                    }

                }
            }
            else {
                switch (someIntVal) {
                    case 0: {
                        return this.player.bag.hasEnough(new Resource(2, 0));
                    }
                    case 2: {
                        return this.player.bag.hasEnough(new Resource(4, 0));
                    }
                    case 3: {
                        // Side 3 depends on pressAnim reaching exactly 10, not on the bag.
                        return this.pressAnim == 10;
                    }
                    case 4: {
                        return this.player.bag.hasEnough(new Resource(5, 0));
                    }
                    case 5: {
                        return this.player.bag.hasEnough(new Resource(6, 0));
                    }
                    case 6: {
                        return this.player.bag.hasEnough(new Resource(7, 0));
                    }
                    case 7: {
                        return this.player.bag.hasEnough(new Resource(8, 0));
                    }
                    case 8: {
                        // Side 8 depends on armorLevel being exactly 10.
                        return this.armorLevel == 10;
                    }
                    case 10: {
                        return this.player.bag.hasEnough(new Resource(11, 0));
                    }
                    case 11: {
                        return this.player.bag.hasEnough(new Resource(12, 0));
                    }
                    case 13: {
                        return this.player.bag.hasEnough(new Resource(14, 0));
                    }
                    case 14: {
                        return this.player.bag.hasEnough(new Resource(15, 0));
                    }

                }
            }
            // Ids without a case have no extra requirement once the event is ready.
            return true;
        }
        return false;
    }
    private void showTaskUpdated() {
        this.showText("\u5f53\u524d\u4efb\u52a1\u5df2\u66f4\u65b0\u3002\u8bf7\u4f7f\u7528\u5de6\u8f6f\u952e\u67e5\u770b");
    }
    private void addItem(int itemId, int qty) {
        this.player.bag.addResource(new Resource(itemId, qty));
    }
    /**
     * Sort ids up to 9 and every sort id listed below return before anything changes, including
     * cameraX.
     */
    private void spawnSprite(int id, int sortId, byte state, int x, int y) {
        IntValue stageValue;
        if (sortId <= 9) {
            return;
        }
        // sort ids that are never spawned here
        switch (sortId) {
            case 11: {
                return;
            }
            case 12: {
                return;
            }
            case 13: {
                return;
            }
            case 14: {
                return;
            }
            case 16: {
                return;
            }
            case 19: {
                return;
            }
            case 34: {
                return;
            }
            case 35: {
                return;
            }
            case 38: {
                return;
            }
            case 37: {
                return;
            }
            case 36: {
                return;
            }
            case 40: {
                return;
            }
            case 41: {
                return;
            }
            case 43: {
                return;
            }
            case 45: {
                return;
            }
            case 44: {
                return;
            }
            case 46: {
                return;
            }
            case 47: {
                return;
            }
            case 49: {
                return;
            }
            case 51: {
                return;
            }
            case 52: {
                return;
            }
            case 53: {
                return;
            }
            case 55: {
                return;
            }
            case 54: {
                return;
            }
            case 59: {
                return;
            }
            case 61: {
                return;
            }
            case 60: {
                return;
            }
            case 63: {
                return;
            }
            case 65: {
                return;
            }
            case 64: {
                return;
            }
            case 66: {
                return;
            }
            case 69: {
                return;
            }
            case 68: {
                return;
            }
            case 70: {
                return;
            }
            case 71: {
                return;
            }
            case 79: {
                return;
            }
            case 80: {
                return;
            }
            case 94: {
                return;
            }
            case 100: {
                return;
            }
        }
        // cameraX is updated from the stage global on every spawn that gets past the filter,
        // before the sort id is looked up.
        this.cameraX = (stageValue = ScriptInterpreter.getGlobal(eventKeys[1])).value;
        SpriteInfo info = null;
        int j = 0;
        // Linear scan over buffs by code; the first match wins.
        while (j < buffs.length && (info = buffs[j]).code != sortId) {
            ++j;
        }
        if (info == null) {
            try {
                throw new Exception("No Such SortID: " + sortId);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Kinds 0, 9 and 10 become an EnemySprite built from the Region with the same sort id.
        // Every other kind becomes an ActorSprite built from the SpriteInfo.
        switch (info.kind) {
            case 0: 
            case 9: {
                Region region = null;
                j = 0;
                while (j < debuffs.length && (region = debuffs[j]).sortId != sortId) {
                    ++j;
                }
                if (region == null) {
                    try {
                        throw new Exception("No Such SortID: " + sortId);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                EnemySprite s = new EnemySprite(id, region, x, y);
                s.setState(state);
                this.addTask(s);
                break;
            }
            case 10: {
                Region region = null;
                j = 0;
                while (j < debuffs.length && (region = debuffs[j]).sortId != sortId) {
                    ++j;
                }
                if (region == null) {
                    try {
                        throw new Exception("No Such SortID: " + sortId);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                EnemySprite s = new EnemySprite(id, region, x, y);
                s.setState(state);
                this.addTask(s);
                break;
            }
            default: {
                ActorSprite s = new ActorSprite(id, info, x, y);
                // variant keeps the state the sprite was spawned with, separate from later
                // setState calls.
                s.variant = state;
                s.setState(state);
                this.addTask(s);
            }
        }
    }
    /**
     * Updates every sprite whose yPos equals key, not just the first. Each match is cast to
     * EnemySprite, so only enemies may share that yPos. level is set before initFromStage so the
     * re-init sees the new value.
     */
    private void setSpriteValue(int key, int value) {
        int n = this.actorList.size();
        for (int i = 0; i < n; ++i) {
            SpriteBase spr = (SpriteBase)this.actorList.elementAt(i);
            if (spr.yPos != key) continue;
            ((EnemySprite)spr).level = value;
            ((EnemySprite)spr).initFromStage();
        }
    }
    /**
     * The player is stopped and taken out of actorList before startStage runs. Every equipImage
     * entry is -1 after the new stage starts.
     */
    private void resetStage(int stage, int position) {
        this.player.stopAll();
        this.actorList.removeElement(this.player);
        this.startStage(stage, position);
        for (int i = 0; i < this.player.equipImage.length; ++i) {
            this.player.equipImage[i] = -1;
        }
    }
    private void setSpriteFlag(int key, byte state) {
        SpriteBase spr = this.findSprite(key);
        if (spr != null) {
            spr.setState(state);
        }
    }
    private void setDirty(boolean val) {
        this.animating = val;
    }
    /**
     * The five arrays are parallel: index i in each describes one animated sprite. Any previous
     * animation data is discarded.
     */
    private void allocSprites(int size) {
        this.sprites = new SpriteBase[size];
        this.directions = new int[size];
        this.delays = new int[size];
        this.distances = new int[size];
        this.frames = new int[size];
    }
    /**
     * Each play method fills the arrays first, then switches screenState to 20 and pauses the
     * interpreter. The script waits until the animation state resumes it.
     */
    private void playSingle(int key, int direction, int delay, int distance) {
        this.allocSprites(1);
        this.sprites[0] = this.findSprite(key);
        this.directions[0] = direction;
        this.delays[0] = delay;
        this.distances[0] = distance;
        this.frames[0] = 0;
        screenState = 20;
        this.display.pause();
    }
    /**
     * The four arrays must be at least as long as keys. Directions arrive as strings and go
     * through parseByte. Each sprite receives its direction state right away, and every key must
     * name an existing sprite.
     */
    private void playAnimation(ArrayValue keys, ArrayValue directions, ArrayValue delays, ArrayValue distances) {
        int count = keys.elements.length;
        this.allocSprites(count);
        for (int i = 0; i < count; ++i) {
            this.sprites[i] = this.findSprite(((IntValue)keys.elements[i]).value);
            this.directions[i] = GameCanvas.parseByte(((StringValue)directions.elements[i]).value);
            this.sprites[i].setState(this.directions[i]);
            this.delays[i] = ((IntValue)delays.elements[i]).value;
            this.distances[i] = ((IntValue)distances.elements[i]).value;
            this.frames[i] = 0;
        }
        screenState = 20;
        this.display.pause();
    }
    private void playSequence(ArrayValue keys, int direction, int delay, int distance) {
        int count = keys.elements.length;
        this.allocSprites(count);
        for (int i = 0; i < count; ++i) {
            this.sprites[i] = this.findSprite(((IntValue)keys.elements[i]).value);
            this.directions[i] = direction;
            this.delays[i] = delay;
            this.distances[i] = distance;
            this.frames[i] = 0;
        }
        screenState = 20;
        this.display.pause();
    }
    /**
     * Always animates the player. variant is stored in cameraLocked2 for the duration of this
     * animation.
     */
    private void playFixed(int direction, int delay, int distance, boolean variant) {
        this.allocSprites(1);
        this.sprites[0] = this.player;
        this.directions[0] = direction;
        this.delays[0] = delay;
        this.distances[0] = distance;
        this.frames[0] = 0;
        this.cameraLocked2 = variant;
        screenState = 20;
        this.display.pause();
    }
    // -1 stands for the player
    private SpriteBase findSprite(int key) {
        if (key == -1) {
            return this.player;
        }
        // Searching from the end means the most recently added sprite wins when ids repeat.
        // Returns null when nothing matches.
        for (int i = this.actorList.size() - 1; i >= 0; --i) {
            SpriteBase spr = (SpriteBase)this.actorList.elementAt(i);
            if (spr != null && spr.id == key) {
                return spr;
            }
        }
        return null;
    }
    private void setSpriteVisible(int key, boolean visible) {
        // Unlike the other helpers, this one has no null check, so key must name an existing
        // sprite.
        this.findSprite(key).active = visible;
    }
    /**
     * Removes only the most recently added sprite with this id. Removing a category 10 sprite
     * clears attackPending.
     */
    private void removeSprite(int key) {
        for (int i = this.actorList.size() - 1; i >= 0; --i) {
            SpriteBase spr = (SpriteBase)this.actorList.elementAt(i);
            if (spr != null && spr.id == key) {
                this.actorList.removeElementAt(i);
                if (spr.category == 10) {
                    this.attackPending = false;
                }
                IntValue stageValue = ScriptInterpreter.getGlobal(eventKeys[1]);
                // Once the stage global is 600 or more, removing a sprite at yPos 213 activates
                // every StageEffect. For example, stage 600 qualifies and stage 599 does not.
                if (stageValue.value >= 600 && spr.yPos == 213) {
                    for (int j = 0; j < this.effects.size(); ++j) {
                        StageEffect effect = (StageEffect)this.effects.elementAt(j);
                        effect.active = true;
                    }
                }
                return;
            }
        }
    }
    private void setSpriteText(int key, String text, int slot) {
        SpriteBase spr = this.findSprite(key);
        if (spr != null) {
            // An empty string is stored as null, so setting "" has the same effect as
            // clearSpriteText.
            if (text != null && text.length() == 0) {
                text = null;
            }
            // Slot 0 is name and slot 1 is label; any other value selects key. clearSpriteText
            // uses the same mapping.
            if (slot == 0) {
                spr.name = text;
            } else if (slot == 1) {
                spr.label = text;
            } else {
                spr.key = text;
            }
        }
    }
    private void clearSpriteText(int key, int slot) {
        SpriteBase spr = this.findSprite(key);
        if (spr != null) {
            if (slot == 0) {
                spr.name = null;
            } else if (slot == 1) {
                spr.label = null;
            } else {
                spr.key = null;
            }
        }
    }
    private void selectMenuItem(int key) {
        // The found sprite is cast to EnemySprite, so key must name an enemy.
        this.addRewards((EnemySprite)this.findSprite(key));
    }
    private void addExp(int amount) {
        this.player.gainExp(amount);
    }
    private void loadPendingImage() {
        // The image is loaded only on first use and kept afterwards; screenState is set on every
        // call.
        if (this.backgroundImage2 == null) {
            this.backgroundImage2 = GameUtil.loadImage(picPath + "weiwandaixu.p");
        }
        screenState = 23;
    }
    private void loadTextPage(String text, boolean autoClose) {
        // Text is wrapped to 220 pixels in the canvas font, breaking at '\n'. The reveal counters
        // reset so the page starts at its first line with no characters shown.
        this.lines = GameUtil.wrapText(text, 220, this.font, '\n');
        this.autoClose = autoClose;
        screenState = 24;
        this.charPixelsShown = 0;
        this.lineIndex = 0;
        this.display.pause();
    }

}
