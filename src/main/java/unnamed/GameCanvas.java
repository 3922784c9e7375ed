package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that owns the game's screens, menus, saves and key input. The constructor
 * publishes the object through the static instance field. It loads shared images and restores the
 * stored flags, then sets screenState to 0.
 */
public final class GameCanvas extends FullCanvas
        implements HostCallback, Runnable {
    public static GameCanvas instance;
    private Thread thread;
    /**
     * Field initializers run in declaration order before the constructor body, so font must stay
     * above every field that measures with it.
     */
    private final Font font = KeyState.defaultFont;
    private final int fontHeight = font.getHeight();
    /**
     * The width of one CJK glyph, used as the unit when laying out Chinese text.
     */
    private final int chineseCharWidth = font.charWidth('你');
    public static byte screenState;
    public static byte returnState;
    private ActionSet actionSet;
    private int frameCounter;
    private Image backgroundImage;
    private byte coverStep;
    private Image coverImage;
    private Image titleImage;
    private static MusicPlayer musicPlayer;
    private String coverMusicPath = "/cover.mid";
    private byte volumeLevel;
    /**
     * Five volume steps, from 0 to 100 in increments of 25.
     */
    private final byte[] volumeSteps = {0, 25, 50, 75, 100};
    private final String[] volumeMenuLabels = {"音量设置", "开", "关"};
    private String shopUrl = "http://wap.example/mbox/game.jsp";
    private ScrollingText messageText;
    private int selectedSlot;
    /**
     * The three save-slot arrays share this order: index 0 is the automatic slot and indices 1 and
     * 2 are player slots.
     */
    private final String[] saveSlotLabels = {"自动存档", "玩家存档", "玩家存档"};
    private String[] saveSlotInfo = {"", "", ""};
    private int[] saveSlotLevels = {-1, -1, -1};
    /**
     * The record-store name for each slot, index-aligned with saveSlotLabels.
     */
    private String[] saveStoreNames = {"zsdhhAuto", "zsdhh0", "zsdhh1"};
    private boolean isSaving;
    private boolean isLoading;
    private int menuCursor;
    private int menuScroll = 0;
    private int menuTop = 0;
    public static boolean gameStarted;
    private TileMap tileMap;
    private int mapWidth;
    private int mapHeight;
    private int[] mapData;
    private int cameraX;
    private int cameraY;
    private boolean mapLoaded;
    private ScriptInterpreter scriptInterpreter;
    private String scriptName;
    private String stageName;
    byte currentMode;
    private byte lastMode;
    private int viewX;
    private int viewY;
    private int viewTargetX;
    private int viewTargetY;
    private int scrollX;
    private int scrollY;
    private int shakeX;
    private int shakeY;
    private boolean shaking;
    private int shakeTimer;
    private int shakePower;
    private SpriteBase[] sprites;
    private int[] spriteX;
    private int[] spriteY;
    private int[] spriteWidth;
    private int[] spriteHeight;
    private boolean dialogVisible;
    private boolean dialogDone;
    private String dialogText;
    private int dialogX;
    private int dialogY;
    private int lineHeight = font.getHeight();
    private int dialogWidth = 182;
    private int dialogLines;
    private byte dialogType;
    private ScrollingText dialogScroller;
    private Vector messageQueue = new Vector();
    private Vector effectList = new Vector();
    private Vector popupList = new Vector();
    private long lastTime;
    private long startTime;
    private byte popupState;
    /**
     * One list row is the font height plus 10 pixels of padding.
     */
    private final int rowHeight = font.getHeight() + 10;
    private int listTop;
    private int listCount;
    private String tipText;
    private Vector tipList = new Vector(10);
    private ScrollingText[] scrollers = new ScrollingText[3];
    private int[][] scrollerPositions = new int[2][3];
    private int textAreaHeight = 35;
    private String[] textLines;
    private int textPage = 0;
    private int textPageCount = 0;
    private boolean textFinished;
    private Vector questList = new Vector(5);
    private int questIndex;
    private int questScroll;
    private ScrollingText questScroller;
    private String questTitle;
    private SpriteBase targetSprite;
    private String targetName;
    private int focusX;
    private int focusY;
    private int focusWidth;
    private int focusHeight;
    private static String picPath = "/pic/";
    private static String actionPath = "/action/";
    public static Image dodgeImage;
    public static Image damageImage;
    public static ActionSet effectActions;
    private int cursorX;
    private int cursorY;
    private int cursorFrame;
    private byte menuPage;
    private byte menuTab;
    private byte subMenuIndex;
    private byte confirmIndex;
    private int itemCount;
    private boolean confirmVisible;
    private int listScroll;
    private int listSelection;
    private byte shopTab;
    private int shopSelection;
    private byte shopMode;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private byte tabFirst = 0;
    private byte tabSecond = 1;
    private byte tabThird = 2;
    private int gridX;
    private int gridY;
    private int gridColumns;
    private int gridRows;
    private Image[] iconImages;
    private boolean iconsLoaded;
    private boolean showGrid;
    private boolean gridActive;
    private Image frameImage;
    private Image arrowImage;
    private static Image[] numberImages;
    private ActionSet npcActions;
    private byte npcDirection;
    private String npcName;
    private ScrollingText npcScroller;
    private ItemData[] shopItems;
    private int shopItemIndex;
    private final int boxLeft;
    private final int boxTop;
    private final int boxWidth;
    private final int boxHeight;
    private int boxScroll;
    private String[] boxLines = {"", "", "", ""};
    private byte boxState;
    private Vector boxItems;
    private byte boxSelection;
    private boolean boxOpen;
    private int boxTimer;
    static Bounds2[] bounds;
    private static SpriteInfo[] spriteInfos;
    private static Region[] regions;
    static ItemDescriptor[] itemDescriptors;
    static ItemName[] itemNames;
    private Vector allSprites = new Vector(100, 20);
    private Vector enemies = new Vector(20, 5);
    public Vector npcs = new Vector(10, 2);
    private Vector doors = new Vector(5, 1);
    private Vector triggers = new Vector(5, 1);
    private Vector bullets = new Vector(10, 5);
    private Vector pickups = new Vector(5, 1);
    private int spriteCount;
    private byte sceneType;
    public PlayerRole player;
    public boolean inBattle;
    private boolean sceneReady;
    private boolean sceneFading;
    private boolean sceneChanged;
    public boolean isKeyLocked;
    private boolean fadeIn;
    private boolean fadeOut;
    private Vector removedSprites;
    public static ActionSet hitActions;
    /**
     * Six RGB colours written as six hex digits without a leading '#'.
     */
    public static final String[] colorCodes = {"ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"};
    private boolean textColored;
    public boolean isReady;
    private static final String[] attributeNames = {"生命", "魔法", "耐力", "力量", "智慧", "敏捷", "命中", "暴击", "闪躲"};
    static final String[] saveKeys = {"event", "stageID"};
    private Image missionImage;
    private Image cursorImage;
    private Image bossImage;
    private Image hintImage;
    private Image coinIcon;
    private Image heartIcon;
    private boolean isSetKeyLocked;
    private byte nextState;
    private boolean isHidden;
    private Thread musicThread;
    private boolean musicRunning;
    private Image logoImage;
    private int logoTimer;
    /**
     * One bit per entry, from 8 down to 1, so the four masks never overlap.
     */
    private static final int[] directionMasks = {8, 4, 2, 1};
    /**
     * Indexed as [4 groups][2 sides][4 cells][dx, dy]. Within a side, the first two cells are one
     * step out and the last two are two steps out.
     */
    private static final int[][][][] directionOffsets = {{{{-1, 0}, {-1, -1}, {-2, 0}, {-2, -1}},
            {{1, 0}, {1, -1}, {2, 0}, {2, -1}}},
            {{{-1, 0}, {-1, 1}, {-2, 0}, {-2, 1}}, {{1, 0}, {1, 1}, {2, 0}, {2, 1}}},
            {{{0, -1}, {-1, -1}, {0, -2}, {-1, -2}}, {{0, 1}, {-1, 1}, {0, 2}, {-1, 2}}},
            {{{0, -1}, {1, -1}, {0, -2}, {1, -2}}, {{0, 1}, {1, 1}, {0, 2}, {1, 2}}}};
    private boolean autoSaved;
    private byte saveMenuIndex;
    private byte saveMenuState;
    private int saveScroll;
    private final int emptySlotWidth = font.stringWidth("暂无存档");
    private int tipIndex;
    private final String[] tips = {"\u5173\u95ed\u97f3\u4e50\u53ef\u4ee5\u6548\u63d0\u9ad8\u6e38\u620f\u901f\u5ea6\u3002",
            "\u6309*\u952e\u53ef\u5207\u6362\u4e3b\u89d2\u8fde\u51fb\u52a8\u4f5c\u3002",
            "\u6309#\u952e\u53ef\u5207\u6362\u5feb\u6377\u680f\u3002",
            "\u5e73\u8861\u7684\u52a0\u5c5e\u6027\u70b9\uff0c\u8fd9\u6837\u4f1a\u63d0\u9ad8\u4f60\u7684\u751f\u5b58\u80fd\u529b\u3002",
            "\u63d0\u9ad8\u5929\u8d4b\u7b49\u7ea7\u4f1a\u589e\u52a0\u6280\u80fd\u6548\u679c\uff0c\u540c\u65f6\u9b54\u6cd5\u6d88\u8017\u4e5f\u4f1a\u589e\u52a0\u3002",
            "\u88c5\u5907\u5f3a\u5316\u6709\u5931\u8d25\u51e0\u7387\uff0c\u8bf7\u5c0f\u5fc3\u4f7f\u7528\u3002",
            "\u88c5\u5907\u9576\u5d4c\u540e\u4e0d\u53ef\u8fd8\u539f\uff0c\u8bf7\u5c0f\u5fc3\u4f7f\u7528\u3002",
            "\u4e3b\u89d2\u5c5e\u6027\u70b9\u6dfb\u52a0\u540e\u4e0d\u80fd\u4fee\u6539\u3002",
            "\u4e3b\u89d2\u5929\u8d4b\u6280\u80fd\u5c5e\u6027\u7b49\u7ea7\u63d0\u5347\u540e\u4e0d\u80fd\u4fee\u6539\u3002"};
    private static String pendingMessage = null;
    private int hpBarWidth = 100;
    private int hpBarHeight = 11;
    private int mpBarWidth = 80;
    private int mpBarHeight = 11;
    private int expBarWidth = 60;
    private int expBarHeight = 2;
    private int barX;
    private int barY;
    private boolean barVisible;
    private static boolean soundEnabled;
    private long lastKeyTime;
    private boolean comboMode;
    private byte comboIndex;
    private byte comboStep;
    private Image comboImage;
    /**
     * Six {x, y} pairs, one for each entry of comboSkills. Every value stays below 128, so it fits
     * in a byte.
     */
    private final byte[][] comboIconPositions = {{6, 57}, {34, 43}, {62, 57}, {6, 94}, {34, 110}, {62, 94}};
    private int comboX;
    private int comboY;
    private boolean comboSelecting;
    private int comboTimer;
    private int comboCount;
    private int comboDamage;
    private int comboFrame;
    private int comboTarget;
    private int comboPower;
    private int comboMaxPower;
    private int comboBonus;
    private int comboCooldown;
    private boolean comboReady;
    private int comboSelection;
    private Image comboPanelImage;
    private final String[][] comboSkills = {{"\u5de6\u5288\u65a9",
            "\u4ece\u53f3\u5411\u5de6\u5288\u654c\uff0c\u4f24\u5bb3\u4e2d\u7b49\uff0c\u970030\u63e1\u529b\u503c"},
            {"\u53f3\u5288\u65a9",
            "\u4ece\u5de6\u5411\u53f3\u5288\u654c\uff0c\u4f24\u5bb3\u4e2d\u7b49\uff0c\u970030\u63e1\u529b\u503c"},
            {"\u4e0b\u5288\u65a9",
            "\u4ece\u4e0a\u5411\u4e0b\u5288\u654c\uff0c\u4f24\u5bb3\u4e2d\u7b49\uff0c\u970030\u63e1\u529b\u503c"},
            {"\u6311\u523a",
            "\u523a\u5411\u654c\u4eba\u5934\u90e8\uff0c\u4f24\u5bb3\u8f83\u5c0f\uff0c\u970020\u63e1\u529b\u503c"},
            {"\u7a7f\u523a",
            "\u523a\u5411\u654c\u4eba\u4e0b\u8eab\uff0c\u4f24\u5bb3\u8f83\u5c0f\uff0c\u970020\u63e1\u529b\u503c"},
            {"\u65cb\u98ce\u65a9",
            "\u653b\u51fb\u56db\u5468\u654c\u4eba\uff0c\u4f24\u5bb3\u8f83\u9ad8\uff0c\u970040\u63e1\u529b\u503c"}};
    private int itemTab;
    private int itemIndex;
    private int itemScroll;
    private ItemDescriptor selectedDescriptor;
    private ItemName selectedItemName;
    private boolean itemDetailShown;
    private Vector bagItems;
    private int[] bagSlots = new int[20];
    private Buff activeBuff;
    private boolean buffActive;
    private int[] buffTimers = new int[2];
    private Image coinImage;
    private Image bagImage;
    private Image equipImage;
    private Image skillImage;
    private Image statusImage;
    private Image gemImage;
    private Image systemImage;
    private Image lockImage;
    private int[][] gridBuffer;
    private int loadStep;
    private int loadTotal;
    private int loadProgress;
    private byte loadState;
    private int smsSelection;
    private int smsScroll;
    public static int smsResult;
    private static boolean gameActivated;
    public static byte purchaseCount;
    static boolean bonusActive;
    private int smsMenuIndex;
    public static boolean smsPending;
    /**
     * Six codes, index-aligned with the six names in smsItemNames.
     */
    public static final byte[] smsItemCodes = {1, 13, 15, 6, 3, 3};
    private final String[] smsItemNames = {"\u968f\u8eab\u5546\u5e97", "\u53cc\u500d\u7ecf\u9a8c", "\u8fde\u5347\u4e94\u7ea7",
            "\u4ebf\u4e07\u5bcc\u7fc1", "\u5b9d\u77f3\u8ff7\u60c5", "\u6280\u80fd\u72c2\u4eba"};
    private boolean smsConfirm;
    private GameScreen gameScreen;

    public GameCanvas() {
        instance = this;
        // The viewport is fixed at 240x320, and the box and corner arithmetic below assumes the
        // same size.
        KeyState.setViewport(0, 0, 240, 320);
        screenState = 4;
        this.boxWidth = 176;
        this.boxHeight = 204;
        // Subtraction binds tighter than the shift, so this is (240 - 176) >> 1 = 32. That centres
        // the box horizontally.
        this.boxLeft = 240 - this.boxWidth >> 1;
        // (320 - 204) >> 1 = 58, which centres the box vertically.
        this.boxTop = 320 - this.boxHeight >> 1;
        this.systemImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("xitong.p").toString());
        damageImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("shanghai.p").toString());
        dodgeImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("shanbi.p").toString());
        try {
            this.logoImage = Image.createImage("/logo/dllogo.png");
        } catch (IOException e) {
            // If the logo fails to load, logoImage stays null and construction continues.
            e.printStackTrace();
        }
        screenState = 0;
        this.loadProgress = 0;
        // Restore the flags kept in the "zsdhh_sms" record store
        try {
            RecordStore open = RecordStore.openRecordStore("zsdhh_sms", true);
            // A store with no records means nothing has been saved yet, so all three flags start
            // at their defaults.
            if (open.getNumRecords() == 0) {
                gameActivated = false;
                bonusActive = false;
                purchaseCount = 0;
                open.closeRecordStore();
            } else {
                // Record id 1 is the first record added to the store. The fields are read in a
                // fixed order, two booleans and then a byte, so any writer must use the same
                // order.
                byte[] record = open.getRecord(1);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                gameActivated = dataInputStream.readBoolean();
                bonusActive = dataInputStream.readBoolean();
                purchaseCount = dataInputStream.readByte();
                dataInputStream.close();
                open.closeRecordStore();
            }
        } catch (Exception e2) {
            // Any failure, such as a missing or short record, leaves the static flags at whatever
            // values they held before this block ran.
            e2.printStackTrace();
        }
        if (this.gameScreen == null) {
            this.gameScreen = new GameScreen();
        }
        System.getProperty("microedition.jtwi.version");
    }

    // Draws the lower half of the system image in the bottom-right corner
    private final void drawSystemCorner(Graphics graphics) {
        int width = this.systemImage.getWidth();
        // Half the image height. The source rectangle starts at this row, so only the lower half
        // is drawn. For a 40-pixel-tall image, rows 20 to 39 are drawn at y = 300.
        int height = this.systemImage.getHeight() >> 1;
        drawClippedImage(graphics, this.systemImage, 240 - width, 320 - height, 0, height, width, height);
    }

    public final void hideNotify() {
        // The isHidden guard makes repeated hide notifications do nothing after the first one.
        if (!this.isHidden) {
            this.isHidden = true;
            // The player is released only when volume is on. It is nulled so later code sees that
            // no player exists, and it is static, so that is shared by every instance.
            if (this.volumeLevel != (byte) 0 && musicPlayer != null) {
                musicPlayer.release();
                musicPlayer = null;
            }
            this.isSetKeyLocked = false;
            // This records whether input was locked at the moment the canvas was hidden.
            // keyPressed and keyReleased pass keys through a lock only when this flag is set.
            if (this.isKeyLocked) {
                this.isSetKeyLocked = true;
            }
            // This remembers which screen to return to. State 9 is stored as -1 instead of being
            // resumed.
            if (screenState != (byte) 9) {
                this.nextState = screenState;
            } else {
                this.nextState = (byte) -1;
            }
        }
    }

    protected final void showNotify() {
    }

    protected final void keyPressed(int keyCode) {
        System.out.println(keyCode);
        System.out.println(new StringBuffer().append("isKeyLocked =======").append(this.isKeyLocked).toString());
        System.out.println(new StringBuffer().append("isSetKeyLocked ==========").append(this.isSetKeyLocked).toString());
        // While keys are locked, events are dropped unless the lock was already on when the canvas
        // was hidden.
        if (this.isKeyLocked && !this.isSetKeyLocked) {
            return;
        }
        KeyState.pressKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (this.isKeyLocked && !this.isSetKeyLocked) {
            return;
        }
        KeyState.releaseKey(keyCode);
        // Every release clears all key state. If two keys are held and one is let go, the other is
        // dropped as well.
        KeyState.clearKeys();
    }

}
