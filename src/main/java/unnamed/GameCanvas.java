package unnamed;
import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {

    /** The singleton of this class. */
    public static GameCanvas instance;

    public static byte screenState;  // 当前屏幕状态码

    public static byte returnState;  // 返回前的屏幕状态

    static MusicPlayer musicPlayer;  // 音乐播放器

    public static boolean gameStarted;

    private static String picPath = "/pic/";

    static final String[] globalKeys = {"event", "stageID"};  // 全局变量名

    private static String actionPath = "/action/";

    public static Image dodgeImage;

    public static Image damageImage;

    public static ActionSet effectActions;

    private static Image[] numberImages;

    static Bounds2[] roles;

    private static SpriteInfo[] spriteInfos;

    private static Region[] enemyDefs;

    /** Equipments. */
    static ItemDescriptor[] itemDescriptors;

    static ItemName[] itemNames;  // 可堆叠物品模板

    public static ActionSet hitActions;

    /**
     * Six RGB colours written as six hex digits without a leading '#'.
     */
    public static final String[] colorCodes = {"ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"};

    private static final String[] attributeNames = {"生命", "魔法", "耐力", "力量", "智慧", "敏捷", "命中", "暴击", "闪躲"};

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

    private static String pendingMessage = null;

    /** Set when the money is not enough. */
    static boolean soundEnabled;

    public static int smsResult;

    private static boolean gameActivated;

    public static byte purchaseCount;

    static boolean bonusActive;

    public static boolean smsPending;

    /**
     * Six codes, index-aligned with the six names in smsItemNames.
     */
    public static final byte[] smsItemCodes = {1, 13, 15, 6, 3, 3};

    private int hpBarHeight = 11;

    /** Main loop thread. */
    private Thread thread;

    /**
     * Font used for drawing.
     * Field initializers run in declaration order before the constructor body, so font must stay
     * above every field that measures with it.
     */
    private final Font font = KeyState.defaultFont;

    private int cameraX;  // 镜头X偏移

    private int viewTargetX;  // 镜头目标X

    /** Height of the font. */
    private final int fontHeight = font.getHeight();

    /**
     * The width of one CJK glyph, used as the unit when laying out Chinese text.
     */
    private final int chineseCharWidth = font.charWidth('你');

    private ActionSet actionSet;

    private int frameCounter;

    private Image backgroundImage;

    byte coverCursor;

    private int shakeY;

    private int gridY;

    private int viewTargetY;  // 镜头目标Y

    private Image volumeBarImage;

    private byte phase;

    private Image volumeBarBgImage;

    private String coverMusicPath = "/cover.mid";

    byte volumeLevel;

    /**
     * Five volume steps, from 0 to 100 in increments of 25.
     */
    private final byte[] volumeSteps = {0, 25, 50, 75, 100};

    private final String[] volumeMenuLabels = {"音量设置", "开", "关"};

    private String shopUrl = "http://wap.example/mbox/game.jsp";

    ScrollingText messageText;

    private int selectedSlot;

    /**
     * The three save-slot arrays share this order: index 0 is the automatic slot and indices 1 and
     * 2 are player slots.
     */
    private final String[] saveSlotLabels = {"自动存档", "玩家存档", "玩家存档"};

    String[] saveSlotInfo = {"", "", ""};

    int[] saveSlotClasses = {-1, -1, -1};

    /**
     * The record-store name for each slot, index-aligned with saveSlotLabels.
     */
    private String[] saveStoreNames = {"zsdhhAuto", "zsdhh0", "zsdhh1"};

    private boolean stageEntered;

    private boolean isLoading;

    int loadingProgress;

    private int evenStripeX = 0;

    private int oddStripeX = 0;

    TileMap tileMap;  // 地图渲染器


    int minimapHeight;

    private int[] mapData;

    private int cameraY;  // 镜头Y偏移

    private int[] minimapData;

    private int minimapWidth;

    boolean minimapVisible;

    private ScriptInterpreter scriptInterpreter;  // 脚本解释器（控制场景演出流程）

    private String scriptName;

    private String stageName;

    byte cameraMode;  // 镜头移动方式（0=移向目标点,1=按步数平移）

    private byte lastMode;

    private int cameraMoveX;



    private String pendingScript;

    private String currentScript;

    byte scriptState;


    private int cameraMoveY;  // 镜头每帧Y增量

    private int savedCameraX;  // 保存的旧镜头X

    private int savedCameraY;  // 保存的旧镜头Y

    private int cameraStep;  // 已平移步数

    private int cameraSteps;  // 平移总步数

    private boolean cameraLocked;  // 是否锁定镜头

    private int effectTimer;  // 屏幕特效计时

    private int effectDuration;  // 屏幕特效时长

    private int animTimer;

    private SpriteBase[] sprites;  // 当前参与演出的精灵

    private int[] spriteDirections;

    private int[] spriteDelays;

    private int[] spriteDistances;

    private int[] spriteFrames;

    private boolean cameraFollowsSlide;

    boolean bossBarVisible;

    String bossName;

    private int bossMaxHp;

    private int bossHp;

    private int bossBarY = font.getHeight();

    private int bossBarX = 182;

    private int dialogLines;

    private byte dialogType;  // 对话模式（0=屏幕底部,1=居中）

    ScrollingText dialogScroller;  // 当前对话框（滚动文本）

    private Vector dialogQueue = new Vector();  // 对话队列

    private Vector dialogTypeQueue = new Vector();  // 对话类型队列

    private Vector dialogDelayQueue = new Vector();  // 对话延迟队列

    private long dialogDelay;  // 当前对话显示时长

    private long dialogElapsed;  // 已显示时长

    private byte tipState;

    /**
     * One list row is the font height plus 10 pixels of padding.
     */
    private final int rowHeight = font.getHeight() + 10;

    private int tipSlideX;

    private int tipScrollX;

    String tipText;

    Vector tipList = new Vector(10);

    ScrollingText[] scrollers = new ScrollingText[3];

    private int[][] scrollerPositions = new int[2][3];

    private int messageDuration = 35;

    private String[] textLines;

    private int charPixelsShown = 0;

    private int lineIndex = 0;

    private boolean autoClose;

    private Vector mapScripts = new Vector(5);

    private int questIndex;

    private int questScroll;

    ScrollingText messageBox;  // 系统消息滚动条

    private String messageBoxTitle;  // 消息框标题文本

    SpriteBase targetSprite;

    String stageTitle;

    private int focusX;

    private int focusY;

    private int focusWidth;

    private int focusHeight;

    private int cursorX;

    private int cursorY;

    private int cursorFrame;

    /** Open tab, 0..6. */
    byte menuPage;

    /** System submenu cursor on tab 6, 0..3. */
    private byte systemCursor;

    /** Attribute cursor on tab 0, 0..3. */
    private byte statCursor;

    private byte equipCursor;

    /**
     * List cursor: 0..19 within a page on tab 2, or a bag index in listMode 1 of tab 1.
     * Cursor position within the current list page.
     */
    private int listCursor;

    /** Is the cursor on the page row rather than in the list? */
    private boolean onPageRow;

    /**
     * Page index on tab 2, 0..5.
     * Current page of the list.
     */
    private int listPage;

    private int skillPage;

    private byte gridCursor;

    /** Shortcut slot page, 0 or 1. */
    private int slotPage;

    private int listSelection;

    private byte skillFocus;

    private int taskIndex;

    private byte shopMode;

    /** Cursor for the popup menu. [0...] */
    private int popupCursor;

    /** Cursor in the shop grid. */
    private int shopCursor;

    /** Current shop tab. */
    private int shopType;  // 商店类型（0=药品,1=装备,2=出售）

    /** X position of the info panel. */
    private int detailX;

    /** Y position of the info panel. */
    private int detailY;

    /** Width of the detail text. */
    private int detailWidth;

    private byte tabFirst = 0;

    private byte tabSecond = 1;

    private byte tabThird = 2;

    /** Height of the detail text. */
    private int detailHeight;

    private int gridColumns;

    private int gridRows;

    private Image[] arrowImages;

    boolean pageOpen;

    /** Is the popup menu open? */
    boolean popupOpen;

    private boolean choosingSlot;

    private Image equipIconImage;

    private Image digitImage;

    private ActionSet menuActions;

    private byte listMode;

    private String tipTitle;

    /** Scrolling tip text. */
    ScrollingText tipScroller;

    ItemData[] tasks;  // 任务列表（最多5项）

    int taskCount;  // 当前任务数

    /** Padding. */
    private final int boxLeft;

    /** Padding. */
    private final int boxTop;

    private final int boxWidth;

    private final int boxHeight;

    /** Button width of the menu. */
    private int popupWidth;

    /** Strings for the popup menu. */
    private String[] boxLines = {"", "", "", ""};

    /** Item count of the menu. */
    private byte popupItemCount;

    private Vector boxItems;  // 当前列出的物品

    private byte slotCursor;

    /** Is the shop in sell mode? */
    private boolean sellMode;

    /** Unit price of the selected item. */
    private int unitPrice;

    Vector allSprites = new Vector(100, 20);

    Vector visibleSprites = new Vector(20, 5);

    public Vector enemySprites = new Vector(10, 2);

    private Vector wanderingSprites = new Vector(5, 1);

    private Vector triggers = new Vector(5, 1);

    private Vector bullets = new Vector(10, 5);

    Vector pickups = new Vector(5, 1);

    private int currentStageId;

    private byte quickBarOffset;

    /** The player. */
    public PlayerRole player;

    public boolean inBattle;
    // Set while the hero's feet are below 280 px on screen, and by script host 97: the quick-slot
    // bar slides off the bottom of the HUD while set.
    private boolean quickBarHidden;

    private boolean walking;

    private boolean fireHeld;

    private boolean sceneChanged;

    public boolean isKeyLocked;

    private boolean skipAutoSave;

    private boolean fireStartedTalk;

    private boolean fadeOut;

    private Vector timedItems;

    boolean resumeRequested;

    // Set by the sprite classes; no screen of this build reads them.
    boolean refreshNeeded;
    boolean hudVisible;
    boolean showBar;
    // Read by boss 211 before it casts; nothing of this build sets it.
    int pendingCount;

    public boolean isReady;

    private Image missionImage;

    private Image cursorImage;

    private Image largeCursorImage;

    private Image plusImage;

    private Image slotPageIcon;

    private Image slotPage2Icon;

    private boolean isSetKeyLocked;

    private byte nextState;

    boolean isHidden;

    private Thread loadingThread;

    boolean loadingGameData;

    private Image logoImage;

    private int logoTimer;

    boolean exitConfirmShown;

    private byte shopColumns;  // 网格列数

    private byte shopRows;  // 网格行数

    private byte saveMenuState;

    /** Item count in the shop. */
    private int shopCellCount;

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

    private int hpBarWidth = 100;

    private int mpBarWidth = 80;

    private int mpBarHeight = 11;

    private int expBarWidth = 60;

    private int expBarHeight = 2;

    private int middleColumnTier;  // 按玩家等级的药品档次

    private int firstColumnTier;  // 按玩家等级的装备档次

    /** Is the shop menu shown? */
    private boolean shopMenuShown;  // 等待确认标志

    private long flashCounter;

    private boolean comboMode;

    private byte wolfKills;

    private byte demonKills;

    Image toBeContinuedImage;

    /**
     * Offsets from (boxLeft, boxTop) of the six equipment slot frames; drawEquipSlots picks the
     * row for each equipment index.
     * Six {x, y} pairs, one for each equipment slot frame. Every value stays below 128, so it fits
     * in a byte.
     */
    private final byte[][] equipSlotPositions = {{6, 57}, {34, 43}, {62, 57}, {6, 94}, {34, 110}, {62, 94}};

    private int rowItemCount;

    private int slotScroll;

    boolean awaitingConfirm;

    private int maxQuantity;

    private int quantity;

    private int matchingPower;

    private boolean comboSelecting;

    private int comboSlot;

    private int selectedCombo;

    private int previewCombo;

    private int previewMove;

    private int comboMoveIndex;

    private int comboEditLevel;

    private int comboPower;

    private int comboMaxPower;

    private int comboBonus;

    private int comboCooldown;

    boolean previewPlaying;

    private int comboSlotCount;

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

    /** Current item. */
    private ItemDescriptor selectedDescriptor;

    private ItemName selectedItemName;

    private int animationStep;

    /** Is mosaicing? */
    boolean inPickMode;

    /** All unused stones in the bag. */
    private Vector bagGems;

    /** Number of stones. Used for temporary. */
    private int[] gemCounts = new int[20];

    /** Current upgrading buff. */
    private Buff targetEquip;

    /** Is upgrading? */
    boolean inUpgradeMode;

    /** Number of stones. Used for temporary. */
    private int[] stoneCounts = new int[2];

    private Image coinImage;

    private Image bagImage;

    private Image shadowImage;

    private Image skillImage;

    private Image gemImage;

    private Image stoneImage;

    private Image systemImage;

    private Image resourceImage;

    private int[][] mapEvents;  // 精灵偏移记录：精灵编号, 偏移, 类型

    private int loadStep;

    int loadTotal;

    int loadProgress;

    byte fadeCounter;

    private int mapEventCount;                                     // mapEvents 中的记录数

    private int smsScroll;

    private int smsMenuIndex;

    private final String[] smsItemNames = {"\u968f\u8eab\u5546\u5e97", "\u53cc\u500d\u7ecf\u9a8c", "\u8fde\u5347\u4e94\u7ea7",
            "\u4ebf\u4e07\u5bcc\u7fc1", "\u5b9d\u77f3\u8ff7\u60c5", "\u6280\u80fd\u72c2\u4eba"};

    boolean smsConfirm;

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




    protected final void paint(Graphics graphics) {
        // alternate white and red fills while the flash counter runs down
        if (flashCounter > 0) {
            // The counter is decremented before the parity test, so each paint flips the colour
            // and the final flash frame, at 0, is white.
            flashCounter = flashCounter - 1;
            if ((flashCounter & 0x1) == 0) {
                graphics.setColor(0xFFFFFF);
            } else {
                graphics.setColor(0xFF0000);
            }
            graphics.fillRect(0, 0, 240, 320);
            // While flashing, every other screen and the closing overlay are skipped.
            return;
        }

        graphics.setFont(font);
        // While hidden only the pause text and soft keys are drawn.
        if (isHidden) {
            KeyState.fillBackground(graphics, 0);
            KeyState.prepareGraphics(graphics);
            GameUtil.drawCenteredText(graphics, "暂停", 240, 160, -1, font);
            drawSystemCorner(graphics);
            return;
        }
        try {
            KeyState.prepareGraphics(graphics);
            switch (screenState) {
                case 0:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 240, 320);
                    if (logoImage != null)
                        graphics.drawImage(logoImage, 120, 160,
                                Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 1:
                case 2:
                    // Over the title (returnState 5) the menu picture is redrawn behind the dialog
                    // frame.
                    if (returnState == 5) {
                        graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    GameUtil.drawBorderBox(graphics, boxLeft, boxTop, 176, 208, true, 0);
                    drawSystemCorner(graphics);
                    messageText.paint(graphics, boxLeft + 10, boxTop + 20);
                    break;
                case 3:
                    if (returnState == 5) {
                        graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    drawVolumeMenu(graphics);
                    break;
                case 4: // music config
                {
                    String string = "开启音乐？";
                    KeyState.fillBackground(graphics, 0);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(string, (240 - font.stringWidth(string)) >> 1, 128,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("是", 5, 320 - font.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("否", 240 - font.stringWidth("否") - 5, 320 - font.getHeight() - 5,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
                case 5:
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    if (exitConfirmShown) {
                        graphics.drawString("是否退出游戏", 120, 160,
                                Graphics.HCENTER | Graphics.TOP);
                        graphics.drawString("确定", 0, 318, Graphics.LEFT | Graphics.BOTTOM);
                        graphics.drawString("取消", 240, 318,
                                Graphics.RIGHT | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                        switch (loadTotal) {
                            case 0:
                                System.out.println("111111111111111111111111");
                                // The prompt blinks, visible for 6 of every 10 ticks.
                                if ((GameUtil.tickCount % 10) < 6) {
                                    GameUtil.drawCenteredText(graphics, "按任意键继续", 240, 290, -1, font);
                                }
                                actionSet.drawAnimationFrame(graphics, 0, frameCounter, 120, 130);
                                break;
                            case 1:
                                System.out.println("222222222222222222222222222");
                                actionSet.drawAnimationFrame(graphics, 1, frameCounter, 120, 130);
                                break;
                            case 2:
                                System.out.println("33333333333333333333333333333");
                                actionSet.drawAnimationFrame(graphics, 1, GameUtil.tickCount, 120, 160);
                                actionSet.drawAnimationFrame(graphics, 2, frameCounter, 120, 160);
                                break;
                            case 3:
                                System.out.println("4444444444444444444444444444");
                                actionSet.drawAnimationFrame(graphics, 1, GameUtil.tickCount, 120, 160);
                                actionSet.drawPoseIndex(graphics, 16, 120, 160);
                                actionSet.drawAnimationFrame(graphics, 3, frameCounter, 120, 160);
                                break;
                            case 4:
                                System.out.println("5555555555555555555555555555");
                                actionSet.drawAnimationFrame(graphics, 1, GameUtil.tickCount, 120, 160);
                                // advance the frame index until it reaches the last frame for the current mode
                                actionSet.drawPoseFlipped(graphics, actionSet.poses[actionSet.animations[5].poseIndices[loadStep < ((coverCursor + 1) * 5 - 1) ? loadStep++
                                        : ((coverCursor + 1) * 5 - 1)]], 120, 160, false);
                                // The marker moves down 21 pixels per entry, so coverCursor 2 draws it at
                                // y 202.
                                actionSet.drawAnimationFrame(graphics, 4, GameUtil.tickCount, 120, 160 + coverCursor * 21);
                                break;
                        }
                    }
                    break;
                case 7:
                case 8:
                {
                    if (returnState == 5) {
                        if (backgroundImage != null)
                            graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    } else if (returnState == 18) {
                        drawWorld(graphics);
                    }

                    int dx = boxLeft + 3;
                    int dy = boxTop + 6;
                    fillBackdrop(graphics, dx, dy);
                    fillBackdrop(graphics, dx, dy + 30);

                    GameUtil.resetClip(graphics, 240, 320);
                    GameUtil.drawBorderBox(graphics, dx, dy, 170, 200, false, 0);
                    int textX = boxLeft + 33;
                    // The shift binds after the subtraction, so this is (16 - fontHeight) / 2,
                    // which centres text in a 16-pixel row; with a 12-pixel font it is 2.
                    int ddy = 16 - fontHeight >> 1;
                    for (int i = 0; i < saveSlotLabels.length; i++) {
                        // Slots are 58 pixels apart, matching the 64-pixel highlight frame drawn 4
                        // pixels above.
                        int drawY = boxTop + 17 + i * 58 + ddy;
                        if (i == selectedSlot) {
                            GameUtil.drawBorderBox(graphics, dx + 8, drawY - 4, 154, 64, false, 0);
                        }
                        // Slot 0, the autosave, is always drawn in red.
                        GameUtil.drawShadowText(graphics, saveSlotLabels[i], textX + 10, drawY, (i == 0) ? 0xFF0000 : -1, 0x000000);
                        if (saveSlotClasses[i] != -1) {
                            GameUtil.drawShadowText(graphics, "存档点：", textX + ((138 - font.stringWidth(saveSlotLabels[i])) >> 1), drawY + 16,
                                    0x00FF00, -1);
                            GameUtil.drawShadowText(graphics, saveSlotInfo[i], textX + ((138 - font.stringWidth(saveSlotLabels[i])) >> 1), drawY + 32,
                                    0xFFFF00, -1);
                        } else {
                            GameUtil.drawShadowText(graphics, "暂无存档", textX + ((138 - emptySlotWidth) >> 1), drawY + 16,
                                    0x00FF00, -1);
                        }
                    }
                    drawSystemCorner(graphics);
                    break;
                }
                case 9: {
                    KeyState.fillBackground(graphics, 0);
                    graphics.setColor(0xFFFFFF);
                    // tipIndex holds the random hint index picked in startLoading; the line length
                    // is the whole Chinese characters that fit in 240 pixels minus one, so a
                    // 12-pixel glyph gives 19.
                    GameUtil.drawTextGrid(graphics, tips[tipIndex], 240, 320, 240 / chineseCharWidth - 1, 40,
                            -1, font);
                    graphics.drawString("载入中...", (240 - font.stringWidth("加载中") - 10) >> 1, 210, 0);
                    graphics.drawRect(40, 270, 160, 7);
                    // Progress runs 0 to 80 and maps onto a 154-pixel bar inside the 160-pixel
                    // outline, so 40 gives 77 pixels; the product is taken before the integer
                    // division, so small values are not rounded to zero.
                    graphics.fillRect(43, 273, loadingProgress * 154 / 80, 2);
                }
                break;
                case 10:
                    drawWorld(graphics);
                    drawStripes(graphics);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 19:
                case 20:
                case 22:
                case 25:
                case 26:
                case 27:
                    drawWorld(graphics);
                    // All of these states draw the map first and then overlay the panel chosen by
                    // screenState.
                    if (screenState == 18) {
                        paintPage(graphics);
                    } else if (screenState == 15) {
                        paintShop(graphics);
                    } else if (screenState == 14) {
                        drawMessageBox(graphics);
                    } else if (screenState == 17) {
                        // State 17 redraws the panel named by returnState underneath and then
                        // draws the popup over it.
                        if (returnState == 18) {
                            paintPage(graphics);
                        } else if (returnState == 15) {
                            paintShop(graphics);
                        } else if (returnState == 25) {
                            drawSocketPanel(graphics);
                        } else if (returnState == 26) {
                            drawUpgradePanel(graphics);
                        } else if (returnState == 27) {
                            drawShop(graphics);
                        }
                        drawPopup(graphics);
                    } else if (screenState == 22) {
                        drawReviveDialog(graphics);
                    } else if (screenState == 19) {
                        // State 19 redraws only the underlying panel with no popup; each break
                        // leaves the outer switch.
                        if (returnState == 18) {
                            paintPage(graphics);
                            break;
                        }
                        if (returnState == 15) {
                            paintShop(graphics);
                            break;
                        }
                        if (returnState == 25) {
                            drawSocketPanel(graphics);
                            break;
                        }
                        if (returnState == 26) {
                            drawUpgradePanel(graphics);
                            break;
                        }
                        break;
                    } else if (screenState == 25) {
                        drawSocketPanel(graphics);
                    } else if (screenState == 26) {
                        drawUpgradePanel(graphics);
                    } else if (screenState == 27) {
                        drawShop(graphics);
                    }
                    break;
                case 21:
                    drawMinimap(graphics);
                    break;
                case 23:
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    if (toBeContinuedImage != null)
                        graphics.drawImage(toBeContinuedImage, 120, 160,
                                Graphics.HCENTER | Graphics.VCENTER);
                    // The continue prompt only appears once fadeCounter reaches 10.
                    if (fadeCounter >= 10)
                        GameUtil.drawCenteredText(graphics, "任意键继续", 240, 280, -1, font);
                    break;
                case 24: {
                    drawLines(graphics);
                    break;
                }
                case 28:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    graphics.drawString("更多劲爆免费游戏", 120, 160 - font.getHeight(),
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("应用请确认进入", 120, 160,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("确定", 0, 318, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.drawString("取消", 240, 318, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        graphics.drawString("可用内存：" + Runtime.getRuntime().freeMemory(), 0, -50, 0);
        GameUtil.resetClip(graphics, 240, 320);
    }


    private void loadMenuAssets() {
        // 4 is the last frame for mode 0, matching the cap used in paint.
        loadStep = 4;
        // Coming back from the music question (state 4) starts the title at its "press any key"
        // step; any other return plays the menu music and jumps straight to step 4.
        if (returnState != 4) {
            if (musicPlayer == null) {
                playMusic(coverMusicPath);
            } else
                playMusic("/cover.mid");
            loadTotal = 4;
        } else {
            loadTotal = 0;
        }
        if (mapEvents == null)
            mapEvents = new int[15][3];
        if (backgroundImage == null)
            backgroundImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("menu.p").toString());
        if (actionSet == null) {
            actionSet = ActionSet.loadFromResource(new StringBuffer(actionPath).append("ui-kaishi.n").toString(),
                    new Image[] { GameUtil.loadImage(new StringBuffer().append(actionPath).append("ui-kaishi-00.p").toString()),
                            GameUtil.loadImage(new StringBuffer().append(actionPath).append("ui-kaishi-01.p").toString()),
                            GameUtil.loadImage(new StringBuffer().append(actionPath).append("cg-1.p").toString()),
                            GameUtil.loadImage(new StringBuffer().append(actionPath).append("cg-2.p").toString()) });
        }
        // volumeBarImage and volumeBarBgImage load together, so only volumeBarImage is checked.
        if (volumeBarImage == null) {
            volumeBarImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("menu_music.p").toString());
            volumeBarBgImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("menu_music_bg.p").toString());
        }
        if (arrowImages == null) {
            arrowImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                arrowImages[i] = GameUtil.loadImage(
                        new StringBuffer().append(picPath).append("arrow_").append(i).append(".p").toString());
            }
        }
        coverCursor = 0;
        // The state changes only after every asset is in place, so paint never sees a half-loaded
        // menu.
        screenState = 5;
    }


    /**
     * Each null check makes this safe to call again; releaseAssets nulls missionImage, so that
     * batch and the menu sprites reload, but slotPageIcon's batch is never released and loads only
     * once.
     */
    private void loadGameAssets() {
        frameCounter = 0;
        coverCursor = 0;
        if (slotPageIcon == null) {
            slotPageIcon = GameUtil.loadImage(new StringBuffer().append(picPath).append("qiehuan.p").toString());
            slotPage2Icon = GameUtil.loadImage(new StringBuffer().append(picPath).append("qiehuan1.p").toString());
            for (int i = 0; i < 3; i++) {
                scrollers[i] = new ScrollingText("", 240, 1, font, font.getHeight() + 2);
            }
            cursorImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("liangkuang1.p").toString());
            largeCursorImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("liangkuang3.p").toString());
            plusImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("jiahao.p").toString());
        }
        if (missionImage == null) {
            missionImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("mission.p").toString());
            bagImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("bao.p").toString());
            shadowImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("yingzi0.p").toString());
            coinImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("qian.p").toString());
            skillImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("jinengkuang.p").toString());
            gemImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("baoshi.p").toString());
            stoneImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("baoshi0.p").toString());
            resourceImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("renwu.p").toString());
            loadMenuSprites();
        }
        if (damageImage == null) {
            damageImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("shanghai.p").toString());
            dodgeImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("shanbi.p").toString());
        }
        if (digitImage == null) {
            digitImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("ui_shuzi2.p").toString());
        }
        if (numberImages == null) {
            numberImages = new Image[3];
            for (int i = 0; i < numberImages.length; i++) {
                numberImages[i] = GameUtil.loadImage(
                        new StringBuffer().append(picPath).append("ui_").append(i + 3).append(".p").toString());
            }
        }
        if (equipIconImage == null) // 装备界面
            equipIconImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("zhuangbei.p").toString());

        if (comboPanelImage == null) // 攻击图标
            comboPanelImage = GameUtil.loadImage(new StringBuffer().append(picPath).append("gongji01.p").toString());

        if (hitActions == null) {
            hitActions = ActionSet.loadFromResource(new StringBuffer().append(actionPath).append("biaoqing.n").toString(),
                    new Image[] { GameUtil.loadImage(new StringBuffer().append(actionPath).append("biaoqing.p").toString()) });
        }
    }


    private void releaseAssets() {
        missionImage = null;
        bagImage = null;
        shadowImage = null;
        coinImage = null;
        skillImage = null;
        gemImage = null;
        stoneImage = null;
        resourceImage = null;
        releaseMenuSprites();
        equipIconImage = null;
        digitImage = null;
        numberImages = null;
        // map and player are dereferenced unguarded, so this must only run after loadGameAssets
        // and a map load have set them.
        tileMap.tileImages = null;
        tileMap = null;
        dodgeImage = null;
        damageImage = null;
        if (effectActions != null) {
            effectActions.images = null;
            effectActions = null;
        }
        if (hitActions != null) {
            hitActions.images = null;
            hitActions = null;
        }
        player.releaseImages();
        // Actors get release before the list is emptied; clearing first would skip them.
        for (int i = 0; i < allSprites.size(); i++) {
            SpriteBase m;
            if ((m = (SpriteBase) allSprites.elementAt(i)) != null) {
                m.release();
            }
        }
        mapScripts.removeAllElements();
        visibleSprites.removeAllElements();
        enemySprites.removeAllElements();
        wanderingSprites.removeAllElements();
        bullets.removeAllElements();
        allSprites.removeAllElements();
        // The cache is cleared last, after every holder of images has dropped its references, so
        // the images can be collected.
        KeyState.imageCache.clear();
    }


    private void loadMenuSprites() {
        if (menuActions == null) {
            menuActions = ActionSet.loadFromResource(new StringBuffer().append(actionPath).append("ui_menu1.n").toString(),
                    new Image[] { KeyState.loadImage(new StringBuffer().append(actionPath).append("ui_menu1.p").toString()),
                            KeyState.loadImage(new StringBuffer().append(actionPath).append("ui_menu1_1.p").toString()),
                            KeyState.loadImage(new StringBuffer().append(actionPath).append("ui_menu1_2.p").toString()),
                            KeyState.loadImage(new StringBuffer().append(actionPath).append("ui_menu1_3.p").toString()),
                            KeyState.loadImage(new StringBuffer().append(actionPath).append("ui_menu1_4.p").toString()) });
        }
    }


    /**
     * The cache is cleared and a collection is requested only when the panel was actually loaded.
     */
    private void releaseMenuSprites() {
        if (menuActions != null) {
            menuActions.images = null;
            menuActions = null;
            KeyState.imageCache.clear();
            System.gc();
        }
    }


    /**
     * Returns to state 12 with every overlay flag cleared and the bag list emptied but kept.
     */
    private void closeGameMenu() {
        screenState = 12;
        pageOpen = false;
        popupOpen = false;
        choosingSlot = false;
        tipScroller = null;
        tipTitle = null;
        if (boxItems != null)
            boxItems.removeAllElements();
    }


    /**
     * volumeLevel 0 means music off and returns before any player is made; otherwise volumeLevel indexes
     * volumeSteps, so it must stay within 0 to 4.
     */
    private void playMusic(String path) {
        if (volumeLevel == 0) {
            return;
        }
        // A new path releases the old player so a fresh one is made below; the same path reuses
        // the player and just calls play again.
        if (!path.equals(coverMusicPath)) {
            coverMusicPath = path;
            if (volumeLevel > 0) {
                if (musicPlayer != null) {
                    musicPlayer.release();
                    musicPlayer = null;
                }
            }
        }
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer(-1);
        }
        musicPlayer.setVolume(volumeSteps[volumeLevel]);
        musicPlayer.play();
    }


    /**
     * The check keeps a second call during loading from starting another loader thread.
     */
    private void startLoading() {
        if (screenState != 9) {
            loadingGameData = false;
            // State is reset before the thread starts, so it always begins from zero progress with
            // a new hint.
            loadingProgress = 0;
            tipIndex = GameUtil.randomBelow(tips.length, true);
            screenState = 9;
            shopMenuShown = false;
            loadingThread = null;
            loadingThread = new GameLoop(this);
            loadingThread.start();
            // serviceRepaints blocks until the loading screen has been painted, so it shows before
            // this method returns.
            repaint();
            serviceRepaints();
        }
    }



    private void loadGameData() {
        try {
            loadingGameData = true;
            returnState = 5;
            toBeContinuedImage = null;
            initTasks();
            String path = "/role.tbd";
            try {
                // Roles are static and parsed only while none are loaded. The loaders below are
                // called on every call.
                if (roles == null) {
                    // The path is absolute, so the class used for the lookup does not matter.
                    InputStream resource = "".getClass().getResourceAsStream(path);
                    DataInputStream stream;
                    int count;
                    // Layout of role.tbd, which must be read in exactly this order. It starts with
                    // an int count. Each role then holds: short code, UTF name, UTF action name
                    // and UTF image list; four shorts for the attributes; four UTF lists of shorts;
                    // two UTF "int,short" pairs; three ints; two more UTF "int,short" pairs.
                    roles = new Bounds2[count = (stream = new DataInputStream(resource)).readInt()];
                    for (int i = 0; i < count; i++) {
                        roles[i] = new Bounds2();
                        roles[i].code = stream.readShort();
                        roles[i].name = stream.readUTF();
                        roles[i].actionName = stream.readUTF();
                        // Entries are separated by ';', and each is "name" or "name,value". A
                        // missing value becomes "0".
                        String[] strings = GameUtil.splitString(stream.readUTF(), ';');
                        roles[i].imageNames = new String[strings.length];
                        roles[i].paletteNames = new String[strings.length];
                        for (int j = 0; j < strings.length; j++) {
                            String[] strings2 = GameUtil.splitString(strings[j], ',');
                            roles[i].imageNames[j] = strings2[0];
                            if (strings2.length > 1) {
                                roles[i].paletteNames[j] = strings2[1];
                            }
                            else {
                                roles[i].paletteNames[j] = "0";
                            }
                        }

                        roles[i].strength = stream.readShort();
                        roles[i].dexterity = stream.readShort();
                        roles[i].wisdom = stream.readShort();
                        roles[i].constitution = stream.readShort();
                        // The four factor lists are comma-separated shorts. Each array takes its
                        // own list's length, and nothing here checks that the lengths match.
                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].strengthFactors = new short[strings.length];
                        for (int j = 0; j < strings.length; j++) {
                            roles[i].strengthFactors[j] = Short.parseShort(strings[j]);
                        }

                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].dexterityFactors = new short[strings.length];
                        for (int j = 0; j < strings.length; j++) {
                            roles[i].dexterityFactors[j] = Short.parseShort(strings[j]);
                        }

                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].wisdomFactors = new short[strings.length];
                        for (int j = 0; j < strings.length; j++) {
                            roles[i].wisdomFactors[j] = Short.parseShort(strings[j]);
                        }

                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].constitutionFactors = new short[strings.length];
                        for (int j = 0; j < strings.length; j++) {
                            roles[i].constitutionFactors[j] = Short.parseShort(strings[j]);
                        }

                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        // Each pair is "int,short". A missing second field throws and ends reading
                        // of this table at that role.
                        roles[i].hp = Integer.parseInt(strings[0]);
                        roles[i].hpGrowth = Short.parseShort(strings[1]);
                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].mp = Integer.parseInt(strings[0]);
                        roles[i].mpGrowth = Short.parseShort(strings[1]);
                        roles[i].evasion = stream.readInt();
                        roles[i].defense = stream.readInt();
                        roles[i].critChance = stream.readInt();
                        // Only one id and one flag are read per role, so both arrays have length
                        // 1.
                        roles[i].attackPowers = new int[1];
                        roles[i].attackPowerGrowths = new short[1];
                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].attackPowers[0] = Integer.parseInt(strings[0]);
                        roles[i].attackPowerGrowths[0] = Short.parseShort(strings[1]);
                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].accuracy = Integer.parseInt(strings[0]);
                        roles[i].accuracyGrowth = Short.parseShort(strings[1]);
                    }
                    stream.close();
                }
            }
            catch (Exception error) {
                error.printStackTrace();
            }
            // These run even when role parsing failed. An exception in any of them skips the
            // remaining steps, including resetSceneState and reading the record names.
            loadSpriteInfos("/sprite.tbd");
            loadEnemyDefs("/enemy.tbd");
            loadEquipDefs("/equip.tbd");
            loadItemDefs("/item.tbd");
            resetSceneState();
            backgroundImage = null;
            actionSet = null;
            loadGameAssets();
            readRecordNames("ZS_recordTitle");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Leaves five empty slots and a task count of zero.
     */
    private final void initTasks() {
        tasks = null;
        taskCount = 0;
        tasks = new ItemData[5];
    }


    public final void run() {
        // The loop ends once bRunning is cleared, as stopGame does. The current frame finishes
        // first, then the midlet exits.
        while (GameMidlet.midletInstance.bRunning) {
            if (volumeLevel > 0 && musicPlayer != null) {
                musicPlayer.play();
            }
            // Suspension skips updating and drawing, but play above is still called every 100 ms
            // while volumeLevel is positive.
            if (smsPending) {
                try {
                    Thread.sleep(100L);
                    continue;
                } catch (InterruptedException error) {
                    error.printStackTrace();
                    continue;
                }
            }
            long startTime = GameUtil.now();
            if (isShown()) {
                try {
                    if (!this.isHidden) {
                        // Mode 3 is turned into 0 before the check below, so a pending script can
                        // start in this same frame.
                        if (this.scriptState == 3) setScriptState((byte) 0);

                        if (this.scriptState == 0 && this.pendingScript != null) {
                            System.out.println("Run Script: " + pendingScript);
                            if (this.scriptInterpreter == null) {
                                this.scriptInterpreter = new ScriptInterpreter(this);
                            }

                            // The name is cleared before loadCode so the same script is not
                            // started again next frame. A name set during loading stays pending
                            // for a later frame.
                            this.currentScript = this.pendingScript;
                            this.pendingScript = null;
                            this.scriptInterpreter.loadCode("/script/" + this.currentScript);
                            // This continue still passes through the finally below. The
                            // script-loading frame is therefore paced like any other, but it skips
                            // updates, key handling and repaint.
                            continue;
                        }

                        // States that finish while scriptState is 2 set resumeRequested. The flag is
                        // consumed here, so each request resumes the interpreter once. This
                        // assumes the interpreter was already created by a script start above.
                        if (this.scriptState == 2 && this.resumeRequested) {
                            this.resumeRequested = false;
                            this.scriptInterpreter.resume();
                        }
                    }
                    // Restarted so the time spent resuming the script does not count against this
                    // frame's 100 ms budget.
                    startTime = GameUtil.now();
                    dispatchKeyInput();
                    if (KeyState.hasKeyEvent()) {
                        if (screenState == 12) {
                            boolean matched;
                            // After an action, keys 0 to 3 count only if they match
                            // hero.direction. Any other key always counts.
                            if (this.walking) {
                                switch (KeyState.keyCode) {
                                    case 0:
                                        matched = this.player.direction == 0;
                                        break;
                                    case 1:
                                        matched = this.player.direction == 1;
                                        break;
                                    case 2:
                                        matched = this.player.direction == 2;
                                        break;
                                    case 3:
                                        matched = this.player.direction == 3;
                                        break;
                                    default:
                                        matched = true;
                                }
                            } else {
                                matched = true;
                            }

                            if (matched) {
                                this.walking = false;
                                if (this.player.actionId == 1) {
                                    this.player.setAction(0);
                                } else if (this.player.actionId == 5) {
                                    this.player.comboQueued = false;
                                }
                            }
                        }
                        // This runs whenever a key event was pending, before the state switch. The
                        // state 12 attack check therefore only sees fireHeld in frames without a
                        // pending key event.
                        this.fireHeld = false;
                        KeyState.clearKeyEvent();
                    }

                    // Checked after key handling, so key events are still consumed while hidden.
                    // Nothing is updated or drawn.
                    if (this.isHidden) {
                        try {
                            Thread.sleep(100L);
                            continue;
                        } catch (InterruptedException error) {
                            error.printStackTrace();
                            continue;
                        }
                    }
                    GameUtil.tick();
                    switch (screenState) {
                        case 0:
                            showLogo();
                            break;
                        case 1:
                        case 2:
                            if (messageText != null) {
                                messageText.updateScroll();
                            }
                            break;
                        case 5:
                            // Phase 0 counts to 48 and holds there. Phases 1, 2 and 3 count to 16,
                            // 26 and 15, then advance on the next frame. Phase 1 from 0 therefore
                            // lasts 17 frames. Phase 3 hands over with frameCounter at 4, so phase
                            // 4 starts already at its cap.
                            switch (this.loadTotal) {
                                case 0:
                                    if (this.frameCounter < 48) {
                                        ++this.frameCounter;
                                    }
                                    break;
                                case 1:
                                    if (this.frameCounter < 16) {
                                        ++this.frameCounter;
                                    } else {
                                        ++this.loadTotal;
                                        this.frameCounter = 0;
                                    }
                                    break;
                                case 2:
                                    if (this.frameCounter < 26) {
                                        ++this.frameCounter;
                                    } else {
                                        ++this.loadTotal;
                                        this.frameCounter = 0;
                                    }
                                    break;
                                case 3:
                                    if (this.frameCounter < 15) {
                                        ++this.frameCounter;
                                    } else {
                                        ++this.loadTotal;
                                        this.frameCounter = 4;
                                    }
                                    break;
                                case 4:
                                    if (this.frameCounter < 4) {
                                        ++this.frameCounter;
                                    }
                            }
                            break;
                        case 9:
                            // Waits until loadingProgress reaches 80 and stageEntered is set. loadingProgress
                            // is then reset, so the next wait starts from 0.
                            if (this.loadingProgress < 80 || !this.stageEntered) {
                                break;
                            }
                            if (!this.isLoading) {
                                screenState = 10;
                            } else if (this.scriptState == 2) {
                                this.resumeRequested = true;
                            }
                            this.loadingProgress = 0;
                            break;
                        case 10:
                            this.updateAndCollectSprites();
                            updateCamera();
                            if (gameStarted) {
                                // In this branch both offsets move back by 20 per frame. From -240
                                // and 240 they reach 0 on the 12th frame, and state 22 follows.
                                if (this.evenStripeX < -20) {
                                    this.evenStripeX += 20;
                                } else {
                                    this.evenStripeX = 0;
                                }

                                if (this.oddStripeX > 20) {
                                    this.oddStripeX -= 20;
                                } else {
                                    this.oddStripeX = 0;
                                    screenState = 22;
                                }
                            } else {
                                // oddStripeX moves out by 60 per frame: 60, 120, 180, then it snaps
                                // to 240 on the 4th frame and state 12 starts. evenStripeX mirrors
                                // this toward -240.
                                if (this.evenStripeX > -180) {
                                    this.evenStripeX -= 60;
                                } else {
                                    this.evenStripeX = -240;
                                }

                                if (this.oddStripeX < 180) {
                                    this.oddStripeX += 60;
                                } else {
                                    this.oddStripeX = 240;
                                    screenState = 12;
                                    if (this.scriptState == 2) {
                                        this.resumeRequested = true;
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (this.bossBarVisible) {
                                // Counts down by 4 per frame while an attack is pending, stopping
                                // at 0.
                                this.dialogLines -= 4;
                                if (this.dialogLines <= 0) {
                                    this.dialogLines = 0;
                                }
                            }

                            if (!this.player.active) {
                                this.player.update();
                                if (this.inBattle && this.scriptState == 0 && !this.fireStartedTalk && this.fireHeld) {
                                    PlayerRole player = this.player;
                                    // A nonzero waitTime blocks attack input. Once 1000 ms have
                                    // passed since it was set, it is cleared, and input is
                                    // accepted again from the next frame.
                                    if (ComboHits.waitTime == 0L) {
                                        if (player.actionState == 0) {
                                            // a short press charges the weapon, a quick repeat releases it
                                            if (GameUtil.now() - player.lastHitTime > 200L) {
                                                player.comboHits[PlayerRole.activeHits].resetCursor();
                                                player.setAction(player.comboHits[PlayerRole.activeHits].getCurrentHit());
                                            } else {
                                                player.comboHits[PlayerRole.activeHits].advance();
                                                player.setAction(player.comboHits[PlayerRole.activeHits].getCurrentHit());
                                            }
                                        } else if (player.actionId <= 10) {
                                            player.comboQueued = true;
                                        }
                                    } else if (GameUtil.now() - ComboHits.waitTime >= 1000L) {
                                        ComboHits.waitTime = 0L;
                                    }
                                }
                            }

                            classifySprites();
                            updateAnimations();
                            updateActors();
                            checkAndRestore();
                            updateSprites();
                            break;
                        case 13:
                            boolean arrived = false;
                            if (this.cameraMode == 0) {
                                // A step of -1 on both axes means jump to the target at once.
                                // Otherwise each axis moves one step per frame and clamps at the
                                // target. For example, x at 100 with target 130 and step 20 goes
                                // to 120, then 130. A step of 0 while off target never arrives.
                                if (this.cameraMoveX == -1 && this.cameraMoveY == -1) {
                                    this.cameraX = this.viewTargetX;
                                    this.cameraY = this.viewTargetY;
                                } else {
                                    if (this.cameraX < this.viewTargetX) {
                                        this.cameraX += this.cameraMoveX;
                                        if (this.cameraX > this.viewTargetX) {
                                            this.cameraX = this.viewTargetX;
                                        }
                                    } else if (this.cameraX > this.viewTargetX) {
                                        this.cameraX -= this.cameraMoveX;
                                        if (this.cameraX < this.viewTargetX) {
                                            this.cameraX = this.viewTargetX;
                                        }
                                    }

                                    if (this.cameraY < this.viewTargetY) {
                                        this.cameraY += this.cameraMoveY;
                                        if (this.cameraY > this.viewTargetY) {
                                            this.cameraY = this.viewTargetY;
                                        }
                                    } else if (this.cameraY > this.viewTargetY) {
                                        this.cameraY -= this.cameraMoveY;
                                        if (this.cameraY < this.viewTargetY) {
                                            this.cameraY = this.viewTargetY;
                                        }
                                    }
                                }

                                if (this.cameraX == this.viewTargetX && this.cameraY == this.viewTargetY) {
                                    arrived = true;
                                }
                            } else if (this.cameraMode == 1) {
                                // Moves a fixed delta per frame for cameraSteps frames. cameraStep
                                // must be reset before this mode starts, and the end position is
                                // not clamped.
                                if (this.cameraStep < this.cameraSteps) {
                                    ++this.cameraStep;
                                    this.cameraX += this.cameraMoveX;
                                    this.cameraY += this.cameraMoveY;
                                } else {
                                    arrived = true;
                                }
                            }

                            this.tileMap.setScroll(this.cameraX, this.cameraY);
                            updateCamera();

                            if (arrived) {
                                // Cleared so keys pressed during the camera move are not acted on
                                // when state 12 resumes.
                                KeyState.resetKeys();
                                screenState = 12;
                                if (this.scriptState == 2) {
                                    this.resumeRequested = true;
                                }
                            }

                            updateSprites();
                            break;
                        case 14:
                            updateCamera();
                            updateSprites();
                            break;
                        case 15:
                        case 27:
                            if (tipScroller != null) {
                                tipScroller.updateScroll();
                            }
                            break;
                        case 17:
                            advanceMessageQueue();
                            break;
                        case 18:
                            updateInfoPanel();
                            break;
                        case 19:
                            updateWait();
                            break;
                        case 20:
                            updateSlides();
                            break;
                        case 22:
                            if (gameStarted && this.cursorX == 0) {
                                if (this.focusWidth < this.focusHeight) {
                                    ++this.focusWidth;
                                } else {
                                    this.cursorX = 1;
                                    this.focusWidth = 0;
                                }
                            }
                            break;
                        case 23:
                            if (this.fadeCounter < 10) {
                                ++this.fadeCounter;
                            }
                            break;
                        case 24:
                            updateLines();
                            break;
                        case 25:
                            if (tipScroller != null) {
                                tipScroller.updateScroll();
                            }
                            break;
                        case 26:
                            if (tipScroller != null) {
                                tipScroller.updateScroll();
                            }
                            break;
                        default:
                            break;
                    }

                    if (this.tileMap != null) {
                        this.tileMap.updateScroll();
                    }
                    updateMessage();
                    updateHudPanel();
                    updateCounters();

                    repaint();
                    // Waits for paint to finish, so drawing counts toward the frame time and never
                    // overlaps the next update.
                    serviceRepaints();
                } catch (Throwable error) {
                    error.printStackTrace();
                } finally {
                    long elapsed;
                    // Pads each frame to 100 ms. A frame that took 30 ms sleeps 70. A frame over
                    // 100 ms gets no sleep, and the next one starts at once.
                    if ((elapsed = GameUtil.now() - startTime) < 100L) {
                        try {
                            Thread.sleep(100L - elapsed);
                        } catch (InterruptedException error) {
                            error.printStackTrace();
                        }
                    }
                }
            } else {
                // Until the display shows the canvas (setCurrent may take effect later), the
                // loop waits a frame and looks again.
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException error) {
                    error.printStackTrace();
                }
            }
        }
        GameMidlet.midletInstance.exit();
    }


    private void advanceMessageQueue() {
            if (this.dialogScroller != null) {
                this.dialogScroller.updateScroll();
            }

            if (this.dialogDelay > 0L) {
                // Time advances a fixed 100 per call, matching the loop's minimum frame period
                // rather than measured time. A delay of 1500 ends after 15 frames, or later in
                // wall time if frames overrun. While dialogDelay is 0, the queue never advances.
                this.dialogElapsed += 100L;
                if (this.dialogElapsed >= this.dialogDelay) {
                    this.dialogScroller = null;
                    this.dialogElapsed = 0L;
                    if (this.dialogQueue.isEmpty()) {
                        this.dialogDelay = 0L;
                        screenState = returnState;
                        if (this.scriptState == 2) {
                            this.resumeRequested = true;
                        }
                    } else {
                        this.dialogScroller = (ScrollingText) this.dialogQueue.firstElement();
                        this.dialogQueue.removeElementAt(0);
                        // The three queues are parallel. Each dialog must be added together with a
                        // Byte kind and an Integer delay, in the same order. Otherwise these casts
                        // throw, or the entries fall out of step.
                        this.dialogType = (Byte) this.dialogTypeQueue.firstElement();
                        this.dialogTypeQueue.removeElementAt(0);
                        this.dialogDelay = ((Integer) this.dialogDelayQueue.firstElement()).intValue();
                        this.dialogDelayQueue.removeElementAt(0);
                    }
                }
            }
    }


    /**
     * Starts the loop at most once. thread is never cleared, so a call after the loop has ended
     * does not restart it.
     */
    public final void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }


    /**
     * This only signals the loop, and the current frame still finishes. The player is released and
     * nulled, so the play call in run skips it.
     */
    private static void stopGame() {
        GameMidlet.midletInstance.bRunning = false;
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }


    /**
     * A fresh timedItems replaces the previous one rather than clearing it.
     */
    private void resetSceneState() {
        for (int i = 0; i < 3; ++i) {
            this.scrollerPositions[0][i] = 0;
            this.scrollerPositions[1][i] = 0;
        }

        this.inBattle = false;
        this.sceneChanged = false;
        this.bossBarVisible = false;
        this.timedItems = new Vector<>();
    }


    private void createPlayer(int playerClass, int level) {
        this.player = null;
        this.player = new PlayerRole(playerClass, level);
        this.player.initialize();
        this.addSprite(this.player);
    }


    private void loadMinimap(String stageName) {
        try {
            // The stage file is compressed. After decompression it holds an int column count, an
            // int row count, then columns times rows ints. A failure leaves minimapHeight, minimapWidth
            // and minimapData as far as reading got.
            byte[] data = Decompressor.decompress(GameUtil.readAllBytes(this.getClass().getResourceAsStream("/stage/" + stageName)));
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(byteStream);
            this.minimapHeight = stream.readInt();
            this.minimapWidth = stream.readInt();
            this.minimapData = new int[this.minimapHeight * this.minimapWidth];
            for (int i = 0; i < this.minimapData.length; i++) {
                this.minimapData[i] = stream.readInt();
                // keep the RGB part and force a fixed alpha
                this.minimapData[i] = this.minimapData[i] & 0xffffff | 0x90000000;
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The first text is shown at once. While a banner is set, a different text is queued in
     * tipList. Text equal to the current banner is dropped, but repeats of already queued texts
     * are not checked.
     */
    final void showText(String text) {
        if (this.tipText == null) {
            this.setText(text);
            return;
        }
        if (!this.tipText.equals(text)) {
            this.tipList.addElement(text);
        }
    }


    private void setText(String text) {
        this.tipState = 1;
        this.tipSlideX = 0;
        this.tipScrollX = 0;
        this.tipText = text;
    }


    public final void setScriptState(byte kind) {
        this.scriptState = kind;
    }


    public final byte getScriptState() {
        return this.scriptState;
    }


    /**
     * Runs for 50 frames. The image is loaded on frame 30, so it is available for the last 20
     * frames before state 4 and is then dropped. If loading fails, the image stays null.
     */
    private void showLogo() {
        if (this.logoTimer < 50) {
            ++this.logoTimer;
            if (this.logoTimer == 30) {
                this.logoImage = null;
                try {
                    this.logoImage = Image.createImage("/logo/cplogo.png");
                } catch (IOException error) {
                    error.printStackTrace();
                }
            }
        } else {
            screenState = 4;
            this.logoImage = null;
            this.logoTimer = 0;
        }
    }


    private void updateCounters() {
        for (int i = 0; i < 3; ++i) {
            // Rises by 10 per frame while below -7, then snaps to 3. For example, -27 goes to -17,
            // then -7, then 3. Once settled, row 1 counts down by one per frame to 0.
            if (this.scrollerPositions[0][i] < -7) {
                this.scrollerPositions[0][i] += 10;
            } else {
                this.scrollerPositions[0][i] = 3;
                if (this.scrollerPositions[1][i] > 0) {
                    --this.scrollerPositions[1][i];
                }
            }
        }
    }


    // slides the HUD panel in, and out again after a while without input
    private void updateHudPanel() {
        // After 20 frames the panel moves toward offset 2 at 2 per frame. If the idle slide below
        // runs in the same frame, the net move is -8.
        if (this.questScroll < 20) {
            ++this.questScroll;
        } else {
            this.focusY += 2;
            if (this.focusY > 2) {
                this.focusY = 2;
            }
        }

        if (this.walking) {
            this.focusX = 0;
            return;
        }
        ++this.focusX;
        // After 10 frames without an action, the offset drops by 10 per frame until it reaches
        // -questIndex - 3.
        if (this.focusX > 10) {
            this.focusX = 10;
            this.focusY -= 10;
            if (this.focusY < -this.questIndex - 3) {
                this.focusY = -this.questIndex - 3;
            }
        }
    }


    /**
     * Tests against a 240 by 320 area placed at the camera position.
     */
    final boolean checkBounds(SpriteBase sprite) {
        return sprite.isInsideView(this.cameraX, this.cameraY, 240, 320);
    }



    private void classifySprites() {
        // All five lists are rebuilt from allSprites on every call.
        this.visibleSprites.removeAllElements();
        this.enemySprites.removeAllElements();
        this.wanderingSprites.removeAllElements();
        this.triggers.removeAllElements();
        this.bullets.removeAllElements();
        for (int i = 0; i < this.allSprites.size(); i++) {
            SpriteBase sprite = (SpriteBase) this.allSprites.elementAt(i);
            if (sprite != null) {
                // Removable sprites whose sortId is -1 stay in allSprites.
                if (sprite.removable && sprite.sortId != -1) {
                    this.allSprites.removeElementAt(i);
                    // the next element has moved into this index
                    i--;
                    continue;
                }
                // Kind 0 sprites are not updated here.
                if (sprite.kind != 0) {
                    sprite.update();
                }
                // Kind 10 sprites are kept even when off screen, so their hp still feeds the
                // banner values below every pass.
                if (sprite.isInsideView(this.cameraX, this.cameraY, 240, 320) || sprite.kind == 10) {
                    this.visibleSprites.addElement(sprite);
                    // Sprites with a positive clipWidth go only to wanderingSprites and skip the kind
                    // sorting below.
                    if (sprite.clipWidth > 0) {
                        this.wanderingSprites.addElement(sprite);
                        continue;
                    }
                    switch (sprite.kind) {
                    case 9:
                        this.enemySprites.addElement(sprite);
                        continue;
                    case 10:
                        this.bossHp = ((EnemySprite) sprite).hp;
                        if (this.bossHp > 0) {
                            this.bossMaxHp = ((EnemySprite) sprite).maxHp;
                            this.bossName = ((EnemySprite) sprite).info.name;
                            if (!sprite.active) {
                                this.bossBarVisible = true;
                            }
                            this.dialogLines = 56;
                        }
                        this.enemySprites.addElement(sprite);
                        continue;
                    case 11:
                        this.bullets.addElement(sprite);
                        continue;
                    case 12:
                        this.triggers.addElement(sprite);
                        continue;
                    default:
                        continue;
                    }
                } else {
                    // Off-screen handling depends on kind. Kind 11 sprites are marked removable
                    // and dropped on a later pass. Kind 12 sprites are deactivated. Kind 9 and 10
                    // sprites keep their state as described below.
                    switch (sprite.kind) {
                    case 9:
                        if (sprite.active) {
                            IntValue v = ScriptInterpreter.getGlobal(GameCanvas.globalKeys[0]);
                            // Active kind 9 sprites that leave the screen get their hp reset
                            // unless the global event value is 2031.
                            if (v.value != 2031) {
                                ((EnemySprite) sprite).revive();
                                continue;
                            }
                            continue;
                        }
                        continue;
                    case 10:
                        this.bossBarVisible = false;
                        // An off-screen kind 10 sprite that is already near its target keeps
                        // updating and stays in enemySprites, so it can still reach the player.
                        if (((EnemySprite) sprite).nearTarget) {
                            sprite.update();
                            this.enemySprites.addElement(sprite);
                            continue;
                        }
                        continue;
                    case 11:
                        sprite.removable = true;
                        continue;
                    case 12:
                        ((ActorSprite) sprite).active = false;
                        continue;
                    default:
                        continue;
                    }
                }
            }
        }
    }


    void updateAndCollectSprites() {
        // Only visibleSprites and wanderingSprites are rebuilt. triggers keeps earlier entries and gets
        // new kind 12 sprites added.
        this.visibleSprites.removeAllElements();
        this.wanderingSprites.removeAllElements();
        for (int i = 0; i < this.allSprites.size(); i++) {
            SpriteBase sprite = (SpriteBase) this.allSprites.elementAt(i);
            if (sprite != null) {
                if (sprite.removable) {
                    this.allSprites.removeElementAt(i);
                    // the next element has moved into this index
                    i--;
                    continue;
                }
                sprite.update();
                // Active sprites are updated but never collected.
                if (sprite.active) {
                    continue;
                }
                if (sprite.isInsideView(this.cameraX, this.cameraY, 240, 320)) {
                    this.visibleSprites.addElement(sprite);
                    if (sprite.clipWidth > 0) {
                        this.wanderingSprites.addElement(sprite);
                        continue;
                    }
                    if (sprite.kind == 12) {
                        this.triggers.addElement(sprite);
                    }
                }
            }
        }
    }


    final void onEnemyKilled(EnemySprite enemy) {
        // Only kind 10 enemies clear the pending attack flag.
        if (enemy.kind == 10) {
            this.bossBarVisible = false;
        }
        this.addRewards(enemy);
        this.player.addExp(enemy.rollAttack());
        if (enemy.label != null) {
            // A labelled enemy unlocks the controls and shows its text. Otherwise it switches to
            // action 4.
            this.player.locked = false;
            this.isKeyLocked = false;
            this.runScript(enemy.label, false);
        } else {
            enemy.setAction(4);
        }
    }


    private void updateInfoPanel() {
        if (this.pageOpen && this.tipScroller != null) {
            this.tipScroller.updateScroll();
        }
    }


    private void updateSprites() {
        int i = this.wanderingSprites.size();
        for (int j = 0; j < i; j++) {
            ActorSprite actor = (ActorSprite) this.wanderingSprites.elementAt(j);
            // The focus sprite is left alone.
            if (this.targetSprite == null || this.targetSprite != actor) {
                if (this.canMoveStep(actor)) {
                    actor.move();
                } else {
                    // A blocked actor picks action 1 with 80% odds, otherwise action 0, then faces
                    // a random direction.
                    if (GameUtil.randomInRange(0, 100) < 80) {
                        actor.setAction(1);
                    } else {
                        actor.setAction(0);
                    }
                    actor.setDirection(GameUtil.randomBelow(4, true));
                }
            }
        }
        for (int k = 0; k < this.triggers.size(); k++) {
            ActorSprite actor = (ActorSprite) this.triggers.elementAt(k);
            if (actor.direction == 1) {
                int x2 = actor.x + actor.pose.bounds.left;
                int y2 = actor.y + actor.pose.bounds.top;
                int w2 = actor.pose.bounds.width;
                int h2 = actor.pose.bounds.height;
                // The player's bounds are grown by 10 pixels on each side. A kind 12 actor facing
                // 1 that comes this close turns to 2 and restarts its timer.
                if (GameUtil.rectsOverlap(this.player.x + this.player.pose.bounds.left - 10, this.player.y + this.player.pose.bounds.top - 10,
                        this.player.pose.bounds.width + 20, this.player.pose.bounds.height + 20, x2, y2, w2, h2)) {
                    actor.setDirection(2);
                    actor.frameIndex = 0;
                }
            }
        }
    }


    private void checkTileEvent() {
        if (this.scriptState == 0) {
            // Uses the tile under the player's centre.
            int x = (this.player.x + (this.player.width >> 1)) / this.tileMap.tileWidth;
            int y = (this.player.y + (this.player.height >> 1)) / this.tileMap.tileHeight;
            // questIndex and questScroll hold the last tile the player stood on. Text is shown once
            // on entering a tile, not every frame, and the first matching trigger wins.
            if (x != this.questIndex || y != this.questScroll) {
                this.questIndex = x;
                this.questScroll = y;
                // look up the text registered for the tile the player entered
                String s = null;
                for (int i = 0; i < this.mapScripts.size(); i++) {
                    LabeledRange trigger = (LabeledRange) this.mapScripts.elementAt(i);
                    if (trigger.tileX == x && trigger.tileY == y) {
                        s = trigger.script;
                        break;
                    }
                }
                if (s != null) {
                    this.runScript(s, false);
                }
            }
        }
    }


    private void updateActors() {
        // The sideways slide is tried only while the player walks in state 1 with an action taken,
        // and both the normal move and the clip move are blocked.
        if (this.walking && this.player.actionId == 1 && !this.moveObject(this.player, 12, 6) && !this.canMove(this.player, this.player.speedX, this.player.speedY)) {
            int tx = (this.player.x + this.player.width / 2) / this.tileMap.tileWidth;
            int ty = (this.player.y + this.player.height / 2) / this.tileMap.tileHeight;
            int firstSide = 0;
            int secondSide = 0;
            int k;
            for (k = 0; k < GameCanvas.directionOffsets[this.player.direction][0].length; k++) {
                int cx = tx + GameCanvas.directionOffsets[this.player.direction][0][k][0];
                int cy = ty + GameCanvas.directionOffsets[this.player.direction][0][k][1];
                if (cx >= 0 && cy >= 0 && cx < this.tileMap.columns && cy < this.tileMap.rows && this.tileMap.isPassable(cx, cy)) {
                    firstSide += GameCanvas.directionMasks[k];
                }
            }
            for (k = 0; k < GameCanvas.directionOffsets[this.player.direction][1].length; k++) {
                int cx = tx + GameCanvas.directionOffsets[this.player.direction][1][k][0];
                int cy = ty + GameCanvas.directionOffsets[this.player.direction][1][k][1];
                if (cx >= 0 && cy >= 0 && cx < this.tileMap.columns && cy < this.tileMap.rows && this.tileMap.isPassable(cx, cy)) {
                    secondSide += GameCanvas.directionMasks[k];
                }
            }
            // when blocked, slide sideways towards the side with more free tiles
            k = firstSide < 11 && secondSide < 11 ? 0 : (firstSide >= secondSide ? -1 : 1);
            switch (this.player.direction) {
            case 0:
            case 1:
                if (this.canMoveTo(this.player, k * 6, 0)) {
                    this.player.moveBy(k * 6, 0);
                }
                break;
            case 2:
            case 3:
                if (this.canMoveTo(this.player, 0, k * 6)) {
                    this.player.moveBy(0, k * 6);
                }
                break;
            }
        }
        this.updateCamera();
        if (this.scriptState == 0 && this.player != null) {
            // 280 is 40 pixels above the bottom of the 320-pixel screen. The flag is set when the
            // player's feet, y plus actionSet.spacing, pass that line.
            if (this.player.y + this.player.actionSet.height - this.cameraY > 280) {
                this.quickBarHidden = true;
            } else {
                this.quickBarHidden = false;
            }
        }
        int j = this.enemySprites.size();
        for (int k2 = 0; k2 < j; k2++) {
            EnemySprite enemy = (EnemySprite) this.enemySprites.elementAt(k2);
            // While the player is active, no enemy acts. Dead enemies are always skipped.
            if (enemy.isDead() || this.player.active) {
                continue;
            }
            // An enemy that is not yet near only checks the player's centre this frame and does
            // nothing else.
            if (!enemy.nearTarget) {
                enemy.checkNear(this.player.x + (this.player.width >> 1), this.player.y + (this.player.height >> 1));
                continue;
            }
            // Action types 5 to 10 use applyHitEffect, 11 to 17 use applyHitAt with 5, and other types
            // do not hit.
            if (this.player.actionId >= 5) {
                if (this.player.actionId <= 10) {
                    if (this.player.collidesWith(enemy)) {
                        this.player.applyHitEffect(enemy);
                    }
                } else if (this.player.actionId < 18 && this.player.collidesWith(enemy)) {
                    this.player.applyHitAt(enemy, 5);
                }
            }
            enemy.tryHit(this.player);
            this.player.faceTarget(enemy);
            enemy.reactToPlayer(this.player);
            enemy.moveOrAttack();
        }
        int m = this.bullets.size();
        for (int i3 = 0; i3 < m; i3++) {
            AnimSprite anim = (AnimSprite) this.bullets.elementAt(i3);
            boolean hit = false;
            // Projectiles owned by a kind 0 sprite hit only the first overlapping enemy. All other
            // projectiles can hit only the player.
            if (anim.owner.kind == 0) {
                for (int j3 = 0; j3 < this.enemySprites.size(); j3++) {
                    EnemySprite target = (EnemySprite) this.enemySprites.elementAt(j3);
                    if (anim.overlaps(target)) {
                        anim.attack(target);
                        if (!anim.piercing) {
                            anim.removable = true;
                        }
                        hit = true;
                        break;
                    }
                }
            } else if (anim.overlaps(this.player)) {
                anim.attack(this.player);
                if (!anim.piercing) {
                    anim.removable = true;
                }
                hit = true;
            }
            if (!hit) {
                // A looping anim that cannot move is removed. A non-looping anim just advances its
                // frames.
                if (anim.looping) {
                    if (!this.moveObject(anim, 12, 6)) {
                        anim.removable = true;
                    }
                } else {
                    anim.updateAi();
                }
            }
        }
    }


    private void applyItem(ItemStack item) {
        byte t = item.template.useKind;
        switch (t) {
        case 0:
            // Returns without effect when the stat it restores is already full. Use kind 2 returns
            // only when both hp and mp are full, and other use kinds always go on.
            if (this.player.hp >= this.player.maxHp) {
                return;
            }
            break;
        case 1:
            if (this.player.curMp >= this.player.maxMp) {
                return;
            }
            break;
        case 2:
            if (this.player.hp >= this.player.maxHp && this.player.curMp >= this.player.maxMp) {
                return;
            }
            break;
        }
        // The item is queued with secondsLeft 0. checkAndRestore counts down only entries whose
        // secondsLeft is above zero.
        item.secondsLeft = 0;
        item.lastTickTime = System.currentTimeMillis();
        int i;
        // Only the first of the 8 shortcut slots holding this code as an item, not a skill, is
        // released.
        for (i = 0; i < 8; i++) {
            if (this.player.slotIds[i] == item.template.id && !this.player.slotFlags[i]) {
                byte u = item.template.iconIndex;
                PlayerRole.buildTile(this.player.itemImage, this.player.slotImages, i, u);
                this.player.clearSlot(i);
                break;
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.player.roleInfo.name);
        switch (t) {
        case 0:
            buffer.append(new StringBuffer().append("吃下了").append(item.template.name).append(",").toString());
            i = item.template.hpRestore;
            this.player.hp += i;
            if (this.player.hp > this.player.maxHp) {
                // Report only what was really restored. For example, hp 90 of 100 with a 30-point
                // item gives 120, so i = 100 - (120 - 30) = 10 and hp is capped at 100.
                i = this.player.maxHp - (this.player.hp - i);
                this.player.hp = this.player.maxHp;
            }
            if (i > 0) {
                buffer.append(GameCanvas.attributeNames[0]);
                buffer.append(new StringBuffer().append("恢复了").append(i).toString());
            }
            break;
        case 1:
            buffer.append(new StringBuffer().append("喝下了").append(item.template.name).append(",").toString());
            i = item.template.mpRestore;
            this.player.curMp += i;
            if (this.player.curMp > this.player.maxMp) {
                i = this.player.maxMp - (this.player.curMp - i);
                this.player.curMp = this.player.maxMp;
            }
            if (i > 0) {
                buffer.append(GameCanvas.attributeNames[1]);
                buffer.append(new StringBuffer().append("恢复了").append(i).toString());
            }
            break;
        case 2:
            buffer.append(new StringBuffer().append("使用了").append(item.template.name).append(",").toString());
            i = item.template.hpRestore;
            this.player.hp += i;
            if (this.player.hp > this.player.maxHp) {
                i = this.player.maxHp - (this.player.hp - i);
                this.player.hp = this.player.maxHp;
            }
            int jj = item.template.mpRestore;
            this.player.curMp += jj;
            if (this.player.curMp > this.player.maxMp) {
                jj = this.player.maxMp - (this.player.curMp - jj);
                this.player.curMp = this.player.maxMp;
            }
            if (i > 0) {
                buffer.append(GameCanvas.attributeNames[0]);
                buffer.append(new StringBuffer().append("恢复了").append(i).toString());
            }
            if (jj > 0) {
                buffer.append(GameCanvas.attributeNames[1]);
                buffer.append(new StringBuffer().append("恢复了").append(jj).toString());
            }
            break;
        }
        this.showText(buffer.toString());
        this.timedItems.addElement(item);
    }


    private void useSkillSlot(int slot) {
        if (this.player.slotIds[slot] < 0) {
            // -1 marks an empty slot and gets a message. Other negative ids are ignored silently.
            if (this.player.slotIds[slot] == -1) {
                this.showMessage(new StringBuffer().append("<c=").append(GameCanvas.colorCodes[0]).append(",-1>").append("没有进行对应的快捷设置").toString());
            }
            return;
        }
        if (this.player.isCoolingDown(slot)) {
            return;
        }
        // slotFlags marks a skill slot. Any other slot holds an item and is consumed instead.
        if (this.player.slotFlags[slot]) {
            // State 77 blocks casting. The new action is the skill's action plus 12.
            if (this.player.actionId != 77) {
                int skill = this.player.slotIds[slot];
                if (this.player.actionState == 0 && (this.player.freeCast || this.player.castSkill(skill))) {
                    this.player.skillIndex = skill;
                    this.player.clearSlot(slot);
                    this.player.setAction(PlayerRole.keyToSlot(skill) + 12);
                }
            }
            return;
        }
        this.consumeItem(slot);
    }


    private void consumeItem(int slot) {
        // Only the first stack with the slot's code is used. Every item slot showing that code
        // then loses one, and a slot that reaches zero is cleared.
        for (int i = 0; i < this.player.bag.items.size(); i++) {
            Object o = this.player.bag.items.elementAt(i);
            if (o instanceof ItemStack) {
                ItemStack item = (ItemStack) o;
                if (item.template.id != this.player.slotIds[slot]) {
                    continue;
                }
                this.applyItem(item);
                this.player.bag.reduceEntry(item, 1);
                int s = this.player.slotIds[slot];
                for (int j = 0; j < 8; j++) {
                    if (!this.player.slotFlags[j] && this.player.slotIds[j] == s) {
                        this.player.slotCounts[j]--;
                        if (this.player.slotCounts[j] == 0) {
                            this.clearSlot(j);
                        }
                    }
                }
                break;
            }
        }
    }


    private void clearSlot(int slot) {
        // -1 is the empty marker that useSkillSlot tests for.
        this.player.slotIds[slot] = -1;
        this.player.slotCounts[slot] = 0;
    }


    private void addItemCount(ItemStack item) {
        for (int i = 0, s = this.player.bag.items.size(); i < s; i++) {
            Object o = this.player.bag.items.elementAt(i);
            if ((o instanceof ItemStack) && ((ItemStack) o).template.id == item.template.id) {
                // shortcut slots are laid out in rows of four
                this.player.slotCounts[(this.slotPage << 2) + this.slotCursor] += ((ItemStack) o).count;
            }
        }
    }


    private void adjustSlotCount(ItemName name, int amount, boolean add) {
        for (int i = 0; i < 8; i++) {
            if (!this.player.slotFlags[i] && this.player.slotIds[i] == name.id) {
                if (add) {
                    this.player.slotCounts[i] += amount;
                } else {
                    this.player.slotCounts[i] -= amount;
                    // Counts never go below zero, and a slot that reaches zero is emptied.
                    if (this.player.slotCounts[i] <= 0) {
                        this.player.slotCounts[i] = 0;
                        this.clearSlot(i);
                    }
                }
            }
        }
    }


    private void checkAndRestore() {
        // A dead player's queued items do not count down.
        if (this.player.isDead()) {
            return;
        }
        if (this.timedItems.size() > 0) {
            for (int i = 0; i < this.timedItems.size(); i++) {
                ItemStack item = (ItemStack) this.timedItems.elementAt(i);
                if (item.secondsLeft <= 0) {
                    continue;
                }
                long t = System.currentTimeMillis();
                // Each queued item loses at most one of secondsLeft per second.
                if (t - item.lastTickTime < 1000L) {
                    continue;
                }
                item.lastTickTime = System.currentTimeMillis();
                item.secondsLeft--;
                if (item.secondsLeft <= 0) {
                    EnemySprite target = null;
                    if (target.kind == 0) {
                        if (item.template.useKind == 0) {
                            this.player.bonusStats[2] = 0;
                        } else {
                            this.player.bonusStats[3] = 0;
                        }
                    }
                    this.timedItems.removeElement(item);
                    if (this.timedItems.size() <= 0) {
                        break;
                    }
                }
            }
        }
    }


    private void updateCamera() {
        // A locked camera, or one with no map, keeps its last scroll.
        if (this.tileMap == null || this.cameraLocked) return;
        // 120 and 160 are half of the 240x320 screen, so the player is centred until the camera
        // meets a map edge.
        this.cameraX = this.player.x - 120;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > this.tileMap.pixelWidth - 240) {
            this.cameraX = this.tileMap.pixelWidth - 240;
        }
        this.cameraY = this.player.y - 160;
        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY > this.tileMap.pixelHeight - 320) {
            this.cameraY = this.tileMap.pixelHeight - 320;
        }
        this.tileMap.setScroll(this.cameraX, this.cameraY);
    }


    private boolean canMove(SpriteBase sprite, int dx, int dy) {
        // A zero displacement counts as blocked, so a sprite with no clip offset never passes this
        // test.
        if (dx == 0 && dy == 0) {
            return false;
        }
        int left = sprite.x + dx;
        int top = sprite.y + dy;
        int right = left + sprite.width;
        int bottom = top + sprite.height;
        // The 18 pixels above the top must also stay inside the map. The strict comparisons keep
        // the sprite off the outermost pixels.
        int headTop = top - 18;
        if (left <= 0 || headTop <= 0 || right >= this.tileMap.pixelWidth || bottom >= this.tileMap.pixelHeight) {
            return false;
        }
        // Invisible sprites are checked only against the map edges, not against tiles.
        if (sprite.visible) {
            int firstCol = left / this.tileMap.tileWidth;
            int firstRow = top / this.tileMap.tileHeight;
            // right and bottom are one past the sprite, so an edge that lands exactly on a tile
            // boundary also tests the next tile.
            int lastCol = right / this.tileMap.tileWidth;
            int lastRow = bottom / this.tileMap.tileHeight;
            for (int i = firstCol; i <= lastCol; i++) {
                for (int j = firstRow; j <= lastRow; j++) {
                    if (!this.tileMap.isPassable(i, j)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    final boolean canMoveStep(SpriteBase sprite) {
        return this.canMoveTo(sprite, sprite.speedX, sprite.speedY);
    }



    /**
     * Collision against other sprites runs only after canMove passes. Each other sprite is skipped
     * if it is the mover or has active set. Which types block, and by which rectangle, depends on
     * the mover's type. The mover's box is nextX, nextY, width wide and height high.
     */
    private boolean canMoveTo(SpriteBase sprite, int dx, int dy) {
        if (!canMove(sprite, dx, dy)) {
            return false;
        }
        int nextX = sprite.x + dx;
        int nextY = sprite.y + dy;
        for (int idx = 0; idx < this.visibleSprites.size(); idx++) {
            SpriteBase other;
            if ((other = (SpriteBase) this.visibleSprites.elementAt(idx)) != sprite && !other.active) {
                if (sprite.kind == 0) {
                    switch (other.kind) {
                        case 1:
                            // Type 1 blocks by each of its hit boxes, not its frame rectangle. An
                            // empty hitBoxes array never blocks.
                            for (int box = 0; box < other.pose.hitBoxes.length; box++) {
                                if (GameUtil.rectsOverlap(nextX, nextY, sprite.width, sprite.height,
                                        other.x + other.pose.hitBoxes[box].left,
                                        other.y + other.pose.hitBoxes[box].top,
                                        other.pose.hitBoxes[box].width,
                                        other.pose.hitBoxes[box].height)) {
                                    return false;
                                }
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 11:
                        case 12:
                            break;
                        case 9:
                        case 10:
                            {
                                EnemySprite enemy;
                                // A type 9 or 10 sprite blocks type 0 only while isHostile is set
                                // and its customAction is not 4. Otherwise type 0 walks through it.
                                if ((enemy = (EnemySprite) other).isHostile && enemy.customAction != 4
                                        && GameUtil.rectsOverlap(nextX, nextY, sprite.width, sprite.height,
                                        other.x, other.y, other.width, other.height)) {
                                    return false;
                                }
                                break;
                            }
                        default:
                            if (GameUtil.rectsOverlap(nextX, nextY, sprite.width, sprite.height,
                                    other.x, other.y, other.width, other.height)) {
                                return false;
                            }
                            break;
                    }
                } else if (sprite.kind == 9 || sprite.kind == 10) {
                    switch (other.kind) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 9:
                        case 10:
                        case 12:
                            break;
                        default:
                            if (!GameUtil.rectsOverlap(nextX, nextY, sprite.width, sprite.height,
                                    other.x, other.y, other.width, other.height)) {
                                break;
                            }
                            return false;
                        case 1:
                            for (int box = 0; box < other.pose.hitBoxes.length; box++) {
                                if (GameUtil.rectsOverlap(nextX, nextY, sprite.width, sprite.height,
                                        other.x + other.pose.hitBoxes[box].left,
                                        other.y + other.pose.hitBoxes[box].top,
                                        other.pose.hitBoxes[box].width,
                                        other.pose.hitBoxes[box].height)) {
                                    return false;
                                }
                            }
                            break;
                        case 0:
                            // A type 9 or 10 mover with sortId 203 and customAction 6 ignores type 0
                            // sprites. Any other such mover is blocked by them.
                            if (sprite.sortId != 203 || sprite.customAction != 6) {
                                if (!GameUtil.rectsOverlap(nextX, nextY, sprite.width, sprite.height,
                                        other.x, other.y, other.width, other.height)) {
                                    break;
                                }
                                return false;
                            } else {
                                break;
                            }
                    }
                } else if (sprite.kind == 11) {
                    switch (other.kind) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            break;
                        default:
                            // Against default types, a type 11 mover tests its first attack box,
                            // offset from the next position. Against type 1 it tests its plain
                            // frame rectangle. attackBoxes must hold at least one entry.
                            if (!GameUtil.rectsOverlap(nextX + sprite.pose.attackBoxes[0].left,
                                    nextY + sprite.pose.attackBoxes[0].top,
                                    sprite.pose.attackBoxes[0].width,
                                    sprite.pose.attackBoxes[0].height,
                                    other.x, other.y, other.width, other.height)) {
                                break;
                            }
                            return false;
                        case 1:
                            for (int box = 0; box < other.pose.hitBoxes.length; box++) {
                                if (GameUtil.rectsOverlap(nextX, nextY, sprite.width, sprite.height,
                                        other.x + other.pose.hitBoxes[box].left,
                                        other.y + other.pose.hitBoxes[box].top,
                                        other.pose.hitBoxes[box].width,
                                        other.pose.hitBoxes[box].height)) {
                                    return false;
                                }
                            }
                            break;
                    }
                } else if (sprite.clipWidth > 0) {
                    switch (other.kind) {
                        case 9:
                        case 10:
                            break;
                        default:
                            if (!GameUtil.rectsOverlap(nextX, nextY, sprite.width, sprite.height,
                                    other.x, other.y, other.width, other.height)) {
                                break;
                            }
                            return false;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 12:
                            {
                                int length = other.pose.hitBoxes.length;
                                for (int box = 0; box < length; box++) {
                                    if (GameUtil.rectsOverlap(nextX, nextY, sprite.width, sprite.height,
                                            other.x + other.pose.hitBoxes[box].left,
                                            other.y + other.pose.hitBoxes[box].top,
                                            other.pose.hitBoxes[box].width,
                                            other.pose.hitBoxes[box].height)) {
                                        return false;
                                    }
                                }
                                break;
                            }
                    }
                }
            }
        }
        return true;
    }


    // Large moves are split into fixed steps so each one is collision-checked.
    final boolean moveObject(SpriteBase sprite, int maxStepX, int maxStepY) {
        int moveX = sprite.speedX;
        int moveY = sprite.speedY;
        // The move comes from sprite.speedX and speedY, and direction selects the direction. Anything
        // beyond 12 in x or 6 in y is walked in steps. For example, direction 3 with speedX 30 gives
        // two steps of 12 and a rest of 6. Java's % keeps the dividend's sign, so with direction 2
        // and speedX -30 the rest is -6 and still points left.
        if (Math.abs(moveX) > 12 || Math.abs(moveY) > 6) {
            int stepX = 0;
            int stepY = 0;
            int restX = 0;
            int restY = 0;
            int steps = 0;
            switch (sprite.direction) {
                case 0:
                    stepX = 0;
                    stepY = -6;
                    steps = moveY / -6;
                    restX = 0;
                    restY = moveY % 6;
                    break;
                case 1:
                    stepX = 0;
                    stepY = 6;
                    steps = moveY / 6;
                    restX = 0;
                    restY = moveY % 6;
                    break;
                case 2:
                    stepX = -12;
                    stepY = 0;
                    steps = moveX / -12;
                    restX = moveX % 12;
                    restY = 0;
                    break;
                case 3:
                    stepX = 12;
                    stepY = 0;
                    steps = moveX / 12;
                    restX = moveX % 12;
                    restY = 0;
                    break;
                // The up and down diagonals 11, 12, 21 and 22 take their step count from y. For
                // example, direction 12 with speedX 9 and speedY -18 gives three steps of (3, -6) and
                // no rest. The 31 to 42 diagonals count from x instead.
                case 11:
                    stepX = -3;
                    stepY = -6;
                    steps = moveY / -6;
                    restX = moveX % 3;
                    restY = moveY % 6;
                    break;
                case 12:
                    stepX = 3;
                    stepY = -6;
                    steps = moveY / -6;
                    restX = moveX % 3;
                    restY = moveY % 6;
                    break;
                case 21:
                    stepX = -3;
                    stepY = 6;
                    steps = moveY / 6;
                    restX = moveX % 3;
                    restY = moveY % 6;
                    break;
                case 22:
                    stepX = 3;
                    stepY = 6;
                    steps = moveY / 6;
                    restX = moveX % 3;
                    restY = moveY % 6;
                    break;
                case 31:
                    stepX = -12;
                    stepY = -6;
                    steps = moveX / -12;
                    restX = moveX % 12;
                    restY = moveY % 6;
                    break;
                case 32:
                    stepX = -12;
                    stepY = 6;
                    steps = moveX / -12;
                    restX = moveX % 12;
                    restY = moveY % 6;
                    break;
                case 41:
                    stepX = 12;
                    stepY = -6;
                    steps = moveX / 12;
                    restX = moveX % 12;
                    restY = moveY % 6;
                    break;
                case 42:
                    stepX = 12;
                    stepY = 6;
                    steps = moveX / 12;
                    restX = moveX % 12;
                    restY = moveY % 6;
                    break;
            }
            for (int s = 0; s < steps; s++) {
                if (!canMoveTo(sprite, stepX, stepY)) {
                    // Steps already taken stay applied, so a blocked large move leaves the sprite
                    // at its last free position and returns false.
                    return false;
                }
                sprite.moveBy(stepX, stepY);
                if (sprite.kind == 0) {
                    // Tile events are checked after every step for type 0, so a cell crossed
                    // mid-move still triggers.
                    checkTileEvent();
                }
            }
            if (restY == 0 && restX == 0) {
                return true;
            } else if (!canMoveTo(sprite, restX, restY)) {
                return false;
            } else {
                sprite.moveBy(restX, restY);
                if (sprite.kind == 0) {
                    checkTileEvent();
                }
                return true;
            }
        } else if (canMoveStep(sprite)) {
            sprite.moveBy(moveX, moveY);
            if (sprite.kind == 0) {
                checkTileEvent();
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Banner state machine driven by tipState. State 0 takes the oldest queued event text,
     * first in first out. State 1 slides tipSlideX in. State 2 scrolls the text, then returns to 0.
     */
    private void updateMessage() {
        switch (this.tipState) {
            case 0:
                if (this.tipList.size() > 0) {
                    setText((String) this.tipList.elementAt(0));
                    this.tipList.removeElementAt(0);
                    return;
                } else {
                    return;
                }
            case 1:
                // tipSlideX grows by 10 per tick. The first tick that finds it at 53 or more snaps
                // it to 63 and starts scrolling.
                if (this.tipSlideX < 53) {
                    this.tipSlideX += 10;
                    return;
                } else {
                    this.tipSlideX = 63;
                    this.tipState = 2;
                    return;
                }
            case 2:
                this.tipScrollX += 6;
                // Scrolling stops at the text width plus 118. For example, a 100-pixel text ends
                // at offset 218. The text is then dropped so the next event can show.
                if (this.tipScrollX > this.font.stringWidth(this.tipText) + 126 - 8) {
                    this.tipScrollX = this.font.stringWidth(this.tipText) + 126 - 8;
                    this.tipState = 0;
                    this.tipText = null;
                }
                break;
            default:
                break;
        }
    }


    private void updateWait() {
        // The counter rises by 100 per tick. Starting from 0 with effectDuration 1000, the screen ends
        // on the eleventh tick at 1100, because equality is not enough.
        this.effectTimer += 100;
        updateAndCollectSprites();
        if (this.effectTimer > this.effectDuration) {
            screenState = returnState;
            if (this.scriptState == 2) {
                this.resumeRequested = true;
            }
            // Held keys are cleared on leaving, so the returned-to state starts with no pending
            // input.
            KeyState.clearKeys();
        }
        if (this.pageOpen && this.tipScroller != null) {
            this.tipScroller.updateScroll();
        }
    }


    /**
     * Plays queued action animations for sprites with customAnimation set. frameIndex walks the current
     * frame's index list, one entry per tick.
     */
    private void updateAnimations() {
        if (this.sprites != null) {
            int allDone = 1;
            int length = this.sprites.length;
            for (int idx = 0; idx < length; idx++) {
                if (this.sprites[idx] != null && this.sprites[idx].customAnimation) {
                    this.sprites[idx].animation = this.sprites[idx].actionSet.animations[this.sprites[idx].animIndex];
                    if (this.sprites[idx].frameIndex < this.sprites[idx].animation.frameCount - 1) {
                        this.sprites[idx].pose = this.sprites[idx].actionSet.poses[this.sprites[idx].animation.poseIndices[this.sprites[idx].frameIndex]];
                        // Type 9 and 10 sprites with customAction 5 or more cast their skill on every
                        // frame they advance, not once.
                        if (((this.sprites[idx].kind == 10) || (this.sprites[idx].kind == 9)) && this.sprites[idx].customAction >= 5) {
                            ((EnemySprite) this.sprites[idx]).castSkill();
                        }
                        this.sprites[idx].frameIndex++;
                        allDone = 0;
                    } else {
                        // A sprite whose list is exhausted stops. Only non-looping sprites then
                        // get update().
                        this.sprites[idx].customAnimation = false;
                        if (!this.sprites[idx].holdLastFrame) {
                            this.sprites[idx].update();
                        }
                    }
                }
            }
            // allDone stays 1 only when no sprite advanced this tick. Dropping the array makes
            // later calls do nothing.
            if (allDone != 0) {
                this.sprites = null;
                if (this.scriptState == 2) {
                    this.resumeRequested = true;
                }
            }
        }
    }


    /**
     * sprites, directions, delays, distances and frames are parallel arrays of equal length. They
     * must all be set before this runs, since sprites is not null-checked. Null slots are skipped.
     */
    private void updateSlides() {
        updateAndCollectSprites();
        int allDone = 1;
        int length = this.sprites.length;
        for (int idx = 0; idx < length; idx++) {
            if (this.sprites[idx] == null) {
                continue;
            }
            // A zero delay makes frames a countdown. The sprite is destroyed and set to action 1
            // once per tick until frames reaches 0.
            if (this.spriteDelays[idx] == 0) {
                if (this.spriteFrames[idx] > 0) {
                    this.spriteFrames[idx]--;
                    this.sprites[idx].move();
                    this.sprites[idx].setAction(1);
                    allDone = 0;
                    continue;
                }
            } else {
                // frames advances by delay and is capped at distance. A move happens only on ticks
                // that stay below distance. For example, distance 20 and delay 6 move the sprite
                // three times, 18 pixels, and the tick reaching 20 does not move.
                if (this.spriteFrames[idx] < this.spriteDistances[idx] - this.spriteDelays[idx]) {
                    this.spriteFrames[idx] += this.spriteDelays[idx];
                } else {
                    this.spriteFrames[idx] = this.spriteDistances[idx];
                }
                if (this.spriteFrames[idx] < this.spriteDistances[idx]) {
                    this.sprites[idx].setAction(1);
                    switch (this.spriteDirections[idx]) {
                        case 0:
                            this.sprites[idx].moveBy(0, -this.spriteDelays[idx]);
                            break;
                        case 1:
                            this.sprites[idx].moveBy(0, this.spriteDelays[idx]);
                            break;
                        case 2:
                            this.sprites[idx].moveBy(-this.spriteDelays[idx], 0);
                            break;
                        case 3:
                            this.sprites[idx].moveBy(this.spriteDelays[idx], 0);
                            break;
                    }
                    if (this.sprites[idx] == this.player) {
                        if (this.cameraFollowsSlide) {
                            updateCamera();
                        } else {
                            // The camera keeps the player at the middle of a 240 by 320 view. Each
                            // axis is clamped between 0 and map size minus view size. For example,
                            // a player at x 100 gives viewTargetX 0, not -20.
                            this.viewTargetX = this.player.x - 120;
                            if (this.viewTargetX < 0) {
                                this.viewTargetX = 0;
                            } else if (this.viewTargetX > this.tileMap.pixelWidth - 240) {
                                this.viewTargetX = this.tileMap.pixelWidth - 240;
                            }
                            this.viewTargetY = this.player.y - 160;
                            if (this.viewTargetY < 0) {
                                this.viewTargetY = 0;
                            } else if (this.viewTargetY > this.tileMap.pixelHeight - 320) {
                                this.viewTargetY = this.tileMap.pixelHeight - 320;
                            }
                        }
                    }
                    allDone = 0;
                    continue;
                }
            }
            // A finished sprite, or an ended countdown, returns to action 0 every tick until all
            // are done.
            this.sprites[idx].setAction(0);
        }
        // Once every sprite is done, the arrays are released and the screen switches to state 12.
        // Keys are cleared so no press carries over.
        if (allDone != 0) {
            this.sprites = null;
            this.spriteDirections = null;
            this.spriteDelays = null;
            this.spriteDistances = null;
            this.spriteFrames = null;
            screenState = 12;
            if (this.scriptState == 2) {
                this.resumeRequested = true;
            }
            KeyState.clearKeys();
        }
    }



	private void dispatchKeyInput() {
		if (!KeyState.anyKeyPressed()) {
			return;
		}
		if (isHidden) {
			if (KeyState.isKeyPressed(10, true)) {
				if (isReady) {
					isReady = false;
				}
				if (nextState != -1) {
					screenState = nextState;
				}
				// States 0 and 4 do not restart the cover music on resume.
				if (screenState != 4 && screenState != 0) {
					playMusic(coverMusicPath);
				}
				isHidden = false;
				loadMenuSprites();
			}
			return;
		}
		switch (screenState) {
			case 0:
				break;
			case 1:
			case 2:
				if (KeyState.isKeyPressed(10, true)) {
					messageText = null;
					screenState = returnState;
				}
				break;
			case 3:
				if (KeyState.isKeyPressed(2, true)) {
					// volumeLevel indexes volumeSteps. Dropping to 0 releases the player and nulls it,
					// so rising back to 1 must create it again through playMusic instead of
					// calling setVolume on null.
					if (volumeLevel > 0) {
						--volumeLevel;
						if (volumeLevel == 0) {
							musicPlayer.release();
							musicPlayer = null;
						} else {
							musicPlayer.stop();
							// The volume is applied while the player is stopped. For example,
							// volumeLevel 2 plays at 50 percent.
							musicPlayer.setVolume(volumeSteps[volumeLevel]);
							musicPlayer.play();
						}
					}
				} else if (KeyState.isKeyPressed(3, true)) {
					if (volumeLevel < volumeSteps.length - 1) {
						++volumeLevel;
						if (volumeLevel == 1) {
							playMusic(coverMusicPath);
						} else {
							musicPlayer.stop();
							musicPlayer.setVolume(volumeSteps[volumeLevel]);
							musicPlayer.play();
						}
					}
				} else if (KeyState.isKeyPressed(10, true)) {
					screenState = returnState;
				}
				break;
			case 4:
				if (KeyState.isKeyPressed(10, true)) {
					volumeLevel = 0;
					returnState = screenState;
					loadMenuAssets();
				} else if (KeyState.isSelectPressed()) {
					if (volumeLevel == 0) {
						// Select turns the sound on at 50 percent if it was off. The other key
						// keeps volumeLevel 0.
						volumeLevel = 2;
					}
					playMusic(coverMusicPath);
					returnState = screenState;
					loadMenuAssets();
				}
				// Keys are cleared so this press does not carry into the menu.
				KeyState.clearKeys();
				break;
			case 5:
				// loadTotal values other than 0 and 4 take no input here.
				switch (loadTotal) {
					case 0:
						if (KeyState.anyKeyPressed()) {
							++loadTotal;
							loadStep = 4;
						}
						break;
					case 4:
						if (exitConfirmShown) {
							if (KeyState.isKeyPressed(9, true)) {
								stopGame();
							} else if (KeyState.isKeyPressed(10, true)) {
								exitConfirmShown = false;
							}
						} else if (KeyState.isUpPressed()) {
							--this.coverCursor;
							frameCounter = 0;
							if (this.coverCursor < 0) {
								this.coverCursor = 5;
							}
							// For example, coverCursor 3 sets loadStep to 15.
							loadStep = this.coverCursor * 5;
						} else if (KeyState.isDownPressed()) {
							++this.coverCursor;
							frameCounter = 0;
							if (this.coverCursor > 5) {
								this.coverCursor = 0;
								loadStep = 0;
							}
						} else if (KeyState.isSelectPressed()) {
							switch (this.coverCursor) {
								case 0:
									// Globals are cleared before loading so that no values from an
									// earlier game leak into the new one.
									ScriptInterpreter.clearGlobals();
									loadingProgress = 0;
									startLoading();
									skipAutoSave = true;
									loadGameData();
									createPlayer(0, 1);
									mapEvents = null;
									mapEvents = new int[15][3];
									runScript("start.s", false);
									break;
								case 1:
									// Slot titles are read before the load screen shows them. The
									// cursor starts on the auto save.
									readRecordNames("ZS_recordTitle");
									returnState = 5;
									screenState = 7;
									selectedSlot = 0;
									break;
								case 2:
									returnState = screenState;
									screenState = 3;
									break;
								case 3:
									messageText = new ScrollingText(" \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 取消：右软键\n攻击：数字键5\n\n技能及物品快捷键：1、3、7、9\n开启小地图：0\n切换攻击组合：*键\n切换技能页：#键", boxWidth - 20, boxHeight - 40, font.getHeight() / 10, font.getHeight(), font);
									returnState = screenState;
									screenState = 1;
									break;
								case 4:
									messageText = new ScrollingText("\n【关于信息】\n开发商:示例游戏工作室。\n客服电话：000-00000000\n客服Email:support@gamestudio.example", boxWidth - 20, boxHeight - 40, font.getHeight() / 10, font.getHeight(), font);
									returnState = screenState;
									screenState = 2;
									break;
								case 5:
									exitConfirmShown = true;
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}
				break;
			case 7:
				// Loading cycles through every slot, including the auto save at slot 0.
				if (KeyState.isUpPressed()) {
					selectedSlot--;
					if (selectedSlot < 0) {
						selectedSlot = saveSlotLabels.length - 1;
					}
				} else if (KeyState.isDownPressed()) {
					selectedSlot++;
					if (selectedSlot >= saveSlotLabels.length) {
						selectedSlot = 0;
					}
				} else if (KeyState.isSelectPressed()) {
					// Choosing an empty slot does nothing.
					if (saveSlotClasses[selectedSlot] != -1) {
						startLoading();
						loadGameData();
						readSaveRecord("ZS" + saveStoreNames[selectedSlot]);
						// A stageID of 0 means the save was made before the first stage, so the
						// game restarts from start.s with the saved role type. Otherwise the stage
						// script runs, for example stage 3 runs "3.s".
						currentStageId = ScriptInterpreter.getGlobal(globalKeys[1]).value;
						if (currentStageId == 0) {
							runScript("start.s", false);
							ScriptInterpreter.putGlobal("roleType", new IntValue(saveSlotClasses[selectedSlot]));
						} else {
							runScript(currentStageId + ".s", true);
						}
					}
				} else if (KeyState.isKeyPressed(10, true)) {
					if (returnState == 18) {
						pageOpen = true;
					}
					screenState = returnState;
				}
				break;
			case 8:
				// Slot 0 is the auto save, so manual saves cycle through slots 1 and up.
				if (KeyState.isUpPressed()) {
					selectedSlot--;
					if (selectedSlot <= 0) {
						selectedSlot = saveSlotLabels.length - 1;
					}
				} else if (KeyState.isDownPressed()) {
					selectedSlot++;
					if (selectedSlot >= saveSlotLabels.length) {
						selectedSlot = 1;
					}
				} else if (KeyState.isSelectPressed()) {
					// The role type and title are stored per slot before both records are written,
					// so the load screen can list this slot.
					saveSlotClasses[selectedSlot] = PlayerRole.playerClass;
					saveSlotInfo[selectedSlot] = stageTitle;
					writeRecordNames("ZS_recordTitle");
					writeSaveRecord("ZS" + saveStoreNames[selectedSlot]);
					screenState = 12;
					showText("保存成功");
				} else if (KeyState.isKeyPressed(10, true)) {
					if (returnState == 18) {
						pageOpen = true;
					}
					screenState = returnState;
				}
				break;
			case 9:
			case 10:
			case 11:
			case 13:
			case 16:
			case 19:
			case 20:
			default:
				break;
			case 12:
				handleMapInput();
				break;
			case 14:
				if (this.messageBox != null) {
					ScrollingText text = this.messageBox;
					if (KeyState.isUpPressed()) {
						text.scrollWrapped = false;
						if (!text.atFirstPage) {
							if (text.firstLine > 0) {
								text.firstLine -= text.lineHeight;
							}
							if (text.firstLine <= 0) {
								text.firstLine = 0;
								text.atFirstPage = true;
							} else {
								text.atFirstPage = false;
							}
						}
					} else if (KeyState.isDownPressed() || KeyState.isFirePressed(true)) {
						text.scrollWrapped = false;
						if (text.firstLine + text.lineCount < text.lines.size()) {
							text.firstLine += text.lineCount;
							if (text.firstLine <= 0) {
								text.atFirstPage = true;
							} else {
								text.atFirstPage = false;
							}
						} else {
							text.scrollWrapped = true;
						}
					}
					// Paging past the last page closes the box. Keys are cleared so the closing
					// press does not also act on the map.
					if (this.messageBox.scrollWrapped) {
						this.messageBox = null;
						if (this.targetSprite != null) {
							targetSprite = null;
						}
						screenState = 12;
						if (this.scriptState == 2) {
							this.resumeRequested = true;
						}
						KeyState.clearKeys();
					}
				}
				break;
			case 15:
				handleShopInput();
				break;
			case 17:
				// A delay of -1 waits for the fire key, 0 for any key.
				if (dialogScroller != null && dialogDelay <= 0L && (dialogDelay == -1L && KeyState.isFirePressed(true) || dialogDelay == 0L && KeyState.anyKeyPressed())) {
					KeyState.clearKeys();
					dialogScroller = null;
					if (dialogQueue.isEmpty()) {
						screenState = returnState;
						if (scriptState == 2) {
							resumeRequested = true;
						}
					} else {
						// The next queued dialog shows at once without leaving state 17. Only an
						// empty queue returns to returnState.
						dialogScroller = (ScrollingText) dialogQueue.firstElement();
						dialogQueue.removeElementAt(0);
						dialogType = ((Byte) dialogTypeQueue.firstElement()).byteValue();
						dialogTypeQueue.removeElementAt(0);
						dialogDelay = ((Integer) dialogDelayQueue.firstElement()).intValue();
						dialogDelayQueue.removeElementAt(0);
					}
					// This is checked after the dequeue, so it fires once whichever branch ran,
					// and the flag is cleared for the next dialog.
					if (soundEnabled) {
						smsResult = 3;
						openSaveScreen();
					}
					soundEnabled = false;
				}
				break;
			case 18:
				handleMenuInput();
				break;
			case 21:
				if (KeyState.anyKeyPressed()) {
					minimapVisible = false;
					screenState = 12;
				}
				break;
			case 22:
				handleReviveInput();
				break;
			case 23:
				// Keys are ignored until the fade has run 10 frames.
				if (KeyState.anyKeyPressed() && fadeCounter >= 10) {
					fadeCounter = 0;
					releaseAssets();
					loadMenuAssets();
					KeyState.clearKeys();
				}
				break;
			case 24:
				// Resetting charPixelsShown restarts the reveal of the new line. Input stops once
				// every line is shown.
				if (KeyState.isFirePressed(true) && lineIndex < textLines.length) {
					lineIndex++;
					charPixelsShown = 0;
				}
				break;
			case 25:
				handleSocketInput();
				break;
			case 26:
				handleUpgradeInput();
				break;
			case 27:
				handleInput();
				break;
			case 28:
				if (KeyState.isKeyPressed(9, true)) {
					try {
						GameMidlet.midletInstance.platformRequest(shopUrl);
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					stopGame();
					return;
				}
				if (KeyState.isKeyPressed(10, true)) {
					stopGame();
				}
				break;
		}
	}


	private void handleMapInput() {
		this.walking = false;
		// No map input is taken while help is open or the player is busy. Movement and skills also
		// need actionState 0.
		if (!this.sceneChanged && !player.locked) {
			if (player.actionState == 0) {
				if (KeyState.isUpPressed()) {
					player.setDirection(0);
					this.walking = true;
				} else if (KeyState.isDownPressed()) {
					player.setDirection(1);
					this.walking = true;
				} else if (KeyState.isLeftPressed()) {
					player.setDirection(2);
					this.walking = true;
				} else if (KeyState.isRightPressed()) {
					player.setDirection(3);
					this.walking = true;
				}
				if (this.walking) {
					// Moving away turns the NPC being talked to back to its own variant facing.
					if (this.targetSprite != null && this.targetSprite instanceof ActorSprite) {
						this.targetSprite.setDirection(((ActorSprite) this.targetSprite).variant);
					}
					player.setAction(1);
				}
				if (this.inBattle) {
					if (KeyState.isKeyPressed(12, true)) {
						// slotPage picks the skill page, so the slot is the key index plus four times
						// slotPage. For example, the second key on page 1 uses slot 5.
						useSkillSlot(0 + (this.slotPage << 2));
					} else if (KeyState.isKeyPressed(14, true)) {
						useSkillSlot(1 + (this.slotPage << 2));
					} else if (KeyState.isKeyPressed(18, true)) {
						useSkillSlot(2 + (this.slotPage << 2));
					} else if (KeyState.isKeyPressed(20, true)) {
						useSkillSlot(3 + (this.slotPage << 2));
					}
				}
			}
			if (KeyState.isKeyPressed(22, true)) {
				if (++PlayerRole.activeHits > 1) {
					PlayerRole.activeHits = 0;
				}
			} else if (KeyState.isKeyPressed(21, true)) {
				// slotPage only toggles between pages 0 and 1.
				++this.slotPage;
				if (this.slotPage > 1) {
					this.slotPage = 0;
				}
			}
			if (KeyState.isFirePressed(true)) {
				this.fireHeld = true;
				this.fireStartedTalk = false;
				if (player.actionState == 0) {
					SpriteBase found = null;
					// The first matching sprite in list order wins when several are in range.
					for (int i = 0; i < this.visibleSprites.size(); i++) {
						SpriteBase sprite = (SpriteBase) this.visibleSprites.elementAt(i);
						if ((sprite.kind == 7 || sprite.kind == 6 || sprite.kind == 8) && !sprite.active && this.player.overlaps(sprite)) {
							found = sprite;
							break;
						}
					}
					this.targetSprite = found;
					// A sprite without a script name counts as nothing found.
					if (this.targetSprite != null && this.targetSprite.name != null) {
						KeyState.clearKeys();
						if (this.targetSprite.clipWidth > 0) {
							this.targetSprite.setAction(0);
						}
						this.fireStartedTalk = true;
						runScript(this.targetSprite.name, false);
						// Turn the sprite towards the player.
						SpriteBase target = this.targetSprite;
						int dx = this.targetSprite.x - player.x;
						int dy = this.targetSprite.y - player.y;
						// Vertical facing wins only when |dy| is strictly larger, so ties turn
						// sideways. For example, dx=3 and dy=-3 gives state 2, and dx=5 and dy=-8
						// gives state 1. A sprite with the larger y gets state 0, the same state
						// the up key gives the player.
						target.setDirection(Math.abs(dy) > Math.abs(dx) ? (dy > 0 ? 0 : 1) : (dx > 0 ? 2 : 3));
					} else {
						this.targetSprite = null;
					}
				}
			}
			// Toggling the map ends the frame's input, so the menu keys below are not read in the
			// same press.
			if (KeyState.isKeyPressed(11, true)) {
				this.minimapVisible = !this.minimapVisible;
				return;
			}
			if (KeyState.isKeyPressed(9, true)) {
				screenState = 18;
				this.menuPage = 0;
				this.tipScroller = null;
				return;
			}
			if (KeyState.isKeyPressed(10, true)) {
				returnState = screenState;
				screenState = 27;
			}
		}
	}



    // Key handling for the tabbed in-game menu.
    private void handleMenuInput() {
        // With the menu closed, up and down cycle the tab (menuPage 0..6, wrapping), and select opens
        // it after resetting that tab's cursors. Each call handles at most one branch of this
        // chain, and earlier tests take precedence.
        if (!this.pageOpen) {
            if (KeyState.isLeftPressed()) {
                this.menuPage--;
                if (this.menuPage < 0) {
                    this.menuPage = 6;
                    return;
                }
                return;
            } else if (KeyState.isRightPressed()) {
                this.menuPage++;
                if (this.menuPage > 6) {
                    this.menuPage = 0;
                    return;
                }
                return;
            } else if (KeyState.isDownPressed()) {
                this.pageOpen = true;
                // Each tab resets its own cursors on opening, so a reopened menu starts from its
                // first position.
                switch (this.menuPage) {
                    case 0:
                        this.statCursor = 0;
                        layoutStatHelp();
                        return;
                    case 1:
                        this.equipCursor = 0;
                        this.listMode = 0;
                        buildEquippedTip();
                        return;
                    case 2:
                        // With no entries the tab is not opened; pageOpen is set back to false
                        // before the dialog is shown.
                        if (this.player.bag.count() <= 0) {
                            this.pageOpen = false;
                            showDialog("暂无物品！", 0, (byte) 1);
                            return;
                        }
                        this.listCursor = 0;
                        this.listPage = 0;
                        this.onPageRow = false;
                        showTip(this.player.bag.items);
                        this.choosingSlot = false;
                        this.slotCursor = 0;
                        return;
                    case 3:
                        this.skillPage = 0;
                        this.skillFocus = 0;
                        this.slotCursor = 0;
                        this.tipScroller = null;
                        return;
                    case 4:
                        this.selectedCombo = 0;
                        this.comboMoveIndex = 0;
                        this.comboSlot = 0;
                        this.comboEditLevel = 0;
                        this.previewPlaying = false;
                        this.comboSlotCount = ComboHits.computeCount(this.player.level);
                        this.previewCombo = 0;
                        return;
                    case 5:
                        this.taskCount = countTasks();
                        this.taskIndex = 0;
                        this.loadTotal = 0;
                        // The task tab opens only when countTasks found at least one, and only
                        // then is tasks[0] read; otherwise the menu is closed again.
                        if (this.taskCount > 0) {
                            buildTaskTip(this.tasks[this.taskIndex].mainTask, this.tasks[this.taskIndex].taskId);
                            return;
                        }
                        this.pageOpen = false;
                        showDialog("暂无任务！", 0, (byte) 1);
                        return;
                    case 6:
                        this.systemCursor = 0;
                        return;
                    default:
                        return;
                }
            } else if (KeyState.isKeyPressed(10, true)) {
                closeGameMenu();
                return;
            } else {
                return;
            }
        } else if (KeyState.isUpPressed()) {
            if (!this.popupOpen) {
                switch (this.menuPage) {
                    case 0:
                        this.statCursor = (byte) (this.statCursor - 1);
                        this.statCursor = this.statCursor < 0 ? 3 : this.statCursor;
                        layoutStatHelp();
                        break;
                    case 1:
                        switch (this.listMode) {
                            case 0:
                                // In listMode 0, equipCursor covers 0..5 as two groups of three. This
                                // key jumps between the groups and keeps the position within the
                                // group: 1 becomes 4 and 4 becomes 1.
                                this.equipCursor = (byte) (this.equipCursor - 3);
                                if (this.equipCursor < 0) {
                                    this.equipCursor = (byte) (this.equipCursor + 6);
                                }
                                buildEquippedTip();
                                return;
                            default:
                                return;
                        }
                    case 2:
                        if (!this.awaitingConfirm && !this.choosingSlot) {
                            if (!this.onPageRow) {
                                // Moves up one row of four. Leaving the top row sets onPageRow:
                                // the cursor is off the grid, and the next two keys cycle the page
                                // listPage instead.
                                this.listCursor -= 4;
                                if (this.listCursor < 0) {
                                    this.onPageRow = true;
                                    this.tipScroller = null;
                                }
                            } else if (isPageEmpty(false)) {
                                showNoEquip();
                                return;
                            } else {
                                this.onPageRow = false;
                                this.listCursor = 0;
                            }
                            if (this.onPageRow) {
                                return;
                            }
                            showTip(this.player.bag.items);
                            return;
                        }
                        return;
                    case 3:
                        // Any navigation on this tab drops the info panel. Only grid positions
                        // rebuild it, through buildSkillTip.
                        this.tipScroller = null;
                        if (!this.choosingSlot) {
                            // skillFocus 0 means the cursor is on skillPage (0..2); 1 means it
                            // is in the six-cell grid, split into groups 0..2 and 3..5. This key
                            // enters the grid at cell 3 and moves back one group. Leaving from the
                            // first group returns to skillFocus 0.
                            switch (this.skillFocus) {
                                case 0:
                                    this.skillFocus = 1;
                                    this.gridCursor = 3;
                                    break;
                                case 1:
                                    this.gridCursor -= 3;
                                    if (this.gridCursor < 0) {
                                        this.gridCursor = 0;
                                        this.skillFocus = 0;
                                        break;
                                    }
                                    break;
                            }
                            if (this.skillFocus == 1) {
                                buildSkillTip();
                                return;
                            }
                            return;
                        }
                        return;
                    case 6:
                        this.systemCursor = (byte) (this.systemCursor - 1);
                        this.systemCursor = this.systemCursor < 0 ? 3 : this.systemCursor;
                        break;
                    default:
                        return;
                }
            } else {
                this.popupCursor--;
                if (this.popupCursor < 0) {
                    this.popupCursor = this.popupItemCount - 1;
                    return;
                }
                return;
            }
        } else if (KeyState.isDownPressed()) {
            if (!this.popupOpen) {
                switch (this.menuPage) {
                    case 0:
                        this.statCursor = (byte) (this.statCursor + 1);
                        this.statCursor = this.statCursor > 3 ? 0 : this.statCursor;
                        layoutStatHelp();
                        return;
                    case 1:
                        switch (this.listMode) {
                            case 0:
                                // Forward jump between the two groups, also wrapping modulo 6: 4
                                // becomes 1.
                                this.equipCursor = (byte) (this.equipCursor + 3);
                                if (this.equipCursor > 5) {
                                    this.equipCursor = (byte) (this.equipCursor - 6);
                                }
                                buildEquippedTip();
                                return;
                            default:
                                return;
                        }
                    case 2:
                        if (!this.awaitingConfirm && !this.choosingSlot) {
                            if (!this.onPageRow) {
                                this.listCursor += 4;
                                // Moving past index 19 or onto a blocked cell also leaves the grid
                                // for the edge state.
                                if (this.listCursor > 19 || isLastPage(false)) {
                                    this.onPageRow = true;
                                    this.tipScroller = null;
                                }
                            } else if (isPageEmpty(false)) {
                                showNoEquip();
                                return;
                            } else {
                                this.onPageRow = false;
                                this.listCursor = 0;
                            }
                            if (this.onPageRow) {
                                return;
                            }
                            showTip(this.player.bag.items);
                            return;
                        }
                        return;
                    case 3:
                        this.tipScroller = null;
                        if (!this.choosingSlot) {
                            // Enters the grid at cell 0; moving on from the second group leaves
                            // the grid and returns to skillFocus 0.
                            switch (this.skillFocus) {
                                case 0:
                                    this.skillFocus = 1;
                                    this.gridCursor = 0;
                                    break;
                                case 1:
                                    this.gridCursor += 3;
                                    if (this.gridCursor > 5) {
                                        this.gridCursor = 0;
                                        this.skillFocus = 0;
                                        break;
                                    }
                                    break;
                            }
                            if (this.skillFocus == 1) {
                                buildSkillTip();
                                return;
                            }
                            return;
                        }
                        return;
                    case 6:
                        this.systemCursor = (byte) (this.systemCursor + 1);
                        this.systemCursor = this.systemCursor > 3 ? 0 : this.systemCursor;
                        break;
                    default:
                        return;
                }
            } else {
                this.popupCursor++;
                if (this.popupCursor > this.popupItemCount - 1) {
                    this.popupCursor = 0;
                    return;
                }
                return;
            }
        } else if (KeyState.isLeftPressed()) {
            if (this.popupOpen) {
                return;
            }
            switch (this.menuPage) {
                case 1:
                    switch (this.listMode) {
                        case 0:
                            this.equipCursor--;
                            // Steps within the current group of three and wraps inside it: 0 goes
                            // to 2 and 3 goes to 5.
                            if (this.equipCursor < 0 || this.equipCursor == 2) {
                                this.equipCursor += 3;
                            }
                            buildEquippedTip();
                            return;
                        case 1:
                            if (this.listCursor > 0) {
                                this.listCursor--;
                            }
                            if (this.listCursor == this.rowItemCount) {
                                this.listCursor = 0;
                            }
                            // keep the cursor inside a six-row window of the list
                            if (this.rowItemCount <= 6) {
                                this.slotScroll = 0;
                            } else if (this.listCursor < 3) {
                                this.slotScroll = 0;
                            } else if (this.listCursor >= this.rowItemCount - 3 - 1) {
                                this.slotScroll = this.rowItemCount - 6;
                            } else {
                                this.slotScroll = this.listCursor - 2;
                            }
                            showTip(this.boxItems);
                            return;
                        default:
                            return;
                    }
                case 2:
                    // While the amount confirm is shown, quantity cycles 0..maxQuantity.
                    if (this.awaitingConfirm) {
                        this.quantity--;
                        if (this.quantity < 0) {
                            this.quantity = this.maxQuantity;
                            return;
                        }
                        return;
                    } else if (!this.choosingSlot) {
                        if (!this.onPageRow) {
                            this.listCursor--;
                            // Java's % keeps the sign, so -1 % 4 is -1; the < 0 test catches
                            // stepping back from entry 0. Either case means the cursor left column
                            // 0 of its row, so it jumps to column 3 of the same row and then backs
                            // off past blocked cells. For example, 8 steps to 7, becomes 11, and
                            // drops to 10 or lower if 11 is blocked.
                            if (this.listCursor < 0 || this.listCursor % 4 == 3) {
                                this.listCursor += 4;
                                while (isLastPage(false)) {
                                    this.listCursor--;
                                }
                            }
                            showTip(this.player.bag.items);
                            return;
                        }
                        // At the edge these keys cycle listPage through 0..5, so at most six pages
                        // of 20 entries are reachable.
                        this.listPage--;
                        if (this.listPage < 0) {
                            this.listPage = 5;
                            return;
                        }
                        return;
                    } else {
                        this.slotCursor = (byte) (this.slotCursor - 1);
                        if (this.slotCursor < 0) {
                            this.slotCursor = 3;
                            return;
                        }
                        return;
                    }
                case 3:
                    this.tipScroller = null;
                    if (this.choosingSlot) {
                        this.slotCursor = (byte) (this.slotCursor - 1);
                        if (this.slotCursor < 0) {
                            this.slotCursor = 3;
                            return;
                        }
                        return;
                    }
                    switch (this.skillFocus) {
                        case 0:
                            this.skillPage--;
                            if (this.skillPage < 0) {
                                this.skillPage = 2;
                                break;
                            }
                            break;
                        case 1:
                            // Wraps within the current group: 3 goes to 5 and 0 goes to 2.
                            this.gridCursor = (byte) (this.gridCursor - 1);
                            if (this.gridCursor == 2) {
                                this.gridCursor = 5;
                            }
                            if (this.gridCursor < 0) {
                                this.gridCursor = 2;
                                break;
                            }
                            break;
                    }
                    if (this.skillFocus == 1) {
                        buildSkillTip();
                        return;
                    }
                    return;
                case 4:
                    // comboEditLevel is a three-level editor. Level 0 picks the combo (selectedCombo 0 or 1,
                    // indexing comboHits), level 1 picks a slot (comboSlot 0..comboSlotCount - 1), and
                    // level 2 picks a value (comboMoveIndex 0..5).
                    switch (this.comboEditLevel) {
                        case 0:
                            this.selectedCombo--;
                            if (this.selectedCombo < 0) {
                                this.selectedCombo = 1;
                                return;
                            }
                            return;
                        case 1:
                            this.comboSlot--;
                            if (this.comboSlot < 0) {
                                this.comboSlot = this.comboSlotCount - 1;
                                return;
                            }
                            return;
                        case 2:
                            this.comboMoveIndex--;
                            if (this.comboMoveIndex < 0) {
                                this.comboMoveIndex = 5;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 5:
                    // Moving to another task resets loadTotal and refreshes the reward tip; taskIndex
                    // wraps over 0..taskCount - 1.
                    this.loadTotal = 0;
                    this.taskIndex--;
                    if (this.taskIndex < 0) {
                        this.taskIndex = this.taskCount - 1;
                    }
                    buildTaskTip(this.tasks[this.taskIndex].mainTask, this.tasks[this.taskIndex].taskId);
                    return;
                default:
                    return;
            }
        } else if (KeyState.isRightPressed()) {
            if (this.popupOpen) {
                return;
            }
            switch (this.menuPage) {
                case 1:
                    switch (this.listMode) {
                        case 0:
                            this.equipCursor++;
                            // Forward step within the group: 2 goes to 0 and 5 goes to 3.
                            if (this.equipCursor > 5 || this.equipCursor == 3) {
                                this.equipCursor = (byte) (this.equipCursor - 3);
                            }
                            buildEquippedTip();
                            return;
                        case 1:
                            if (this.listCursor < this.rowItemCount - 1) {
                                this.listCursor++;
                            }
                            // keep the cursor inside a six-row window of the list
                            if (this.rowItemCount <= 6) {
                                this.slotScroll = 0;
                            } else if (this.listCursor < 3) {
                                this.slotScroll = 0;
                            } else if (this.listCursor >= this.rowItemCount - 3 - 1) {
                                this.slotScroll = this.rowItemCount - 6;
                            } else {
                                this.slotScroll = this.listCursor - 2;
                            }
                            showTip(this.boxItems);
                            return;
                        default:
                            return;
                    }
                case 2:
                    if (this.awaitingConfirm) {
                        this.quantity++;
                        if (this.quantity > this.maxQuantity) {
                            this.quantity = 0;
                            return;
                        }
                        return;
                    } else if (!this.choosingSlot) {
                        if (!this.onPageRow) {
                            this.listCursor++;
                            // Stepping forward from column 3 lands on a multiple of 4, so the
                            // cursor wraps to column 0 of the same row (7 goes to 8, back to 4).
                            // Landing on a blocked cell also sends it to column 0 of that row.
                            if (this.listCursor % 4 == 0) {
                                this.listCursor -= 4;
                            } else if (isLastPage(false)) {
                                this.listCursor -= this.listCursor % 4;
                            }
                            showTip(this.player.bag.items);
                            return;
                        }
                        this.listPage++;
                        if (this.listPage > 5) {
                            this.listPage = 0;
                            return;
                        }
                        return;
                    } else {
                        this.slotCursor = (byte) (this.slotCursor + 1);
                        if (this.slotCursor > 3) {
                            this.slotCursor = 0;
                            return;
                        }
                        return;
                    }
                case 3:
                    this.tipScroller = null;
                    if (this.choosingSlot) {
                        this.slotCursor = (byte) (this.slotCursor + 1);
                        if (this.slotCursor > 3) {
                            this.slotCursor = 0;
                            return;
                        }
                        return;
                    }
                    switch (this.skillFocus) {
                        case 0:
                            this.skillPage++;
                            if (this.skillPage > 2) {
                                this.skillPage = 0;
                                break;
                            }
                            break;
                        case 1:
                            // Wraps within the current group: 2 goes to 0 and 5 goes to 3.
                            this.gridCursor = (byte) (this.gridCursor + 1);
                            if (this.gridCursor == 3) {
                                this.gridCursor = 0;
                            }
                            if (this.gridCursor > 5) {
                                this.gridCursor = 3;
                                break;
                            }
                            break;
                    }
                    if (this.skillFocus == 1) {
                        buildSkillTip();
                        return;
                    }
                    return;
                case 4:
                    switch (this.comboEditLevel) {
                        case 0:
                            this.selectedCombo++;
                            if (this.selectedCombo > 1) {
                                this.selectedCombo = 0;
                                return;
                            }
                            return;
                        case 1:
                            this.comboSlot++;
                            if (this.comboSlot > this.comboSlotCount - 1) {
                                this.comboSlot = 0;
                                return;
                            }
                            return;
                        case 2:
                            this.comboMoveIndex++;
                            if (this.comboMoveIndex > 5) {
                                this.comboMoveIndex = 0;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 5:
                    this.loadTotal = 0;
                    this.taskIndex++;
                    if (this.taskIndex > this.taskCount - 1) {
                        this.taskIndex = 0;
                    }
                    buildTaskTip(this.tasks[this.taskIndex].mainTask, this.tasks[this.taskIndex].taskId);
                    return;
                default:
                    return;
            }
        } else if (KeyState.isSelectPressed()) {
            switch (this.menuPage) {
                case 0:
                    // Spends one stat point on the attribute under statCursor (0..3) and
                    // recomputes stats. With no points left, the key does nothing.
                    if (this.player.freePoints > 0) {
                        this.player.freePoints--;
                        switch (this.statCursor) {
                            case 0:
                                this.player.baseStrength++;
                                break;
                            case 1:
                                this.player.baseDexterity++;
                                break;
                            case 2:
                                this.player.baseWisdom++;
                                break;
                            case 3:
                                this.player.baseConstitution++;
                                break;
                        }
                        this.player.updateStats(false);
                        return;
                    }
                    return;
                case 1:
                    switch (this.listMode) {
                        case 0:
                            if (this.popupOpen) {
                                // popupCursor 0 collects skill items and 1 unequips the current
                                // kind. Either way the confirm closes.
                                switch (this.popupCursor) {
                                    case 0:
                                        collectEquipForSlot();
                                        break;
                                    case 1:
                                        this.player.equip(selectedEquipSlot(), null);
                                        buildEquippedTip();
                                        break;
                                }
                                this.popupOpen = false;
                                return;
                            }
                            openListMenu(null, (byte) 2);
                            return;
                        case 1:
                            // The chosen bag entry is equipped into the slot given by its template
                            // level. The list then returns to mode 0 with its cursors reset.
                            Buff buff = (Buff) this.boxItems.elementAt(this.listCursor);
                            this.player.equip(buff.template.slot, buff);
                            buildEquippedTip();
                            this.listMode = 0;
                            this.slotScroll = 0;
                            this.listCursor = 0;
                            return;
                        default:
                            return;
                    }
                case 2:
                    if (!this.onPageRow) {
                        if (this.awaitingConfirm) {
                            this.awaitingConfirm = false;
                            // Entries are paged twenty at a time, so the flat index is listPage *
                            // 20 + listCursor; entry 3 on page 1 is 23. The second argument passed
                            // is three times the chosen amount.
                            this.player.bag.replaceGem((Gem) this.player.bag.items.elementAt((this.listPage * 20) + this.listCursor), this.quantity * 3, this.quantity);
                            // The selection can shrink the list, so pull the cursor back until it
                            // points at an existing entry. With 20 entries left and the cursor on
                            // page 1, it reaches -1, which the next test turns into the first
                            // entry of page 0.
                            while ((this.listPage * 20) + this.listCursor > this.player.bag.items.size() - 1) {
                                this.listCursor--;
                            }
                            // A negative cursor means the current page is empty, so move to the
                            // previous page. When there is none, close the panel and the menu,
                            // with the page reset to 0.
                            if (this.listCursor < 0) {
                                this.listCursor = 0;
                                this.listPage--;
                                if (this.listPage < 0) {
                                    this.tipScroller = null;
                                    this.pageOpen = false;
                                    this.listPage = 0;
                                    showNoEquip();
                                }
                            }
                            showTip(this.player.bag.items);
                            return;
                        } else if (this.popupOpen) {
                            useListItem(this.player.bag.items);
                            return;
                        } else if (this.choosingSlot) {
                            this.choosingSlot = false;
                            ItemStack stack = (ItemStack) this.player.bag.items.elementAt((this.listPage * 20) + this.listCursor);
                            // shortcut slot: cursor within the current page of four
                            int slotIndex = this.slotCursor + (this.slotPage << 2);
                            // The old slot contents are cleared before the new id is written. An
                            // item sets slotFlags to false, while a skill assigned on tab 3 sets
                            // it to true.
                            clearSlot(slotIndex);
                            this.player.slotIds[slotIndex] = stack.template.id;
                            addItemCount(stack);
                            this.player.slotFlags[slotIndex] = false;
                            this.player.setItemSlot(slotIndex, stack.template.iconIndex);
                            this.player.clearSlot(slotIndex);
                            return;
                        } else {
                            openListMenu(this.player.bag.items, (byte) 3);
                            return;
                        }
                    }
                    return;
                case 3:
                    switch (this.skillFocus) {
                        case 0:
                            return;
                        case 1:
                            if (this.choosingSlot) {
                                // skillTable is read as rows of six, one row per skillPage
                                // (0..2); row 2, cell 4 is entry 16.
                                int skillId = PlayerRole.skillTable[(this.skillPage * 6) + this.gridCursor].id;
                                int slotIndex2 = this.slotCursor + (this.slotPage << 2);
                                clearSlot(slotIndex2);
                                this.player.slotIds[slotIndex2] = skillId;
                                this.player.slotFlags[slotIndex2] = true;
                                this.player.setSkillSlot(slotIndex2, this.player.slotIds[slotIndex2]);
                                this.player.clearSlot(slotIndex2);
                                this.choosingSlot = false;
                                buildSkillTip();
                                return;
                            } else if (this.popupOpen) {
                                confirmSkillMenu();
                                return;
                            } else {
                                openSkillMenu();
                                return;
                            }
                        default:
                            return;
                    }
                case 4:
                    switch (this.comboEditLevel) {
                        case 0:
                            if (this.popupOpen) {
                                confirmBindMenu();
                                return;
                            } else {
                                openBindMenu();
                                return;
                            }
                        case 1:
                            this.comboEditLevel = 2;
                            this.comboMoveIndex = 0;
                            return;
                        case 2:
                            // Action slots must be filled from the front: slot n can be written
                            // only when slot n - 1 is non-zero, otherwise a dialog is shown and
                            // nothing changes. Slot 0 is always writable.
                            if (this.comboSlot <= 0 || this.player.comboHits[this.selectedCombo].hitIds[this.comboSlot - 1] != 0) {
                                // Stored values are offset by 5, so choices 0..5 become 5..10. The
                                // bar is committed against the active bar right away, and editing
                                // goes back to slot choice.
                                this.player.comboHits[this.selectedCombo].hitIds[this.comboSlot] = 5 + this.comboMoveIndex;
                                this.comboEditLevel = 1;
                                this.player.comboHits[this.selectedCombo].checkLimit(this.player.comboLimit);
                                return;
                            }
                            showDialog("不能有空缺动作格", 0, (byte) 1);
                            return;
                        default:
                            return;
                    }
                case 5:
                    return;
                case 6:
                    switch (this.systemCursor) {
                        case 0:
                            readRecordNames("ZS_recordTitle");
                            this.pageOpen = false;
                            // returnState keeps the screen to come back to, so it must be saved
                            // before screenState changes.
                            returnState = screenState;
                            screenState = 8;
                            this.selectedSlot = 1;
                            return;
                        case 1:
                            this.messageText = new ScrollingText(" \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 取消：右软键\n攻击：数字键5\n\n技能及物品快捷键：1、3、7、9\n开启小地图：0\n切换攻击组合：*键\n切换技能页：#键", this.boxWidth - 20, this.boxHeight - 40, this.font.getHeight() / 10, this.font.getHeight(), this.font);
                            returnState = screenState;
                            screenState = 1;
                            return;
                        case 2:
                            returnState = screenState;
                            screenState = 3;
                            return;
                        case 3:
                            this.pageOpen = false;
                            // Current assets are released before the menu assets are loaded.
                            releaseAssets();
                            loadMenuAssets();
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } else if (KeyState.isKeyPressed(10, true)) {
            // The back key unwinds the innermost open layer first (confirm, bottom bar or detail
            // level). It closes the menu only when nothing else is open.
            switch (this.menuPage) {
                case 0:
                    this.tipScroller = null;
                    this.statCursor = 0;
                    this.pageOpen = false;
                    return;
                case 1:
                    switch (this.listMode) {
                        case 1:
                            this.listCursor = 0;
                            this.slotScroll = 0;
                            this.listMode = 0;
                            buildEquippedTip();
                            return;
                        default:
                            if (this.popupOpen) {
                                this.popupOpen = false;
                                return;
                            }
                            this.tipScroller = null;
                            this.pageOpen = false;
                            return;
                    }
                case 2:
                    if (this.awaitingConfirm) {
                        this.awaitingConfirm = false;
                        return;
                    }
                    if (this.popupOpen) {
                        this.popupOpen = false;
                        return;
                    }
                    if (this.choosingSlot) {
                        this.choosingSlot = false;
                        return;
                    }
                    this.tipScroller = null;
                    this.pageOpen = false;
                    this.listCursor = 0;
                    this.listPage = 0;
                    return;
                case 3:
                    if (this.popupOpen) {
                        this.popupOpen = false;
                        return;
                    }
                    if (this.choosingSlot) {
                        this.choosingSlot = false;
                        buildSkillTip();
                        return;
                    }
                    this.pageOpen = false;
                    this.tipScroller = null;
                    this.gridCursor = 0;
                    this.skillFocus = 0;
                    this.skillPage = 0;
                    return;
                case 4:
                    this.tipScroller = null;
                    this.previewPlaying = false;
                    if (this.popupOpen) {
                        this.popupOpen = false;
                        this.popupCursor = 0;
                        return;
                    } else if (this.comboEditLevel == 1) {
                        this.comboEditLevel = 0;
                        this.comboSlot = 0;
                        return;
                    } else if (this.comboEditLevel == 2) {
                        this.comboEditLevel = 1;
                        this.comboMoveIndex = 0;
                        return;
                    } else {
                        this.pageOpen = false;
                        this.selectedCombo = 0;
                        this.comboEditLevel = 0;
                        return;
                    }
                case 5:
                    this.pageOpen = false;
                    this.taskIndex = 0;
                    this.tipScroller = null;
                    this.loadTotal = 0;
                    return;
                case 6:
                    this.systemCursor = 0;
                    this.pageOpen = false;
                    return;
                default:
                    return;
            }
        } else if (KeyState.isKeyPressed(21, true)) {
            // Flips the shortcut page slotPage between 0 and 1, only on tabs 2 and 3, and puts the
            // bottom cursor back on the first slot of the page.
            if (this.menuPage == 3) {
                this.slotPage++;
                if (this.slotPage > 1) {
                    this.slotPage = 0;
                }
                this.slotCursor = 0;
            }
            if (this.menuPage == 2) {
                this.slotPage++;
                if (this.slotPage > 1) {
                    this.slotPage = 0;
                }
                this.slotCursor = 0;
            }
        }
    }


    /**
     * Builds the info panel for bagGems entry loadStep, which must be an in-range Gem. Entries
     * below 10 are placed 130 below boxTop and the rest 80 below; the panel size is fixed at 136
     * by 44.
     */
    private void buildGemTip() {
        this.detailWidth = 136;
        this.detailHeight = 44;
        this.detailX = this.boxLeft + 22;
        if (this.loadStep < 10) {
            this.detailY = this.boxTop + 130;
        } else {
            this.detailY = this.boxTop + 80;
        }
        Gem item = (Gem) this.bagGems.elementAt(this.loadStep);
        this.tipTitle = item.name;
        this.tipScroller = new ScrollingText(this.tipTitle + "\n" + item.description, this.detailWidth, this.detailHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
    }



    /** Handles input on the gem socketing screen. */
    private void handleSocketInput() {
        int maxIndex = 0;
        if (bagGems != null) {
            maxIndex = bagGems.size();
        }
        if (!popupOpen) {
            if (KeyState.isUpPressed()) {
                if (inPickMode) {
                    loadStep -= 5;
                    if (loadStep < 0) {
                        loadStep += 20;
                        // The gem grid is 5 wide and at most 20 cells (4 rows). Moving up from the
                        // top row wraps to row 4, then climbs until the cell exists. With 12 gems
                        // and cursor 2: -3, then 17, then 12, then 7.
                        while (loadStep > maxIndex - 1) {
                            loadStep -= 5;
                        }
                    }

                    buildGemTip();
                    return;
                }
                if (!onPageRow) {
                    // The item list is 4 columns by 5 rows per page, so listCursor runs 0 to 19.
                    // Moving up out of the top row puts focus on the page row and removes the tip.
                    listCursor -= 4;
                    if (listCursor < 0){
                        onPageRow = true;
                        tipScroller = null;
                    }
                } else {
                    if (isPageEmpty(true)) {
                        showNoEquip();
                        return;
                    }
                    onPageRow = false;
                    listCursor = 0;
                }
                if (!onPageRow) {
                    showTip(boxItems);
                }
            } else if (KeyState.isDownPressed()) {
                if (inPickMode) {
                    loadStep += 5;
                    // Moving down past row 4 or past the last gem wraps to the same column in the
                    // top row. For example, 17 with 12 gems becomes 2.
                    if (loadStep > 19 || loadStep > maxIndex - 1) {
                        loadStep %= 5;
                    }

                    buildGemTip();
                    return;
                }
                if (!onPageRow) {
                    listCursor += 4;
                    if (listCursor > 19 || isLastPage(true)) {
                        onPageRow = true;
                        tipScroller = null;
                    }
                } else {
                    if (isPageEmpty(true)) {
                        showNoEquip();
                        return;
                    }
                    onPageRow = false;
                    listCursor = 0;
                }
                if (!onPageRow) {
                    showTip(boxItems);
                }
            } else if (KeyState.isLeftPressed()) {
                if (inPickMode) {
                    loadStep--;
                    // Index 0 needs its own test because -1 % 5 is -1 in Java. A result of column
                    // 4 means the cursor left column 0 into the previous row. Add 5 to stay in the
                    // row, then step left to the last gem that exists.
                    if (loadStep < 0 || loadStep % 5 == 5 - 1) {
                        loadStep+=5;
                        while (loadStep > maxIndex - 1) {
                            loadStep--;
                        }
                    }

                    buildGemTip();
                    return;
                }
                if (!onPageRow) {
                    listCursor--;
                    // Same wrap as the gem grid with 4 columns. -1 is caught by the < 0 test, and
                    // column 3 means the cursor came from column 0. The loop then steps back to
                    // the last entry that exists.
                    if (listCursor < 0 || listCursor % 4 == 4 - 1) {
                        listCursor += 4;
                        while (isLastPage(true)) {
                            listCursor--;
                        }
                    }
                    showTip(boxItems);
                } else {
                    // On the page row, left and right cycle listPage through pages 0 to 5.
                    listPage--;
                    if (listPage < 0) {
                        listPage=5;
                    }

                }
            } else if (KeyState.isRightPressed()) {
                if (inPickMode) {
                    loadStep++;
                    // Reaching column 0 means the cursor ran off column 4, so it goes back to the
                    // start of the same row. Running past the last gem also snaps back to the row
                    // start.
                    if (loadStep % 5 == 0) {
                        loadStep -= 5;
                    } else {
                        if (loadStep > maxIndex - 1) {
                            loadStep -= loadStep % 5;
                        }
                    }

                    buildGemTip();
                    return;
                }
                if (!onPageRow) {
                    listCursor++;
                    // Reaching column 0 means the cursor ran past column 3, so it returns to the
                    // row start. Past the last entry, it drops to the row start as well.
                    if (listCursor % 4 == 0) {
                        listCursor -= 4;
                    } else if (isLastPage(true)) {
                        listCursor -= listCursor % 4;
                    }

                    showTip(boxItems);
                } else {
                    listPage++;
                    if (listPage > 5) {
                        listPage = 0;
                    }
                }
            } else if (KeyState.isSelectPressed()) {
                if (inPickMode) {
                    popupOpen = true;
                    popupCursor = 0;
                    boxLines[0] = "确定镶嵌";
                    boxLines[1] = "取消";
                    popupItemCount = 2;
                    // The button width is the width of the first label plus 6 pixels.
                    popupWidth = font.stringWidth(boxLines[0]) +
                                      6;
                    return;
                }
                if (!onPageRow) {
                    if (boxItems.size() > 0) {
                        popupOpen = true;
                        popupCursor = 0;
                        boxLines[0] = "镶嵌";
                        boxLines[1] = "取消";
                        popupItemCount = 2;
                        popupWidth = font.stringWidth(boxLines[0]) +
                                6;
                    } else {
                        showDialog("背包中无装备镶嵌", 0, (byte) 1);
                    }
                }
            } else {
                // On this key, pick mode returns to the item list and drops the gem list. Outside
                // pick mode it leaves to screen 12.
                if (KeyState.isKeyPressed(10,true))
                {
                    popupOpen = false;
                    tipScroller = null;
                    if (inPickMode) {
                        inPickMode = false;
                        loadStep = 0;
                        if (bagGems != null) {
                            bagGems.removeAllElements();
                        }
                        showTip(boxItems);
                        return;
                    } else {
                        screenState = 12;
                        targetEquip = null;
                        return;
                    }
                }
            }
        } else {
            if (KeyState.isUpPressed()) {
                popupCursor--;
                if (popupCursor < 0) {
                    popupCursor = popupItemCount - 1;
                }
            } else if (KeyState.isDownPressed()) {
                popupCursor++;
                if (popupCursor > popupItemCount - 1) {
                    popupCursor = 0;
                }
            } else if (KeyState.isSelectPressed()) {
                popupOpen = false;

                if (inPickMode) {
                    if (popupCursor == 0) {
                        // loadStep indexes bagGems and must be below its size.
                        Gem g = (Gem)bagGems.
                                            elementAt(loadStep);

                        // The first free slot is filled, slot 0 before slot 1. If both are filled,
                        // nothing is changed.
                        if (targetEquip.gems[0] == null) {
                            targetEquip.gems[0] = g;
                            player.bag.reduceEntry(g, 1);

                            // The gem list is rebuilt from the bag, so the grid shows the current
                            // stock.
                            bagGems = player.bag.groupByType(gemCounts);

                        } else if (targetEquip.gems[1] != null) {
                            showDialog("已经镶嵌", 0,
                                               (byte) 1);
                            return;
                        } else {
                            targetEquip.gems[1] = g;
                            player.bag.reduceEntry(g,1);
                            bagGems = player.bag.groupByType(gemCounts);
                        }
                    }
                } else {
                    if (popupCursor == 0) {
                        bagGems = null;
                        bagGems = player.bag.groupByType(gemCounts);
                        // With no gems, pick mode is not entered and the cursor stays in the item
                        // list.
                        if (bagGems.size() == 0) {
                            showDialog("没有任何宝石", 0, (byte) 1);
                            return;
                        }
                        targetEquip = (Buff)boxItems.elementAt(listCursor);
                        inPickMode = true;
                        loadStep = 0;

                        buildGemTip();
                        return;

                    }
                }
            } else {
                if (KeyState.isKeyPressed(10, true)) {
                    popupOpen = false;
                }
            }
        }
    }


    /**
     * Handles input on the equipment upgrade screen. In upgrade mode, left and right choose the
     * stone kind instead of moving the list cursor.
     */
    private void handleUpgradeInput() {
        if (!popupOpen) {
            if (KeyState.isUpPressed()) {
                if (!inUpgradeMode) {
                    if (!onPageRow) {
                        listCursor -= 4;
                        if (listCursor < 0) {
                            onPageRow = true;
                            tipScroller = null;
                        }
                    } else {
                        if (isPageEmpty(true)) {
                            showNoEquip();
                            return;
                        }
                        onPageRow = false;
                        listCursor = 0;
                    }
                    if (!onPageRow) {
                        showTip(boxItems);
                    }
                }
            } else if (KeyState.isDownPressed()) {
                if (!inUpgradeMode) {
                    if (!onPageRow) {
                        listCursor += 4;
                        if (listCursor > 19 || isLastPage(true)) {
                            onPageRow = true;
                            tipScroller = null;
                        }
                    } else {
                        if (isPageEmpty(true)) {
                            showNoEquip();
                            return;
                        }
                        onPageRow = false;
                        listCursor = 0;
                    }
                    if (!onPageRow) {
                    showTip(boxItems);
                    }
                }
            } else if (KeyState.isLeftPressed()) {
                if (!inUpgradeMode) {
                    if (!onPageRow) {
                        listCursor--;
                        if (listCursor < 0 || listCursor % 4 == 4 - 1) {
                            listCursor += 4;
                            while (isLastPage(true)) {
                                listCursor--;
                            }
                        }
                        showTip(boxItems);
                    } else {
                        listPage--;
                        if (listPage < 0) {
                            listPage=5;
                        }

                    }
                } else {
                    // Switching stone kind is allowed only when both kinds are in stock. Otherwise
                    // loadStep stays on the one kind that exists. It toggles between 0 and 1.
                    if (stoneCounts[0] == 0 || stoneCounts[1] == 0) {
                         return;
                     }
                     loadStep--;
                     if (loadStep < 0){
                         loadStep = 1;
                     }
                     buildStoneTip();
                }
            } else if (KeyState.isRightPressed()) {
                if (!inUpgradeMode) {
                    if (!onPageRow) {
                        listCursor++;
                        if (listCursor % 4 == 0) {
                            listCursor -= 4;
                        } else if (isLastPage(true)) {
                            listCursor -= listCursor % 4;
                        }

                        showTip(boxItems);
                    } else {
                        listPage++;
                        if (listPage > 5) {
                            listPage = 0;
                        }
                    }
                } else {
                     if (stoneCounts[0] == 0 || stoneCounts[1] == 0) {
                         return;
                     }
                     loadStep++;
                     if (loadStep > 1) {
                         loadStep = 0;
                     }
                     buildStoneTip();
                }
            } else if (KeyState.isSelectPressed()) {
                if (inUpgradeMode) {
                    popupOpen = true;
                    popupCursor = 0;
                    boxLines[0] = "确定强化";
                    boxLines[1] = "取消";
                    popupItemCount = 2;
                    popupWidth = font.stringWidth(boxLines[0]) + 6;
                } else {
                    if (!onPageRow) {
                        if (boxItems.size() > 0) {
                            popupOpen = true;
                            popupCursor = 0;
                            boxLines[0] = "强化";
                            boxLines[1] = "取消";
                            popupItemCount = 2;
                            popupWidth = font.stringWidth(boxLines[0]) +
                                    6;
                        } else {
                            showDialog("背包中无装备强化", 0, (byte) 1);
                        }
                    }
                }
            } else {
                if (KeyState.isKeyPressed(10,true)) {
                    popupOpen = false;
                    tipScroller = null;
                    // Back leaves upgrade mode for the list, or leaves the screen entirely when
                    // not in upgrade mode.
                    if (inUpgradeMode) {
                        inUpgradeMode = false;
                        showTip(boxItems);
                    } else {
                        screenState = 12;
                        targetEquip = null;
                    }
                }
            }
        } else {
            if (KeyState.isUpPressed()) {
                popupCursor--;
                if (popupCursor < 0) {
                    popupCursor = popupItemCount - 1;
                }
            } else if (KeyState.isDownPressed()) {
                popupCursor++;
                if (popupCursor > popupItemCount - 1) {
                    popupCursor = 0;
                }
            } else if (KeyState.isSelectPressed()) {
                popupOpen = false;

                if (inUpgradeMode) {
                    if (popupCursor == 0) {
                        // Level 20 is the cap. The attempt is refused before any money or stones
                        // are charged.
                        if (targetEquip.enhanceLevel >= 20) {
                            showDialog("强化次数已达极限", 0, (byte) 1);
                            return;
                        }
                        Buff buff = targetEquip;
                        ItemCount stones = new ItemCount(loadStep,
                                                        stoneCounts[loadStep]);
                        Bag bag = player.bag;
                        int stoneKind = loadStep == 0 ? 0 : 1;
                        int cost = buff.getCost();
                        int ret;
                        // Result codes for the switch below: -1 not enough money, 0 not enough
                        // stones, 1 success, and -2, -3, -4 for the three failure outcomes. Money
                        // and a stone are charged only once both checks pass.
                        if (bag.amount < cost) {
                            ret = -1;
                        } else if (stones.getPower() > 0) {
                            bag.addAmount(-cost);
                            bag.removeItems(stones.type, stones.value, 1);
                            // The second stone kind and an unenhanced item always succeed
                            boolean success;
                            // A roll is needed only for the first stone kind on an item above
                            // level 0. Any item at level 0 or below, or any use of the second
                            // kind, always succeeds.
                            if (buff.enhanceLevel <= 0) {
                                success = true;
                            } else if (stoneKind != 0) {
                                success = true;
                            } else {
                                int roll = GameUtil.randomBelow(100, true);
                                if (buff.enhanceLevel > 8) {
                                    success = roll <= 1;
                                } else {
                                    // Success chance drops 10 points per level. At level 3 a roll
                                    // must be below 70, and at level 8 below 20. Levels 9 and up
                                    // fall to the roll <= 1 branch.
                                    success = roll < 100 - buff.enhanceLevel * 10;
                                }
                            }
                            if (success) {
                                buff.enhanceLevel++;
                                ret = 1;
                            } else if (buff.enhanceLevel <= 4) {
                                ret = -2;
                            } else if (buff.enhanceLevel <= 8) {
                                buff.enhanceLevel--;
                                ret = -3;
                            } else {
                                bag.removeEntry(buff);
                                ret = -4;
                            }
                        } else {
                            ret = 0;
                        }

                        switch (ret) {
                        case 1:
                            showDialog("强化成功", 0, (byte) 1);
                            break;
                        case 0:
                            showDialog("强化石数量不足", 0, (byte) 1);
                            break;
                        case -4:
                            // The item was taken out of the bag, so the old cursor could point
                            // past the list. Both the page and the cell go back to the start.
                            listCursor = 0;
                            listPage = 0;

                            showDialog("强化失败，装备消失", 0, (byte) 1);
                            break;
                        case -3:
                            showDialog("强化失败，强化等级被降低", 0,
                                               (byte) 1);
                            break;
                        case -2:
                            showDialog("强化失败", 0, (byte) 1);
                            break;
                        case -1:
                            showDialog("金钱不足", 0, (byte) 1);
                            soundEnabled = true;
                            break;
                        }


                        // Stone counts are tallied again after the stone is spent. This lets the
                        // next attempt see the new counts.
                        loadBagItems();
                        player.bag.tallyByKind(stoneCounts);

                        inUpgradeMode = false;
                        showTip(boxItems);
                        // If the list is now empty, screen 12 becomes the return target and the
                        // selected item is dropped.
                        if (boxItems.size() == 0) {
                            returnState = 12;
                            targetEquip = null;
                        }
                        return;

                    }
                } else {
                    if (popupCursor == 0) {
                        player.bag.tallyByKind(stoneCounts);
                        // Upgrading needs at least one stone of either kind.
                        if (stoneCounts[0] == 0 && stoneCounts[1] == 0) {
                            showDialog("没有强化石宝石", 0, (byte) 1);
                            return;
                        }
                        targetEquip = (Buff)boxItems.elementAt(listCursor);
                        inUpgradeMode = true;
                        loadStep = 0;
                        // Preselect the first stone kind, or the second one when no first-kind
                        // stones are in stock.
                        if (stoneCounts[0] == 0) {
                            loadStep = 1;
                        }
                        buildStoneTip();
                        return;

                    }
                }
            } else {
                if (KeyState.isKeyPressed(10, true)) {
                    popupOpen = false;
                }
            }
        }
    }


    /** Handles input on the shop screen. */
    private void handleShopInput() {
        if (!popupOpen) {
            if (KeyState.isUpPressed()) {
                if (!sellMode) {
                    // The shop grid is shopColumns wide with shopCellCount cells. Up and down wrap by
                    // whole rows: with 5 columns and 20 cells, 2 up gives 17.
                    shopCursor -= shopColumns;
                    if (shopCursor < 0) {
                        shopCursor += shopCellCount;
                    }
                    buildShopTip();
                    return;
                }
                if (!onPageRow) {
                    listCursor -= 4;
                    if (listCursor < 0) {
                        onPageRow = true;
                        tipScroller = null;
                    }
                } else {
                    if (isPageEmpty(false)) {
                        showNoEquip();
                        return;
                    }
                    onPageRow = false;
                    listCursor = 0;
                }
                if (!onPageRow) {
                    showTip(player.bag.items);
                }
            } else if (KeyState.isDownPressed()) {
                if (!sellMode) {
                    shopCursor += shopColumns;
                    if (shopCursor > shopCellCount - 1) {
                        shopCursor -= shopCellCount;
                    }
                    buildShopTip();
                    return;
                }
                if (!onPageRow) {
                    listCursor += 4;
                    if (listCursor > 19 || isLastPage(false)) {
                        onPageRow = true;
                        tipScroller = null;
                    }
                } else {
                    if (isPageEmpty(false)) {
                        showNoEquip();
                        return;
                    }
                    onPageRow = false;
                    listCursor = 0;
                }
                if (!onPageRow) {
                    showTip(player.bag.items);
                }
            } else if (KeyState.isLeftPressed()) {
                if (!sellMode) {
                    shopCursor--;
                    // Cell 0 wraps to the end of the first row. Any other cell that lands on the
                    // last column has come from column 0, so adding shopColumns keeps it in the same
                    // row.
                    if (shopCursor < 0) {
                        shopCursor = shopColumns - 1;
                    } else if (shopCursor % shopColumns == shopColumns - 1) {
                        shopCursor += shopColumns;
                    }
                    buildShopTip();
                    return;
                }
                if (!onPageRow) {
                    listCursor--;
                    if (listCursor < 0 || listCursor % 4 == 4 - 1) {
                        listCursor += 4;
                        while (isLastPage(false)) {
                            listCursor--;
                        }
                    }
                    showTip(player.bag.items);
                } else {
                    listPage--;
                    if (listPage < 0) {
                        listPage=5;
                    }

                }
            } else if (KeyState.isRightPressed()) {
                if (!sellMode) {
                    shopCursor++;
                    // Landing on column 0 means the cursor ran past the last column, so it goes
                    // back to that row's first cell.
                    if (shopCursor % shopColumns == 0) {
                        shopCursor -= shopColumns;
                    }
                    if (shopCursor < 0) {
                        shopCursor = 0;
                    }
                    buildShopTip();
                    return;
                }
                if (!onPageRow) {
                    listCursor++;
                    if (listCursor % 4 == 0) {
                        listCursor -= 4;
                    } else if (isLastPage(false)) {
                        listCursor -= listCursor % 4;
                    }

                    showTip(player.bag.items);
                } else {
                    listPage++;
                    if (listPage > 5) {
                        listPage = 0;
                    }
                }
            } else if (KeyState.isSelectPressed()) {
                if (sellMode) {
                    openListMenu(player.bag.items, (byte) 3);
                    return;
                }
                popupOpen = true;
                popupCursor = 0;
                if (shopType == 0) {
                    selectedDescriptor = null;
                    // Grid cells map to equipments by column. Column 0 uses firstColumnTier + row, the
                    // last column uses row + 76, and middle column c uses middleColumnTier + (c-1)*16 +
                    // 12 + row. With 6 columns, cursor 8 is row 1, column 2, which gives middleColumnTier
                    // + 29.
                    if (shopCursor %
                                shopColumns == 0) {
                        selectedDescriptor = itemDescriptors[firstColumnTier +
                                (shopCursor /
                                 shopColumns)];
                    } else {
                        if (shopCursor % shopColumns == shopColumns - 1) {
                            selectedDescriptor = itemDescriptors[
                                    (shopCursor / shopColumns) + 64 + 12];
                        } else {
                            selectedDescriptor = itemDescriptors[middleColumnTier +
                                    ( (shopCursor - 1) % shopColumns) * 16 +
                                    12 + shopCursor / shopColumns];
                        }
                    }
                    unitPrice = selectedDescriptor.price;
                    quantity = 1;
                    // The most the player can buy is money divided by unit price. For equipment it
                    // is capped at 1. A result of 0 blocks the purchase below.
                    maxQuantity = player.bag.amount / unitPrice;
                    if (maxQuantity > 1) {
                        maxQuantity = 1;
                    }
                } else if (shopType == tabSecond) {
                    selectedItemName = null;
                    selectedItemName = itemNames[shopCursor];
                    unitPrice = selectedItemName.value;
                    quantity = 1;

                    maxQuantity = player.bag.amount / unitPrice;
                }

                if (maxQuantity == 0) {
                    showDialog("金钱不足，不能购买", 0, (byte) 1);
                    soundEnabled = true;
                    popupOpen = false;
                    return;
                }

                boxLines[0] = "购买";
                boxLines[1] = "取消";
                popupItemCount = 2;
                popupWidth = font.stringWidth(boxLines[0]) + 6;
            } else {
                if (KeyState.isKeyPressed(10,true)) {
                    // Leaving the shop clears sell mode, so the next visit starts on the buy grid.
                    sellMode = false;
                    popupOpen = false;
                    tipScroller = null;
                    screenState = 12;
                    return;
                }
            }
        } else {
            if (KeyState.isUpPressed()) {
                popupCursor--;
                if (popupCursor < 0) {
                    popupCursor = popupItemCount - 1;
                }
            } else if (KeyState.isDownPressed()) {
                popupCursor++;
                if (popupCursor > popupItemCount - 1) {
                    popupCursor = 0;
                }
            } else if (KeyState.isLeftPressed()) {
                if (!sellMode) {
                    quantity--;
                    // Quantity cycles 0 to maxQuantity. The purchase below needs a quantity above
                    // 0.
                    if (quantity < 0) {
                        quantity = maxQuantity;
                    }
                }
            } else if (KeyState.isRightPressed()) {
                if (!sellMode) {
                    quantity++;
                    if (quantity > maxQuantity) {
                        quantity = 0;
                    }
                }
            } else if (KeyState.isSelectPressed()) {
                popupOpen = false;
                if (shopMenuShown) {
                    shopMenuShown = false;
                    // In the confirm menu the four entries open the shops for tabs tabSecond, 0
                    // and tabThird, or return to returnState.
                    switch (popupCursor) {
                    case 0:
                        openShop(tabSecond);
                        return;

                    case 1:
                        openShop(0);
                        return;
                    case 2:
                        openShop(tabThird);
                        return;

                    case 3:
                        screenState = returnState;
                        popupCursor = 0;

                        break;
                    default:
                        break;
                    }
                    return;
                }
                if (sellMode) {
                    // The bag index is page * 20 + cell. For example, page 1, cell 6 is item 26.
                    int ind = listPage * 20 + listCursor;
                    Object obj = player.bag.items.elementAt(ind);
                    if (popupCursor == 0) {
                        // Money is credited from unitPrice before the entry is removed. unitPrice
                        // is then zeroed so a stale price is not reused.
                        player.bag.addAmount(unitPrice);
                        unitPrice = 0;
                        player.bag.removeAt(ind);

                        if (obj instanceof ItemStack) {
                            adjustSlotCount( ( (ItemStack) obj).template, comboSlotCount,false);
                        }
                        // After removal the cursor steps back until it points at an existing item.
                        // If the page emptied, it moves to the previous page. If no page is left,
                        // the menu closes.
                        while(listPage * 20 + listCursor>player.bag.items.size()-1){
                            listCursor--;
                        }
                        if(listCursor<0){
                            listCursor=0;
                            listPage--;
                            if(listPage<0){
                                tipScroller = null;
                                listPage=0;
                                showNoEquip();
                            }
                        }
                        showTip(player.bag.items);
                    }
                    return;
                }
                if (popupCursor == 0 && quantity > 0) {
                    if (shopType == 0) {
                        // Money is deducted only when the bag accepted the item. For stacks, the
                        // slot count is adjusted by the same quantity.
                        if (player.bag.addBuff(new Buff(selectedDescriptor))) {
                            player.bag.addAmount( -unitPrice * quantity);
                        }
                    } else {
                        if (shopType == tabSecond) {
                            if (player.bag.addStack(selectedItemName, quantity)) {

                                player.bag.addAmount( -unitPrice * quantity);
                                adjustSlotCount(selectedItemName, quantity, true);
                            }
                        }
                    }
                    buildShopTip();
                }
            } else {
                if (KeyState.isKeyPressed(10,true)) {
                    if (shopMenuShown) {
                        shopMenuShown = false;
                        screenState = returnState;
                        popupCursor = 0;
                    }

                    popupOpen = false;

                }
            }
        }

    }


    private void layoutStatHelp() {
        // The help panel is 160 by 60 pixels, placed 9 right of and 130 below the origin.
        detailX = boxLeft + 9;
        detailY = boxTop + 130;
        detailWidth = 160;
        detailHeight = 60;

        StringBuffer sb = new StringBuffer();
        // Only attributes 0 to 3 have text. Any other index gives an empty tip.
        switch (statCursor) {
        case 0:
            sb.append("力量决定攻击力和暴击率。");
            break;
        case 1:
            sb.append("敏捷决定防御力和闪避率。");
            break;
        case 2:
            sb.append("智力决定魔法值上限和攻击力。");
            break;
        case 3:
            sb.append("耐力决定生命上限和防御力。");
            break;
        }
        tipScroller = new ScrollingText(sb.toString(),
                                                 detailWidth,
                                                 detailHeight,
                                                 font.getHeight() / 10,
                                                 font.getHeight(),
                                                 font);
    }



    private void buildEquippedTip() {
        byte slot = selectedEquipSlot();
        // The tip is anchored 28 and 16 pixels from the button for equipCursor. equipCursor must stay
        // within the 6 entries of equipSlotPositions.
        detailX = boxLeft + equipSlotPositions[equipCursor][0] + 28;
        detailY = boxTop + equipSlotPositions[equipCursor][1] + 16;
        if (player.equipment[slot] != null) {
            detailWidth = 96;
            detailHeight = 96;
            byte level = player.equipment[slot].enhanceLevel;
            // The "+level" suffix is added only when level is above 0.
            tipScroller = new ScrollingText(new StringBuffer().append(player.equipment[slot].template.describe()).append(level > 0 ? new StringBuffer().append("+").append(level).toString() : "").append("\n").append(player.equipment[slot].describe()).toString(), detailWidth, detailHeight, font.getHeight() / 10, font.getHeight(), font);
        } else {
            detailWidth = 0;
            detailHeight = 0;
            tipScroller = null;
        }
    }


    private void buildShopTip() {
        String text = "";
        if (shopType == 0) {
            detailWidth = 136;
            detailHeight = 34;
            detailX = boxLeft + 20;
            detailY = boxTop + 134;
            this.selectedDescriptor = null;
            if (shopCursor % shopColumns == 0) {
                // The first column indexes itemDescriptors from firstColumnTier by row. The last column
                // uses the fixed base 64 + 12 = 76 plus the row.
                this.selectedDescriptor = itemDescriptors[firstColumnTier + shopCursor / shopColumns];
            } else if (shopCursor % shopColumns == shopColumns - 1) {
                this.selectedDescriptor = itemDescriptors[shopCursor / shopColumns + 64 + 12];
            } else {
                // Middle columns map to blocks of 16 templates: middleColumnTier + 16 * (column - 1) + 12
                // + row. For example, with 4 columns and shopCursor 6 (row 1, column 2) this is
                // middleColumnTier + 16 + 12 + 1 = middleColumnTier + 29.
                this.selectedDescriptor = itemDescriptors[middleColumnTier + ((shopCursor - 1) % shopColumns << 4) + 12 + shopCursor / shopColumns];
            }

            tipTitle = this.selectedDescriptor.describe();
            ItemDescriptor item = this.selectedDescriptor;
            StringBuffer buffer = new StringBuffer(item.description);
            if (item.attackBonus > 0) {
                buffer.append(new StringBuffer().append("攻击+").append(item.attackBonus).toString());
            }
            if (item.defenseBonus > 0) {
                buffer.append(new StringBuffer().append("防御+").append(item.defenseBonus).toString());
            }
            if (item.hpBonus > 0) {
                buffer.append(new StringBuffer().append(",生命+").append(item.hpBonus).toString());
            }
            if (item.mpBonus > 0) {
                buffer.append(new StringBuffer().append(",魔法+").append(item.mpBonus).toString());
            }
            if (item.strBonus > 0) {
                buffer.append(new StringBuffer().append(",力量+").append(item.strBonus).toString());
            }
            if (item.dexBonus > 0) {
                buffer.append(new StringBuffer().append(",敏捷+").append(item.dexBonus).toString());
            }
            if (item.wisBonus > 0) {
                buffer.append(new StringBuffer().append(",智慧+").append(item.wisBonus).toString());
            }
            if (item.conBonus > 0) {
                buffer.append(new StringBuffer().append(",耐力+").append(item.conBonus).toString());
            }
            if (item.critRate > 0) {
                buffer.append(new StringBuffer().append(",暴击+").append(item.critRate).toString());
            }
            if (item.accuracyRate > 0) {
                buffer.append(new StringBuffer().append(",命中+").append(item.accuracyRate).toString());
            }
            if (item.evasionRate > 0) {
                buffer.append(new StringBuffer().append(",闪避+").append(item.evasionRate).toString());
            }
            buffer.append(".");
            // item.rarity is shown as the required level.
            buffer.append(new StringBuffer().append("\n需要等级:").append(item.requiredLevel).append("\n").append("价格:").append(item.price).toString());
            text = buffer.toString();
        } else if (shopType == tabSecond) {
            detailWidth = 136;
            detailHeight = 40;
            detailX = boxLeft + 24;
            detailY = boxTop + 126;
            selectedItemName = null;
            selectedItemName = itemNames[shopCursor];
            tipTitle = selectedItemName.describeColored();
            text = new StringBuffer().append(selectedItemName.description).append("\n").append("价格:").append(selectedItemName.value).toString();
        }
        // If shopType is neither 0 nor tabSecond, the panel reuses the previous tipTitle with
        // empty text.
        tipScroller = new ScrollingText(new StringBuffer().append(tipTitle).append("\n").append(text).toString(), detailWidth, detailHeight, font.getHeight() / 10, font.getHeight(), font);
    }


    private void buildStoneTip() {
        detailWidth = 138;
        detailHeight = 40;
        detailX = boxLeft + 20;
        detailY = boxTop + 150;
        tipTitle = ItemCount.STONE_NAMES[loadStep];
        String text = ItemCount.STONE_DESCS[loadStep];
        tipScroller = new ScrollingText(new StringBuffer().append(tipTitle).append("\n").append(text).toString(), detailWidth, detailHeight, font.getHeight() / 10, font.getHeight(), font);
    }


    private void showTip(Vector vector) {
        if (vector.size() > 0) {
            detailWidth = 84;
            detailHeight = 64;
            detailX = boxLeft + 40;
            detailY = boxTop + 60;
            // Entries are paged 20 at a time. listCursor + listPage * 20 must be below
            // vector.size(), or elementAt throws.
            Object item = vector.elementAt(listCursor + listPage * 20);
            String text = "";
            if (item instanceof ItemStack) {
                tipTitle = ((ItemStack) item).template.describeColored();
                text = ((ItemStack) item).template.description;
                if (sellMode) {
                    // The resale line shown in the tip is template.value / 5. Buffs use price / 5,
                    // Gem and ItemCount show a flat 100, and Resource shows no resale line.
                    text = new StringBuffer().append(text).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(((ItemStack) item).template.value / 5).append("。").toString();
                }
            } else if (item instanceof Buff) {
                byte level = ((Buff) item).enhanceLevel;
                tipTitle = new StringBuffer().append(((Buff) item).template.describe()).append(level > 0 ? new StringBuffer().append("+").append(level).toString() : "").toString();
                text = ((Buff) item).describe();
                if (sellMode) {
                    text = new StringBuffer().append(text).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(((Buff) item).template.price / 5).append("。").toString();
                }
            } else if (item instanceof Gem) {
                tipTitle = ((Gem) item).name;
                text = ((Gem) item).description;
                if (sellMode) {
                    text = new StringBuffer().append(text).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(100).append("。").toString();
                }
            } else if (item instanceof ItemCount) {
                tipTitle = ((ItemCount) item).name;
                text = ((ItemCount) item).description;
                if (sellMode) {
                    text = new StringBuffer().append(text).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(100).append("。").toString();
                }
            } else if (item instanceof Resource) {
                tipTitle = ((Resource) item).materialName;
                text = ((Resource) item).description;
            }

            tipScroller = new ScrollingText(new StringBuffer().append(tipTitle).append("\n").append(text).toString(), detailWidth, detailHeight, font.getHeight() / 10, font.getHeight(), font);
        } else {
            tipScroller = null;
        }
    }


    private void buildSkillTip() {
        detailX = boxLeft + 8;
        // Cursors 3 to 5 put the tip near the top, and 0 to 2 near the bottom. Skills are indexed
        // skillPage * 6 + gridCursor, six per page.
        if (gridCursor > 2) {
            detailY = boxTop + 10;
        } else {
            detailY = boxTop + 116;
        }

        detailWidth = 160;
        detailHeight = 70;
        tipTitle = PlayerRole.skillTable[skillPage * 6 + gridCursor].name;
        tipScroller = new ScrollingText(new StringBuffer().append("<c=00ff00,0,1>").append(tipTitle).append("</c>\n").append(PlayerRole.skillTable[skillPage * 6 + gridCursor].label).toString(), detailWidth, detailHeight, font.getHeight() / 10, font.getHeight(), font);
    }


    private void buildTaskTip(boolean main, int taskId) {
        detailX = boxLeft + 12;
        detailY = boxTop + 90;
        detailWidth = 154;
        detailHeight = 60;
        String text = null;
        // With no tasks (taskCount 0 or less), no panel is shown.
        if (taskCount > 0) {
            if (!main) {
                switch (taskId) {
                    case 0:
                        // Most tasks read the bag count for taskId + 1. Task 0 reads id 2, and
                        // tasks 3 and 8 read the wolfKills and demonKills counters instead.
                        int count = player.bag.countOf(2);
                        text = new StringBuffer().append("得到兽骨").append(count).toString();
                        break;
                    case 2:
                        count = player.bag.countOf(4);
                        text = new StringBuffer().append("已得到魔精").append(count).toString();
                        break;
                    case 3:
                        text = new StringBuffer().append("已杀死狼").append(this.wolfKills).toString();
                        break;
                    case 4:
                        count = player.bag.countOf(5);
                        text = new StringBuffer().append("已得到包裹").append(count).toString();
                        break;
                    case 5:
                        count = player.bag.countOf(6);
                        text = new StringBuffer().append("已得到蜘蛛丝").append(count).toString();
                        break;
                    case 6:
                        count = player.bag.countOf(7);
                        text = new StringBuffer().append("已得到育母蜘蛛丝").append(count).toString();
                        break;
                    case 7:
                        count = player.bag.countOf(8);
                        text = new StringBuffer().append("已得到爪子").append(count).toString();
                        break;
                    case 8:
                        text = new StringBuffer().append("已杀死恶魔").append(demonKills).toString();
                        break;
                    case 10:
                        count = player.bag.countOf(11);
                        text = new StringBuffer().append("已得到皮毛").append(count).toString();
                        break;
                    case 11:
                        count = player.bag.countOf(12);
                        text = new StringBuffer().append("已得到寒铁").append(count).toString();
                        break;
                    case 13:
                        count = player.bag.countOf(14);
                        text = new StringBuffer().append("已得到萨钢").append(count).toString();
                        break;
                    case 14:
                        count = player.bag.countOf(15);
                        text = new StringBuffer().append("已得到铠甲").append(count).toString();
                        break;
                }
            } else {
                switch (taskId) {
                    case 6:
                        int count = player.bag.countOf(4);
                        text = new StringBuffer().append("已得到魔精").append(count).toString();
                        break;
                    case 9:
                        count = player.bag.countOf(9);
                        text = new StringBuffer().append("已得到冰晶").append(count).toString();
                        break;
                    case 16:
                        text = new StringBuffer().append("已得到蜘蛛丝").append(player.bag.countOf(6)).append(";已得到冰晶").append(player.bag.countOf(9)).append(";已得到萨钢").append(player.bag.countOf(14)).toString();
                        break;
                }
            }

            // taskIndex serves as an index into tasks here. If taskId matches no case, text stays null
            // and only the task's title and description are shown.
            tipScroller = new ScrollingText(new StringBuffer().append(tasks[taskIndex].title).append("\n").append(tasks[taskIndex].description).append(text == null ? "" : new StringBuffer().append("\n").append(text).toString()).toString(), detailWidth, detailHeight, this.font.getHeight() / 10, this.font.getHeight(), this.font);
        } else {
            tipScroller = null;
        }
    }


    private void openBindMenu() {
        popupOpen = true;
        popupCursor = 0;
        boxLines[0] = "绑定";
        boxLines[1] = "预览";
        boxLines[2] = "撤销";
        boxLines[3] = "取消";
        popupItemCount = 4;
        popupWidth = font.stringWidth(boxLines[0]) + 6;
    }


    private void confirmBindMenu() {
        popupOpen = false;
        // The cursor values follow the openBindMenu label order. Index 3 (cancel) only closes the
        // menu.
        if (popupCursor == 0) {
            comboEditLevel = 1;
            comboSlot = 0;
        } else if (popupCursor == 1) {
            GameUtil.halfTickCount = 0;
            previewPlaying = true;
            // The preview starts from the selected combo selectedCombo at previewMove 0.
            previewCombo = selectedCombo;
            previewMove = 0;
        } else if (popupCursor == 2) {
            // Undo removes the last move of combo selectedCombo and checks it against player.comboLimit.
            player.comboHits[selectedCombo].removeLast();
            player.comboHits[selectedCombo].checkLimit(player.comboLimit);
        }
    }


    private void openSkillMenu() {
        popupOpen = true;
        popupCursor = 0;
        // Bind is offered only when the skill's bindable flag is set and its level is above 0.
        // Otherwise the menu has just two entries.
        if (PlayerRole.skillTable[skillPage * 6 + gridCursor].bindable && PlayerRole.skillTable[skillPage * 6 + gridCursor].level > 0) {
            boxLines[0] = "升级";
            boxLines[1] = "绑定";
            boxLines[2] = "取消";
            popupItemCount = 3;
        } else {
            boxLines[0] = "升级";
            boxLines[1] = "取消";
            popupItemCount = 2;
        }

        popupWidth = font.stringWidth(boxLines[0]) + 6;
    }


    private void confirmSkillMenu() {
        if (popupOpen) {
            popupOpen = false;
            if (popupCursor == 0) {
                if (player.bonusPoints > 0) {
                    UnitStats skill;
                    // The order of checks decides the message: points first, then canAdvance, then
                    // levelUp. A skill point is spent only when levelUp returns true.
                    if ((skill = PlayerRole.skillTable[skillPage * 6 + gridCursor]).canAdvance()) {
                        if (skill.levelUp()) {
                            player.updateStats(false);
                            player.bonusPoints--;
                            // Only the skill at flat index 9 triggers this pass. It runs over the
                            // 8 slots whose slotFlags flag is set and whose slotIds is not
                            // negative.
                            if (skillPage * 6 + gridCursor == 9) {
                                int index = 0;
                                while (index < 8) {
                                    if (player.slotFlags[index] && player.slotIds[index] >= 0) {
                                        player.setSkillSlot(index, player.slotIds[index]);
                                        player.clearSlot(index);
                                    }
                                    index++;
                                }
                            }
                        } else {
                            showDialog("最高等级", 0, (byte) 1);
                        }
                    } else {
                        showDialog("前面技能需到5级", 0, (byte) 1);
                    }
                } else {
                    showDialog("技能点不足", 0, (byte) 1);
                }
            }

            // Index 1 means bind only in the three-button menu. In the two-button menu index 1 is
            // cancel, and it just closes.
            if (popupItemCount > 2 && popupCursor == 1) {
                tipScroller = null;
                choosingSlot = true;
                slotCursor = 0;
            }
        }
    }


    private void collectEquipForSlot() {
        if (boxItems == null) {
            boxItems = new Vector(5);
        }

        boxItems.removeAllElements();
        int index = 0;
        for (; index < player.bag.items.size(); ++index) {
            Buff buff;
            // A Buff's template.slot is the slot it fits. The same value is passed to
            // equip and stored in equipCursor.
            if (player.bag.items.elementAt(index) instanceof Buff && (buff = (Buff) player.bag.items.elementAt(index)).template.slot == selectedEquipSlot()) {
                boxItems.addElement(buff);
            }
        }

        // An empty result closes the menu. Otherwise the list opens on its first entry with its
        // tip shown.
        if (boxItems.size() <= 0) {
            showNoEquip();
        } else {
            listMode = 1;
            listCursor = 0;
            showTip(boxItems);
        }
    }


    private void useListItem(Vector vector) {
        // This uses the same paged index as showTip, so the action applies to the entry whose tip
        // is on screen.
        Object item = vector.elementAt(20 * listPage + listCursor);
        popupOpen = false;
        if (item instanceof Buff) {
            Buff buff = (Buff) item;
            if (popupCursor == 0) {
                player.equip(buff.template.slot, buff);
                equipCursor = buff.template.slot;
                listMode = 0;
                buildEquippedTip();
            } else if (popupCursor == 1) {
                player.bag.removeEntry(buff);
            }
        } else if (item instanceof ItemStack) {
            ItemStack stack = (ItemStack) item;
            if (popupCursor == 0) {
                applyItem(stack);
                player.bag.reduceEntry(stack, 1);
                adjustSlotCount(stack.template, 1, false);
            } else if (popupCursor == 1) {
                player.bag.removeEntry(stack);
                // stack.count is passed as the count shown for the discarded stack.
                adjustSlotCount(stack.template, stack.count, false);
            } else if (popupCursor == 2) {
                choosingSlot = true;
                slotCursor = 0;
            }
        } else if (item instanceof Gem) {
            Gem gem = (Gem) item;
            // Gems of quality 3 get the default menu in openListMenu, so cursor 0 discards them
            // here rather than combining.
            if (gem.getQuality() == 3) {
                if (popupCursor == 0) {
                    player.bag.removeEntry(gem);
                }
            } else if (popupCursor == 0) {
                Bag bag = player.bag;
                int total = 0;
                int size = bag.items.size();
                byte kind = gem.type;
                // Every bag entry is cast to Effect here, so the bag must hold only Effects. The
                // sum also counts the selected gem itself. It skips type 0 and only adds entries
                // with the same type and value.
                for (int idx = 0; idx < size; idx++) {
                    Effect other = (Effect) bag.items.elementAt(idx);
                    if (kind == other.type) {
                        switch (kind) {
                            case 0:
                                break;
                            default:
                                if (gem.value == other.value) {
                                    total += other.getPower();
                                }
                                break;
                        }
                    }
                }

                matchingPower = total;
                // Three units of matching power make one combine. For example, a total of 7 allows
                // 2, and a total of 2 gives 0, which shows the shortage dialog instead of the
                // confirm box.
                maxQuantity = matchingPower / 3;
                if (maxQuantity > 0) {
                    awaitingConfirm = true;
                    quantity = maxQuantity;
                } else {
                    awaitingConfirm = false;
                    maxQuantity = 0;
                    showDialog("宝石数量不足", 1000, (byte) 1);
                }
            } else if (popupCursor == 1) {
                player.bag.removeEntry(gem);
            }
        } else if (item instanceof Resource) {
        } else if (popupCursor == 0) {
            player.bag.removeAt(listCursor);
        }

        // Removing an entry can leave the flat index listPage * 20 + listCursor past the end of the
        // vector, so listCursor steps back until it lands on a valid entry. On an empty vector it
        // goes negative, which the check below turns into a move to the previous page.
        do {
            if (listPage * 20 + listCursor <= vector.size() - 1) {
                break;
            }
            listCursor--;


        } while (true);
        // A negative listCursor means the current page of 20 ran out: the cursor goes back to
        // entry 0 of the previous page. If there is no previous page, the tip and the list menu
        // are closed.
        if (listCursor < 0) {
            listCursor = 0;
            listPage--;
            if (listPage < 0) {
                tipScroller = null;
                pageOpen = false;
                listPage = 0;
                showNoEquip();
            }
        }

        showTip(vector);
    }


    private void handleReviveInput() {
        if (KeyState.isSelectPressed()) {
            Bag bag;
            // Costs 5000 from bag.amount. A shortfall shows a dialog and sets soundEnabled
            // instead.
            if ((bag = player.bag).amount >= 5000) {
                player.bag.addAmount(-5000);
                gameStarted = false;
                player.reset();
                screenState = 12;
            } else {
                showDialog("金钱不足", 0, (byte) 1);
                soundEnabled = true;
            }
        } else if (KeyState.isKeyPressed(10, true)) {
            player.reset();
            KeyState.clearKeys();
            releaseAssets();
            loadMenuAssets();
            coverCursor = 1;
            // Derived from coverCursor. With coverCursor 1 this is (1 + 1) * 5 - 1 = 9.
            animationStep = (coverCursor + 1) * 5 - 1;
        }
    }


    private void openListMenu(Vector vector, byte listType) {
        // A null vector still opens the menu; the listType 2 branch does not read the vector. An
        // empty vector opens nothing.
        if (vector == null || vector.size() != 0) {
            popupOpen = true;
            popupCursor = 0;
            if (listType == 3) {
                if (sellMode) {
                    Effect effect = (Effect) vector.elementAt(listPage * 20 + listCursor);
                    switch (effect.type) {
                        case 0:
                            boxLines[0] = "出售";
                            boxLines[1] = "取消";
                            popupItemCount = 2;
                            unitPrice = ((Buff) effect).template.price / 5;
                            break;
                        case 3:
                            boxLines[0] = "出售";
                            boxLines[1] = "取消";
                            popupItemCount = 2;
                            // Integer division happens before the multiply. For example, value 23
                            // with count 3 gives 23 / 5 * 3 = 4 * 3 = 12.
                            unitPrice = ((ItemStack) effect).template.value / 5 * ((ItemStack) effect).count;
                            comboSlotCount = effect.getPower();
                            break;
                        case 4:
                            // Type 4 entries cannot be sold, so the menu stays closed.
                            popupOpen = false;
                            break;
                        default:
                            boxLines[0] = "出售";
                            boxLines[1] = "取消";
                            popupItemCount = 2;
                            // Types other than 0, 3 and 4 sell for 100 per unit of power.
                            unitPrice = effect.getPower() * 100;
                            comboSlotCount = effect.getPower();
                            break;
                    }
                } else {
                    Object item;
                    if ((item = vector.elementAt(listPage * 20 + listCursor)) instanceof Buff) {
                        boxLines[0] = "装备";
                        boxLines[1] = "丢弃";
                        boxLines[2] = "取消";
                        popupItemCount = 3;
                    } else if (item instanceof ItemStack) {
                        // Use kinds below 3 get the four-button menu. In useListItem, cursor 0 uses
                        // the item, 1 discards it and 2 opens the bottom bar.
                        if (((ItemStack) item).template.useKind < 3) {
                            boxLines[0] = "食用";
                            boxLines[1] = "丢弃";
                            boxLines[2] = "快键";
                            boxLines[3] = "取消";
                            popupItemCount = 4;
                        } else {
                            setDiscardLabels();
                        }
                    } else if (item instanceof Gem) {
                        if (((Gem) item).getQuality() < 3) {
                            boxLines[0] = "合成";
                            boxLines[1] = "丢弃";
                            boxLines[2] = "取消";
                            popupItemCount = 3;
                        } else {
                            setDiscardLabels();
                        }
                    } else {
                        // Type 4 entries get no menu outside sell mode either.
                        if (((Effect) item).type != 4) {
                            setDiscardLabels();
                        } else {
                            popupOpen = false;
                        }
                    }
                }
            } else if (listType == 2) {
                // The labels depend on whether the current slot already holds an item: equip for
                // an empty slot, swap or remove otherwise.
                if (player.equipment[selectedEquipSlot()] == null) {
                    boxLines[0] = "装备";
                    boxLines[1] = "取消";
                    popupItemCount = 2;
                } else {
                    boxLines[0] = "换装";
                    boxLines[1] = "取下";
                    boxLines[2] = "取消";
                    popupItemCount = 3;
                }
            }

            // The button width comes from the first label only, plus 6 pixels. The other labels
            // are assumed to fit.
            popupWidth = font.stringWidth(boxLines[0]) + 6;
        }
    }



	private void drawVolumeMenu(Graphics graphics) {
		drawRegion(graphics, boxLeft, boxTop, boxWidth, boxHeight);
		graphics.setClip(boxLeft, boxTop, boxWidth, boxHeight);
		graphics.setColor(0x884022);
		KeyState.prepareGraphics(graphics);
		GameUtil.drawCenteredText(graphics, volumeMenuLabels[0], 240, boxTop + 10, -1, font);
		if (volumeLevel > 0) {
			GameUtil.drawCenteredText(graphics, volumeMenuLabels[1], 240, boxTop + 140, -1, font);
		} else {
			GameUtil.drawCenteredText(graphics, volumeMenuLabels[2], 240, boxTop + 140, -1, font);
		}
		// Shift binds looser than subtraction, so this is (boxWidth - 69) / 2. The four bars sit 20
		// px apart and are 9 px wide, so the row spans 3*20 + 9 = 69 px. boxWidth acts as the board
		// width here.
		int startX = boxLeft + (boxWidth - 60 - 9 >> 1);
		int centerY = boxTop + (boxHeight >> 1);

		for (int i = 0; i < 4; i++) {
			drawClippedImage(graphics, volumeBarBgImage, startX + i * 20, centerY, i * 9, 0, 9, 14);
			// volumeLevel runs from 0 to 4, bounded by volumeSteps.length - 1, and fills that many of
			// the four bars.
			if (i < volumeLevel) {
				drawClippedImage(graphics, volumeBarImage, startX + i * 20, centerY, i * 9, 0, 9, 14);
			}
		}

		// The clip is restored here because the bar loop left it narrowed to the last bar.
		graphics.setClip(boxLeft, boxTop, boxWidth, boxHeight);
		if (volumeLevel > 0) {
			// The left arrow appears only above volumeLevel 0, and the right arrow only below the top
			// level. halfTickCount % 3 nudges each arrow 0 to 2 px outward to make it twitch. The
			// vertical term centres the arrow on the 14 px bar.
			GameUtil.drawRotatedRegion(graphics, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 0,
					startX - 15 - arrowImages[1].getWidth() - GameUtil.halfTickCount % 3, centerY + (14 - arrowImages[1].getHeight() >> 1));
		}

		if (volumeLevel < volumeSteps.length - 1) {
			GameUtil.drawRotatedRegion(graphics, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 2,
					startX + 24 + 60 + GameUtil.halfTickCount % 3, centerY + (14 - arrowImages[1].getHeight() >> 1));
		}

		drawSystemCorner(graphics);
	}


	private void drawWorld(Graphics graphics) {
		int currentStage;
		if (this.tileMap != null) {
			TileMap tileMap = this.tileMap;
			int tmpX = 0;
			int tmpY = 0;
			graphics.setClip(0, 0, tileMap.viewWidth, tileMap.viewHeight);
			short scrollX = tileMap.scrollX;
			short scrollY = tileMap.scrollY;
			int baseX = scrollX + tileMap.offsetX;
			int baseY = scrollY + tileMap.offsetY;
			// When mapType is 1 the map is a list of placed tile images, with the high nibble of
			// each type picking the image. Any other type is filled with the mapFlags colour and
			// then drawn with the back layer.
			if (tileMap.mapType == 1) {
				for (int i = 0; i < tileMap.animTypes.length; i++) {
					Image image = tileMap.tileImages[TileMap.highNibble((int) tileMap.animTypes[i])];
					if (GameUtil.rectsOverlap(baseX, baseY, tileMap.viewWidth, tileMap.viewHeight,
							tileMap.animX[i], tileMap.animY[i], image.getWidth(), image.getHeight())) {
						GameUtil.drawRotatedImage(graphics, image,
								tmpX + (tileMap.animX[i] - baseX),
								tmpY + (tileMap.animY[i] - baseY),
								TileMap.lowNibble(tileMap.animTypes[i]));
					}
				}
			} else {
				graphics.setColor(tileMap.mapFlags);
				graphics.fillRect(0, 0, tileMap.viewWidth, tileMap.viewHeight);
				tileMap.draw(graphics, 0, 0, false);
			}

			SpriteBase swapBuf;

			int bottom;
			int spriteIndex;
			int i;
			// Kinds 4 and 5 are painted before the ripples and the depth-sorted sprites, so those
			// draw over them.
			for (spriteIndex = 0; spriteIndex < this.visibleSprites.size(); spriteIndex++) {
				if ((swapBuf = (SpriteBase) this.visibleSprites.elementAt(spriteIndex)) != null && !swapBuf.defeated
						&& (swapBuf.kind == 4 || swapBuf.kind == 5)) {
					i = this.cameraX;
					bottom = this.cameraY;
					swapBuf.paint(graphics, i, bottom, this.tileMap.getOffsetX(), this.tileMap
							.getOffsetY());
				}
			}

			GameUtil.resetClip(graphics, 240, 320);

			Ripple ripple;
			for (int bottom2 = 0; bottom2 < this.pickups.size(); bottom2++) {
				(ripple = (Ripple) this.pickups.elementAt(bottom2)).draw(graphics, this.bagImage, this.shadowImage,
						this.coinImage,
						this.cameraX + this.tileMap.getOffsetX(),
						this.cameraY + this.tileMap.getOffsetY());
				if (ripple.isNear(this.player.x + 6, this.player.y + 3)) {
					this.player.pickUp(ripple);
					// The index is stepped back after the removal so the element that shifts into
					// this slot is not skipped. A ripple is collected when it is near a point
					// offset (+6, +3) from the player's position.
					this.pickups.removeElementAt(bottom2);
					--bottom2;
				}
			}

			SpriteBase sprite;
			int bottom3;
			int key;
			SpriteBase swap;
			for (spriteIndex = 0; spriteIndex < this.visibleSprites.size(); spriteIndex++) {
				if ((sprite = (SpriteBase) this.visibleSprites.elementAt(spriteIndex)) != null && !sprite.defeated
						&& sprite.kind != 3
						&& sprite.kind != 12
						&& sprite.kind != 4
						&& sprite.kind != 5) {
					// move the remaining sprite with the smallest bottom edge here so lower sprites are drawn on top
					i = sprite.y + sprite.height;
					bottom = spriteIndex;
					if (spriteIndex < this.visibleSprites.size() - 1) {
						for (bottom3 = spriteIndex + 1; bottom3 < this.visibleSprites.size(); bottom3++) {
							if ((swap = (SpriteBase) this.visibleSprites.elementAt(bottom3)) != null && !swap.defeated
									&& swap.kind != 3
									&& swap.kind != 12
									&& swap.kind != 4
									&& swap.kind != 5
									&& (key = swap.y + swap.height) < i) {
								i = key;
								bottom = bottom3;
							}
						}

						if (bottom != spriteIndex) {
							Object swapBuf2 = this.visibleSprites.elementAt(bottom);
							this.visibleSprites.setElementAt(swapBuf2, spriteIndex);
							this.visibleSprites.setElementAt(sprite, bottom);
						}
					}

					sprite = (SpriteBase) this.visibleSprites.elementAt(spriteIndex);
					bottom = this.cameraX;
					i = this.cameraY;
					sprite.paint(graphics, bottom, i, this.tileMap.getOffsetX(), this.tileMap.getOffsetY());
				}
			}

			// Kinds 3 and 12 are painted after the sorted sprites and so always appear on top of
			// them.
			for (spriteIndex = 0; spriteIndex < this.visibleSprites.size(); spriteIndex++) {
				if ((sprite = (SpriteBase) this.visibleSprites.elementAt(spriteIndex)) != null && !sprite.defeated
						&& (sprite.kind == 3 || sprite.kind == 12)) {
					bottom = this.cameraX;
					i = this.cameraY;
					sprite.paint(graphics, bottom, i, this.tileMap.getOffsetX(), this.tileMap.getOffsetY());
				}
			}

			tileMap = this.tileMap;
			tmpX = 0;
			tmpY = 0;
			if (tileMap.mapType == 1) {
				for (i = 0; i < tileMap.effectTypes.length; i++) {
					Image image = tileMap.tileImages[TileMap.highNibble((int) tileMap.effectTypes[i])];
					if (GameUtil.rectsOverlap(tileMap.scrollX, tileMap.scrollY, tileMap.viewWidth, tileMap.viewHeight,
							tileMap.effectX[i], tileMap.effectY[i], image.getWidth(), image.getHeight())) {
						GameUtil.drawRotatedImage(graphics, image,
								tmpX + (tileMap.effectX[i] - tileMap.scrollX) + tileMap.offsetX,
								tmpY + (tileMap.effectY[i] - tileMap.scrollY) + tileMap.offsetY,
								TileMap.lowNibble(tileMap.effectTypes[i]));
					}
				}
			} else {
				// The foreground layer goes over all sprites.
				tileMap.draw(graphics, 0, 0, true);
			}

			// The loop stops at the first entry whose counter in scrollerPositions[1] is not positive, so
			// later entries are not drawn.
			for (spriteIndex = 0; spriteIndex < 3 && this.scrollerPositions[1][spriteIndex] > 0; spriteIndex++) {
				this.scrollers[spriteIndex].paint(graphics, this.scrollerPositions[0][spriteIndex], 320 - (spriteIndex + 1) * this.font.getHeight() - 24);
			}

			KeyState.prepareGraphics(graphics);
			if (this.tipState > 0) {
				graphics.setClip(113, 3, 118, this.rowHeight);
				GameUtil.drawShadowText(graphics, this.tipText, 235 - this.tipScrollX,
						3 + (this.rowHeight - this.font.getHeight() >> 1), -1, 0);
			} else {
				int hpBarTop;
				int y;
				if (this.bossBarVisible) {
					if (this.scriptState == 0 && !this.player.defeated) {
						GameUtil.drawShadowText(graphics, this.bossName, 240 - this.font.stringWidth(this.bossName), 1, 0, 16777215);
						graphics.setClip(this.bossBarX, this.bossBarY, 57, 9);
						graphics.setColor(4013368);
						graphics.fillRect(this.bossBarX + 1, this.bossBarY + 1, 55, 7);
						graphics.setColor(16776960);
						// Fill width is bossHp scaled to 55 px, so bossMaxHp must not be zero.
						// For example, 30 of 60 gives 27 px.
						graphics.fillRect(this.bossBarX + 1, this.bossBarY + 1, this.bossHp * 55 / this.bossMaxHp, 7);
						graphics.setColor(15976556);
						graphics.drawLine(this.bossBarX + 1, this.bossBarY + 1, this.bossBarX + this.bossHp * 55 / this.bossMaxHp, this.bossBarY + 1);
						graphics.drawLine(this.bossBarX + 1, this.bossBarY + 8 - 1, this.bossBarX + this.bossHp * 55 / this.bossMaxHp, this.bossBarY + 8 - 1);
						graphics.setColor(15960172);
						graphics.drawLine(this.bossBarX + 1, this.bossBarY, this.bossBarX + 56 - 1, this.bossBarY);
						graphics.drawLine(this.bossBarX + 1, this.bossBarY + 8, this.bossBarX + 56 - 1, this.bossBarY + 8);
						graphics.drawLine(this.bossBarX, this.bossBarY + 1, this.bossBarX, this.bossBarY + 8 - 1);
						graphics.drawLine(this.bossBarX + 56, this.bossBarY + 1, this.bossBarX + 56, this.bossBarY + 8 - 1);
					}
				} else {
					y = 240 + this.focusHeight;
					hpBarTop = 0;
					GameUtil.drawShadowText(graphics, this.stageTitle, y, hpBarTop, 0, 16777215);
				}
			}

			if (this.minimapVisible) {
				this.drawMinimap(graphics);
			}

			this.drawStatusBars(graphics);
			if (this.quickBarHidden) {
				// While quickBarHidden, quickBarOffset climbs by 4 and falls back to 40 once it reaches 50,
				// so it cycles between 40 and 52. Otherwise it sinks by 2 down to 0. The value
				// pushes the quick-slot bar down from y 298.
				if (this.quickBarOffset < 50) {
					this.quickBarOffset += 4;
				} else {
					this.quickBarOffset = 40;
				}
			} else if (this.quickBarOffset > 0) {
				this.quickBarOffset -= 2;
			} else {
				this.quickBarOffset = 0;
			}

			if (!this.choosingSlot) {
				this.drawQuickSlots(graphics, true, 36, this.boxLeft + 44, 298 + this.quickBarOffset);
			}

			GameUtil.resetClip(graphics, 240, 320);
			i = this.systemImage.getWidth();
			bottom = this.systemImage.getHeight() >> 1;
			// On stages 100, 701 and 702 the shop label, the corner icons and the bottom banner
			// are all skipped.
			if ((currentStage = ScriptInterpreter.getGlobal(globalKeys[1]).asInt()) != 100 && currentStage != 701 && currentStage != 702) {
				graphics.setColor(-1);
				// The label's right edge sits two CJK character widths plus 2 px in from the right
				// screen edge.
				GameUtil.drawOutlinedText(graphics, "\u5546\u5e97", 240 - this.chineseCharWidth - this.chineseCharWidth - 2,
						296 - this.fontHeight, -1, 0, (byte) 1);
				if (screenState != 18 && screenState != 26 && screenState != 25 && screenState != 15) {
					if (screenState != 22) {
						// Anchor 40 is BOTTOM|RIGHT and anchor 36 is BOTTOM|LEFT, both measured
						// from the bottom-right screen corner.
						graphics.drawImage(this.slotPageIcon, 240, 320, 40);
						if (this.slotPage > 0) {
							graphics.drawImage(this.slotPage2Icon, 240 - this.slotPageIcon.getWidth(), 320, 36);
						}
					}
				} else {
					this.drawSystemCorner(graphics);
				}

				if (screenState != 22) {
					// Only the top half of systemImage is shown, pinned to the screen bottom.
					drawClippedImage(graphics, this.systemImage, 0, 320 - bottom,
							0, 0, i, bottom);
				}
			}
		}
	}


	private void drawMinimap(Graphics graphics) {
		// minimapWidth serves as the minimap width and minimapHeight as its height. By default the
		// minimap is centred on the 240x320 screen.
		int offX = 240 - this.minimapWidth >> 1;
		int offY = 320 - this.minimapHeight >> 1;
		int shift;
		// A map wider than 225 px is shifted so the player's scaled position sits at the centre.
		// Its left edge is then kept at most 15 px from the screen edge. The vertical block does
		// the same above 305 px.
		if (this.minimapWidth > 225) {
			int pixelLimit = 15;
			// Map coordinates are scaled by minimap size / map pixel size, so map.pixelWidth and
			// map.pixelHeight must be nonzero.
			shift = this.player.x * this.minimapWidth / this.tileMap.pixelWidth;
			int shift2 = shift - (this.minimapWidth >> 1);
			offX -= shift2;
			if (offX > pixelLimit) {
				offX = pixelLimit;
			} else if (this.minimapWidth - 240 + offX < pixelLimit) {
				offX = 240 - this.minimapWidth - pixelLimit;
			}
		}

		if (this.minimapHeight > 305) {
			int pixelLimit = 15;
			shift = this.player.y * this.minimapHeight / this.tileMap.pixelHeight;
			int shift2 = shift - (this.minimapHeight >> 1);
			offY -= shift2;
			if (offY > pixelLimit) {
				offY = pixelLimit;
			} else if (320 - offY - this.minimapHeight > pixelLimit) {
				offY = 320 - this.minimapHeight - pixelLimit;
			}
		}

		KeyState.prepareGraphics(graphics);
		GameUtil.drawPixels(graphics, this.minimapData, offX, offY, this.minimapWidth, this.minimapHeight, 0, true);
		graphics.setColor(16776960);
		int playerX = offX + this.player.x * this.minimapWidth / this.tileMap.pixelWidth;
		int playerY = offY + this.player.y * this.minimapHeight / this.tileMap.pixelHeight;
		// The player marker cycles through three ring sizes every 6 half-ticks.
		if (GameUtil.halfTickCount % 6 < 2) {
			graphics.drawRoundRect(playerX - 1, playerY - 1, 2, 2, 1, 1);
		} else if (GameUtil.halfTickCount % 6 < 4) {
			graphics.drawRoundRect(playerX - 2, playerY - 2, 4, 4, 2, 2);
		} else if (GameUtil.halfTickCount % 6 < 6) {
			graphics.drawRoundRect(playerX - 3, playerY - 3, 6, 6, 4, 4);
		}

		SpriteBase actor;
		int actorX;
		int actorY;
		for (shift = 0; shift < this.allSprites.size(); shift++) {
			actor = (SpriteBase) this.allSprites.elementAt(shift);
			actorX = actor.x * this.minimapWidth / this.tileMap.pixelWidth;
			actorY = actor.y * this.minimapHeight / this.tileMap.pixelHeight;
			if (!actor.defeated) {
				// Kinds 9 and 10 show as red dots, 7 as black, 6 and 8 as larger squares, and 5 as
				// a ring that blinks every 8 half-ticks. Any other kind gets no marker.
				if (actor.kind != 10 && actor.kind != 9) {
					if (actor.kind == 7) {
						graphics.setColor(0);
						graphics.fillRect(offX + actorX - 1, offY + actorY - 1, 3, 3);
					} else if (actor.kind == 6) {
						graphics.setColor(7095536);
						graphics.fillRect(offX + actorX - 2, offY + actorY - 2, 4, 4);
					} else if (actor.kind == 8) {
						graphics.setColor(0xffffff);
						graphics.fillRect(offX + actorX - 2, offY + actorY - 2, 4, 4);
					} else if (actor.kind == 5) {
						graphics.setColor(-1);
						if (GameUtil.halfTickCount % 8 < 4) {
							graphics.drawRoundRect(offX + actorX - 2, offY + actorY - 2, 4, 4, 2, 2);
						} else {
							graphics.drawRoundRect(offX + actorX - 3, offY + actorY - 3, 6, 6, 3, 3);
						}
					}
				} else {
					graphics.setColor(16711680);
					graphics.fillRect(offX + actorX - 1, offY + actorY - 1, 3, 3);
				}
			}
		}

	}


	private static void drawClippedImage(Graphics graphics, Image image,
										 int x, int y, int srcX, int srcY, int w, int h) {
		// The clip is narrowed to the destination rectangle, and the image is shifted so that the
		// source region (srcX, srcY) lands at (x, y). The clip is left narrowed, so callers must
		// reset it before drawing anything else.
		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}


	static int drawNumber(Graphics graphics, Image image, int value,
						  int x, int y, int digits, int align, int spacing) {
		int startX = 0;
		if (value < 0) {
			value = 0;
		}

		int digitW = image.getWidth() / 10;
		int digitH = image.getHeight();
		int digitCount = 1;

		long[] parts;
		(parts = new long[2])[0] = value;
		parts[1] = 1;

		// After this loop, parts[0] holds the leading digit and parts[1] holds 10^(digitCount-1).
		// For 357 that gives digitCount 3, parts[0] 3 and parts[1] 100.
		while (parts[0] > 9L) {
			digitCount++;
			parts[0] /= 10L;
			parts[1] *= 10L;
		}

		// A value with more digits than allowed is drawn as four copies of numberImages[2] instead
		// of digits.
		if (digitCount > digits) {
			for (int d = 0; d < 4; d++) {
				drawDigitSprite(graphics, numberImages[2], x + d * digitW, y - 1, 1, 0, align);
			}
		} else {
			for (int i = 0; i < digitCount; i++) {
				if (i == 0) {
					switch (align) {
						case 0:
							startX = x;
							break;
						case 1:
							startX = x - (digitW + spacing) * digitCount;
							break;
						case 2:
							startX = x - ((digitW + spacing) * digitCount >> 1);
							break;
					}

					drawClippedImage(graphics, image, startX, y, (int) (parts[0] * digitW), 0, digitW, digitH);
				} else {
					parts[1] /= 10L;
					switch (align) {
						case 0:
							startX = x + (digitW + spacing) * i;
							break;
						case 1:
							startX = x + (digitW + spacing) * (i - digitCount);
							break;
						case 2:
							startX = x - ((digitW + spacing) * digitCount >> 1) + (digitW + spacing) * i;
							break;
					}

					// parts[1] steps down through 10 and 1, so 357 yields the glyphs 5 and then 7.
					// The image must be a strip of ten equal glyphs, 0 to 9.
					drawClippedImage(graphics, image, startX, y, (int) (value / parts[1] % 10L * digitW), 0, digitW, digitH);
				}
			}
		}

		// The width returned counts one pixel per digit and ignores spacing. drawStatPair depends
		// on this when it places the slash and the second number.
		return digitCount * (digitW + 1);
	}


	private static int drawDigitSprite(Graphics graphics, Image image, int x, int y, int frames, int pad, int align) {
		int frameW = image.getWidth() / frames;
		int frameH = image.getHeight();
		int startX = 0;
		switch (align) {
			case 0:
				startX = x;
				break;
			case 1:
				startX = x - frameW;
				break;
			case 2:
				startX = x - (frameW >> 1);
		}

		// Only frame 0 is ever drawn. frames is used solely to work out the frame width.
		drawClippedImage(graphics, image, startX, y, frameW * 0, 0, frameW, frameH);
		return frameW;
	}


	private static void drawStatPair(Graphics graphics, Image image,
									 Image labelImage, int cur, int max,
									 int rowOffset, int y, int flagA, int flagB, int flagC) {
		int curW = drawNumber(graphics, image, cur, 10, y, 6, 0, 0);
		// The slash overlaps the first number by 4 px, and the second number starts 5 px back.
		// This trims the extra pixel per digit that drawNumber counts in its returned width.
		int slashW = drawDigitSprite(graphics, labelImage, 10 + curW - 4, y, 2, 0, 0);
		drawNumber(graphics, image, max, 10 + curW + slashW - 5, y, 6, 0, 0);
	}


	private void drawStatusBars(Graphics graphics) {
		int stageId;
		if ((stageId = ScriptInterpreter.getGlobal(globalKeys[1]).value) != 100 && stageId != 701 && stageId != 702) {
			// The bars are hidden while the player is dead and on stages 100, 701 and 702.
			if (this.player.defeated) {
				return;
			}

			GameUtil.resetClip(graphics, 240, 320);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			graphics.fillRect(6, 3, this.hpBarWidth + 1, this.hpBarHeight + 2);
			graphics.fillRect(6, 17, this.mpBarWidth + 1, this.mpBarHeight + 2);
			graphics.fillRect(6, 30, this.expBarWidth + 1, this.expBarHeight + 2);
			graphics.setColor(0);
			graphics.fillRect(6, 4, this.hpBarWidth, this.hpBarHeight);
			graphics.fillRect(6, 18, this.mpBarWidth, this.mpBarHeight);
			graphics.fillRect(6, 31, this.expBarWidth, this.expBarHeight);
			// Each fill is clipped to the stat's share of a fixed width of 100, 80 or 60 px. For
			// example, hp 45 of 90 gives 50 px. The max values must be nonzero.
			graphics.setClip(6, 4, this.player.hp * 100 / this.player.maxHp, 11);
			graphics.setColor(0xff0000);
			graphics.fillRect(6, 4, this.hpBarWidth, this.hpBarHeight);
			graphics.setClip(6, 18, this.player.curMp * 80 / this.player.maxMp, 11);
			graphics.setColor(0xff);
			graphics.fillRect(6, 18, this.mpBarWidth, this.mpBarHeight);
			graphics.setClip(6, 31, this.player.expCur * 60 / this.player.expNext, 11);
			graphics.setColor(0xff00);
			graphics.fillRect(6, 31, this.expBarWidth, this.expBarHeight);
			graphics.setColor(0);
			drawStatPair(graphics, this.digitImage, numberImages[0], this.player.hp, this.player.maxHp, 10, 6, 6, 0, 0);
			drawStatPair(graphics, this.digitImage, numberImages[0], this.player.curMp, this.player.maxMp, 10, 20, 6, 0, 0);
			return;
		}
	}


	private void drawQuickSlots(Graphics graphics, boolean showMarkers,
								int slotSpacing, int centerX, int slotY) {
		// No quick slots are drawn on stages 600 and above.
		if (ScriptInterpreter.getGlobal(globalKeys[1]).value >= 600) {
			return;
		} else {
			// slotPage selects a page of four slots, so slotPage 1 shows slots 4 to 7. The expression i %
			// 4 gives the column.
			int firstSlot = this.slotPage << 2;
			// With spacing 36 the row starts (12*3)/2 = 18 px left of centerX.
			int startX = centerX - ((slotSpacing - 24) * 3 >> 1);
			if (showMarkers) {
				GameUtil.resetClip(graphics, 240, 320);

				for (int i = 0; i < 4; i++) {
					graphics.drawImage(this.skillImage, startX + i % 4 * slotSpacing - 3, slotY - 3, 0);
				}
			}

			int i;
			for (i = firstSlot; i < firstSlot + 4; i++) {
				// A negative equip id marks an empty slot. The count is drawn only while the slot
				// is not ready.
				if (this.player.slotIds[i] >= 0) {
					int[] icons = this.player.slotImages[i];
					int px = startX + i % 4 * slotSpacing + 1;
					GameUtil.drawPixels(graphics, icons, px, slotY + 1, 16, 16, 0, true);
					if (!this.player.slotFlags[i]) {
						drawNumber(graphics, this.digitImage, this.player.slotCounts[i], startX + i % 4 * slotSpacing + 9, slotY + 8, 3, 0, 0);
					}
				}
			}

			int digitW = this.digitImage.getWidth() / 10;
			int digitH = this.digitImage.getHeight();
			startX += 14;
			// The key hints are glyphs 1, 3, 7 and 9 taken from the numeric strip.
			drawClippedImage(graphics, this.digitImage, startX + slotSpacing * 0 - 3, slotY, digitW * 1, 0, digitW, digitH);
			drawClippedImage(graphics, this.digitImage, startX + slotSpacing * 1 - 3, slotY, digitW * 3, 0, digitW, digitH);
			drawClippedImage(graphics, this.digitImage, startX + slotSpacing * 2 - 3, slotY, digitW * 7, 0, digitW, digitH);
			drawClippedImage(graphics, this.digitImage, startX + slotSpacing * 3 - 3, slotY, digitW * 9, 0, digitW, digitH);
		}
	}


	private static void drawRegion(Graphics graphics, int x, int y, int w, int h) {
		GameUtil.resetClip(graphics, 240, 320);
		GameUtil.drawPanel(graphics, x, y, w, h);
	}



    /**
     * Leaves the clip set to the 170x170 square. Callers must reset the clip before drawing
     * anything outside it.
     */
    private static void fillBackdrop(Graphics graphics, int topLeftX, int topLeftY) {
        graphics.setColor(0);
        graphics.setClip(topLeftX, topLeftY, 170, 170);
        graphics.fillRect(topLeftX, topLeftY, 170, 170);
    }

    /**
     * menuPage selects the page, 0 to 6. Nothing is drawn until menuActions exists.
     */
    private void paintPage(Graphics g) {
        if (menuActions == null) {
            return;
        }
        fillBackdrop(g, boxLeft + 3, boxTop + 24);
        int idx;
        // Each page owns two poses, 2*menuPage and 2*menuPage+1. For menuPage 2 these are 4 and 5. They
        // alternate with bit 1 of halfTickCount. While pageOpen is set, the odd pose stays up.
        if (((GameUtil.halfTickCount & 2) == 0) && !pageOpen) {
            idx = (menuPage << 1);
        } else {
            idx = (menuPage << 1) + 1;
        }
        menuActions.drawPoseIndex(g, idx, 115, 160);
        // The player sprite appears only on pages 0 to 2.
        if (menuPage < 3) {
            player.actionSet.drawAnimationFrame(g, 1, GameUtil.halfTickCount, boxLeft + 42, boxTop + 100);
        }
        // Undoes the 170x170 clip left by fillBackdrop so the 240x320 screen can be drawn on.
        GameUtil.resetClip(g, 240, 320);
        switch(menuPage) {
            case 0:
                int sx_3, sy_3;
                drawNumber(g, digitImage, player.level, boxLeft + 70, boxTop + 56, 2, 2, 0);
                sx_3 = boxLeft + 142;
                sy_3 = boxTop + 55;
                drawNumber(g, digitImage, player.strength, sx_3, sy_3, 4, 2, 0);
                drawNumber(g, digitImage, player.dexterity, sx_3, sy_3 + 15, 4, 2, 0);
                drawNumber(g, digitImage, player.wisdom, sx_3, sy_3 + 30, 4, 2, 0);
                drawNumber(g, digitImage, player.constitution, sx_3, sy_3 + 45, 4, 2, 0);
                drawNumber(g, digitImage, player.freePoints, sx_3 + 7, sy_3 + 75 - 12, 4, 2, 0);
                if (pageOpen) {
                    GameUtil.resetClip(g, 240, 320);
                    int ix = boxLeft + 157;
                    int iy = boxTop + 54;
                    // The marker steps 15 px per statCursor, matching the 15 px spacing of the
                    // four stat rows above.
                    g.drawImage(plusImage, ix, iy + 15 * statCursor, 0);
                }
                sx_3 = boxLeft + 62;
                sy_3 = boxTop + 151;
                drawNumber(g, digitImage, player.hp, sx_3, sy_3, 5, 0, 0);
                drawNumber(g, digitImage, player.curMp, sx_3 + 72, sy_3, 5, 0, 0);
                // Integer division, so 12345 experience shows as 123.
                drawNumber(g, digitImage, player.expCur / 100, sx_3, sy_3 + 20, 5, 0, 0);
                drawNumber(g, digitImage, player.expNext / 100, sx_3 + 72, sy_3 + 20, 5, 0, 0);
                if (pageOpen) {
                    // The box is the detail area grown by 3 px on every side. detailHeight serves as
                    // the area's height.
                    drawRegion(g, this.detailX - 3, detailY - 3, detailWidth + 6, detailHeight + 6);
                }
                if (tipScroller != null) {
                    tipScroller.paint(g, this.detailX, detailY);
                }
                break;
            case 1:
                int panelX = boxLeft + 144;
                int panelY = boxTop + 67;
                drawNumber(g, digitImage, player.hp, panelX, panelY, 5, 2, 0);
                drawNumber(g, digitImage, player.curMp, panelX, panelY + 20, 5, 2, 0);
                drawNumber(g, digitImage, player.expCur / 100, panelX, panelY + 40, 5, 2, 0);
                drawNumber(g, digitImage, player.expNext / 100, panelX, panelY + 60, 5, 2, 0);
                GameUtil.resetClip(g, 240, 320);
                if (pageOpen) {
                    // equipCursor indexes equipSlotPositions, so it must stay within 0 to 5.
                    int ix = boxLeft + this.equipSlotPositions[equipCursor][0];
                    int iy = boxTop + this.equipSlotPositions[equipCursor][1];
                    g.drawImage(cursorImage, ix, iy, 0);
                }
                drawEquipSlots(g);
                if (pageOpen) {
                    switch(listMode) {
                        case 0:
                            // An empty equipment slot gets no detail box.
                            if (player.equipment[selectedEquipSlot()] == null) {
                                break;
                            }
                            drawRegion(g, this.detailX - 3, detailY - 3, detailWidth + 6, detailHeight + 6);
                            break;
                        case 1:
                            GameUtil.resetClip(g, 240, 320);
                            // Slots are 24 px apart. Subtracting slotScroll gives the visible
                            // column.
                            int arrowX = boxLeft + 16 + 24 * (listCursor - slotScroll);
                            int arrowY = boxTop + 160;
                            g.drawImage(cursorImage, arrowX, arrowY, 0);
                            drawBagRow(g);
                            drawRegion(g, this.detailX - 3, detailY - 3, detailWidth + 6, detailHeight + 6);
                            break;
                        case 2:
                            drawRegion(g, this.detailX - 3, detailY - 3, detailWidth + 6, detailHeight + 6);
                            break;
                        default:
                            break;
                    }
                    if (popupOpen) {
                        int tipX = this.detailX + detailWidth + 6;
                        // The menu flips to the left of the detail box when it would run past the
                        // 240 px screen edge.
                        if (tipX > 240 - popupWidth - 6) {
                            tipX = this.detailX - popupWidth - 6;
                        }
                        // The shift applies to the whole difference, which centres the rows on the
                        // box. With detailHeight 60, row height 20 and 2 buttons, the offset is (60 -
                        // 40) >> 1 = 10.
                        int tipY = detailY + (detailHeight - (4 + fontHeight) * popupItemCount >> 1);
                        drawMenuRows(g, popupWidth, 4 + fontHeight, tipX, tipY, this.popupCursor, 16739328, -1, 0);
                    }
                }
                if (tipScroller != null) {
                    tipScroller.paint(g, this.detailX, detailY);
                }
                break;
            case 2:
                drawMoney(g, boxLeft + 56, boxTop + 146);
                panelX = boxLeft + 86;
                panelY = boxTop + 46;
                drawEquipSlots(g);
                drawBagGrid(g, panelX + 5, panelY + 5);
                GameUtil.resetClip(g, 240, 320);
                if (pageOpen) {
                    if (!onPageRow) {
                        // The pointer is stored during painting so the detail box and info panel
                        // below use the same position.
                        this.detailX = boxLeft + 3;
                        detailY = boxTop + 160 - 34;
                        // The grid is 4 columns of 19 px by rows of 20 px. For listCursor 6, that
                        // is column 2, row 1.
                        g.drawImage(cursorImage, panelX + listCursor % 4 * 19, panelY + listCursor / 4 * 20, 0);
                        drawRegion(g, this.detailX - 3, detailY - 3, detailWidth + 6, detailHeight + 6);
                    } else {
                        int arrowY = boxTop + 160;
                        panelX = boxLeft + 16;
                        g.drawImage(cursorImage, panelX + listPage * 24, arrowY, 0);
                    }
                }
                if (popupOpen) {
                    int tipX = panelX + 6;
                    int tipY = detailY - 16;
                    drawMenuRows(g, popupWidth, 4 + fontHeight, tipX, tipY, this.popupCursor, 16739328, -1, 0);
                }
                GameUtil.resetClip(g, 240, 320);
                if (awaitingConfirm) {
                    g.setColor(0);
                    g.fillRect(boxLeft + 22, boxTop + 54, 134, 64);
                    g.setColor(-1);
                    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the two labels sit in
                    // opposite corners of the box.
                    g.drawString("确定", boxLeft + 22, boxTop + 115, 36);
                    g.drawString("取消", boxLeft + 156, boxTop + 115, 40);
                    GameUtil.drawCenteredText(g, "宝石合成数量", 240, boxTop + 58, -1, font);
                    menuActions.drawAnimationFrame(g, 13, GameUtil.halfTickCount, 114, boxTop + 80);
                    drawNumber(g, digitImage, quantity, 120, boxTop + 94, 4, 2, 0);
                }
                if (tipScroller != null) {
                    tipScroller.paint(g, this.detailX, detailY);
                }
                break;
            case 3:
                int sx = boxLeft + 156;
                int sy = boxTop + 54;
                drawNumber(g, digitImage, player.bonusPoints, sx, sy, 2, 2, 0);
                panelX = boxLeft + 35;
                panelY = boxTop + 81;
                for (int i = 0; i < 6; i++) {
                    // skillPage picks a page of 6 skills laid out 3 by 2. Icons are 16 px wide
                    // in the strip. For tab 1 and i = 4, itemIdx is 10 and the source x is 160.
                    int itemIdx = skillPage * 6 + i;
                    int lx = panelX + i % 3 * 46;
                    int ly = panelY + i / 3 * 36;
                    drawClippedImage(g, player.attackImage, lx, ly, itemIdx << 4, 0, 16, 16);
                    drawNumber(g, digitImage, PlayerRole.skillTable[itemIdx].level, lx + 8 - 1, ly + 16 + 6, 2, 2, 0);
                }
                drawQuickSlots(g, false, 24, boxLeft + 44, boxTop + 163);
                GameUtil.resetClip(g, 240, 320);
                if (pageOpen) {
                    switch(skillFocus) {
                        case 0:
                            sx = boxLeft + 4;
                            sy = boxTop + 43;
                            g.drawImage(largeCursorImage, sx + skillPage * 36, sy, 0);
                            break;
                        case 1:
                            sx = boxLeft + 30;
                            sy = boxTop + 76;
                            // Uses the same 3 by 2 layout as the materials, drawn 5 px up and left
                            // of the icons.
                            g.drawImage(cursorImage, sx + gridCursor % 3 * 46, sy + gridCursor / 3 * 36, 0);
                            if (!choosingSlot) {
                                drawRegion(g, this.detailX - 3, detailY - 3, detailWidth + 6, detailHeight + 6);
                            } else {
                                g.drawImage(cursorImage, boxLeft + 39 + slotCursor * 24, boxTop + 159, 0);
                            }
                            break;
                    }
                    if (popupOpen) {
                        int tipX = this.detailX + detailWidth + 3;
                        int tipY = detailY - 16;
                        drawMenuRows(g, popupWidth, 4 + fontHeight, tipX, tipY, this.popupCursor, 16739328, -1, 0);
                    }
                }
                if (tipScroller != null) {
                    tipScroller.paint(g, this.detailX, detailY);
                }
                break;
            case 4:
                panelX = boxLeft + 26;
                panelY = boxTop + 180;
                // The 6-wide window keeps comboSlot in the third position when it can and clamps at
                // the end. For comboSlotCount 10 and comboSlot 7, start 5 is clamped to 4. When
                // comboSlotCount is at most 6, the window starts at 0.
                int startIdx = 0;
                if (comboSlotCount > 6) {
                    if (comboSlot > 2) {
                        startIdx = comboSlot - 2;
                    }
                    if (startIdx + 6 > comboSlotCount) {
                        startIdx = comboSlotCount - 6;
                    }
                }
                int end = startIdx + 6;
                for (int i = startIdx; i < end; i++) {
                    drawNumber(g, digitImage, i, panelX + (i - startIdx) * 24, panelY, 1, 0, 0);
                    // A move code maps to icon column moves[i] - 5.
                    drawClippedImage(g, comboPanelImage, panelX + (i - startIdx) * 24 - 5, panelY - 19, (player.comboHits[selectedCombo].hitIds[i] - 5) << 4, 0, 16, 16);
                }
                sx = boxLeft + 85;
                sy = boxTop + 100;
                if (previewPlaying) {
                    // Each move's frames start at code * 4 + 1. When drawAnimationFrame reports the last
                    // frame, playback moves to the next move only on even ticks. After the final
                    // move it stops and rewinds to move 0.
                    boolean isLast = player.actionSet.drawAnimationFrame(g, (player.comboHits[previewCombo].hitIds[previewMove] << 2) + 1, GameUtil.halfTickCount, sx, sy);
                    if (((GameUtil.tickCount & 1) == 0) && isLast) {
                        previewMove++;
                        if (previewMove > comboSlotCount - 1) {
                            previewPlaying = false;
                            previewMove = 0;
                        }
                    }
                } else {
                    player.actionSet.drawAnimationFrame(g, 1, GameUtil.halfTickCount, sx, sy);
                }
                GameUtil.resetClip(g, 240, 320);
                int valueLevel = player.comboHits[selectedCombo].getTotalValue();
                sx = boxLeft + 167;
                sy = boxTop + 49;
                g.setColor(-1);
                // "/points" is right-aligned at sx (anchor 24 is TOP|RIGHT). The required value is
                // then drawn just to its left.
                int levelWidth = font.stringWidth(new StringBuffer().append("/").append(player.comboLimit).toString());
                g.drawString(new StringBuffer().append("/").append(player.comboLimit).toString(), sx, sy, 24);
                if (player.comboLimit >= valueLevel) {
                    g.drawString(new StringBuffer().append("").append(valueLevel).toString(), sx - levelWidth, sy, 24);
                } else {
                    // The required value turns red when the player's points fall short of it.
                    g.setColor(16711680);
                    g.drawString(new StringBuffer().append("").append(valueLevel).toString(), sx - levelWidth, sy, 24);
                }
                if (pageOpen) {
                    switch(comboEditLevel) {
                        case 0:
                            sx = boxLeft + 34;
                            sy = boxTop + 132;
                            // Combo tabs are 66 px apart.
                            g.drawImage(largeCursorImage, sx + selectedCombo * 66, sy, 0);
                            if (popupOpen) {
                                int tipX = sx + 32 + selectedCombo * 66;
                                int tipY = sy - 32;
                                drawMenuRows(g, popupWidth, 4 + fontHeight, tipX, tipY, this.popupCursor, 16739328, -1, 0);
                            }
                            break;
                        case 1:
                            sx = boxLeft + 16;
                            sy = boxTop + 160 - 4;
                            g.drawImage(cursorImage, sx + (comboSlot - startIdx) * 24, sy, 0);
                            break;
                        case 2:
                            g.setColor(0);
                            g.fillRect(boxLeft + 8, boxTop + 24, 162, 161);
                            int ix = boxLeft + 16 + 6;
                            int iy = boxTop + 51;
                            int pose = ((GameUtil.halfTickCount & 2) == 0) ? 14 : 15;
                            menuActions.drawPoseIndex(g, pose, 115, 160);
                            for (int i = 0; i < 6; i++) {
                                drawClippedImage(g, comboPanelImage, ix + i * 24 - 1, iy - 1, i << 4, 0, 16, 16);
                            }
                            GameUtil.resetClip(g, 240, 320);
                            int lx = boxLeft + 16 + comboMoveIndex * 24;
                            int ly = boxTop + 160 - 116;
                            g.drawImage(cursorImage, lx, ly, 0);
                            GameUtil.drawCenteredText(g, this.comboSkills[comboMoveIndex][0], 240, boxTop + 160 - 88, 16776960, font);
                            // 170 / fontHeight is the number of text lines that fit the 170 px
                            // panel.
                            GameUtil.drawTextGrid(g, this.comboSkills[comboMoveIndex][1], 240, 320, 170 / fontHeight, boxTop + 160 - 58, -1, font);
                            break;
                    }
                }
                break;
            case 5:
                if (taskCount > 0) {
                    sx = boxLeft + 4;
                    sy = boxTop + 62;
                    if (pageOpen) {
                        // taskIndex is the selected task index here. taskIndex << 5 moves 32 px per task,
                        // the same spacing as the mission icons.
                        g.drawImage(largeCursorImage, sx + (taskIndex << 5), sy, 0);
                    }
                    for (int i = 0; i < taskCount; i++) {
                        g.drawImage(missionImage, sx + 8 + 4 + i * 32, sy + 8, 0);
                    }
                    if (pageOpen) {
                        // taskIndex must be below taskCount, or tasks[taskIndex] is read out of range.
                        if (!tasks[taskIndex].completed) {
                            drawScrollingText(g, "奖励：" + tasks[taskIndex].reward, sx + 8, boxTop + 160 + 4, 16776960, 154, font);
                        } else {
                            GameUtil.drawCenteredText(g, "完成", 240, boxTop + 160 + 4, 16776960, font);
                        }
                    }
                }
                if (tipScroller != null) {
                    tipScroller.paint(g, this.detailX, detailY);
                }
                break;
            case 6:
                panelY = boxTop + 160 - 90;
                if (pageOpen) {
                    g.setColor(-1);
                    // The rows are 33 px apart, and the 26 px box sits centred on the row systemCursor
                    // selects.
                    g.drawRect(50, panelY + systemCursor * 33 - 13, 143, 26);
                }
                break;
        }
        // Bottom bar slots are 36 px wide. On page 2 the selected item flashes, shown 5 of every 8
        // half ticks. Items run 20 per page: listPage 1 with listCursor 3 is item 23.
        if (choosingSlot) {
            drawQuickSlots(g, true, 36, boxLeft + 45 - 1, 320 - 22);
            int bx = boxLeft + 45 - 18 + slotCursor * 36;
            if ((GameUtil.halfTickCount % 8 < 5) && menuPage == 2) {
                ItemStack s = (ItemStack) (player.bag.items.elementAt(listCursor + listPage * 20));
                drawClippedImage(g, player.itemImage, bx, 320 - 21, s.template.iconIndex << 4, 0, 16, 16);
            }
        }
    }

    /**
     * Rows step by h - 2, so adjacent boxes overlap by 2 px. The selected row's label uses col1
     * and the others use white (-1). The clip is left on the last row.
     */
    private void drawMenuRows(Graphics g, int w, int h, int x, int y, int selected, int selectedColor, int col2, int flags) {
        for (int i = 0; i < popupItemCount; i++) {
            drawRegion(g, x, y + i * (h - 2), w, h);

            g.setClip(x, y + i * (h - 2), w, h);
            // The shifts apply to the differences, centring the label in the row both ways.
            GameUtil.drawShadowText(g, boxLines[i], x + (w - font.stringWidth(boxLines[i]) >> 1), y + i * (h - 2) + (h - font.getHeight() >> 1), selected == i ? selectedColor : -1, flags);


        }

    }

    /**
     * While shopMenuShown is set, only the menu is drawn.
     */
    private void paintShop(Graphics g) {
        if (!shopMenuShown) {
            fillBackdrop(g, boxLeft + 3, boxTop + 24);
            if (!sellMode) {
                if (shopType == 0) {
                    menuActions.drawPoseIndex(g, 16, 114, 160);
                    GameUtil.resetClip(g, 240, 320);
                    int gx = boxLeft + 20;
                    int gy = boxTop + 49;
                    // The cursor moves over 6 columns, 24 px apart and 20 px down, drawn 5 px up
                    // and left of the icon.
                    g.drawImage(cursorImage, gx + shopCursor % 6 * 24 - 5, gy + shopCursor / 6 * 20 - 5, 0);
                    // first column scrolls on its own
                    for (int row = this.firstColumnTier; row < this.firstColumnTier + 4; row++) {
                        drawClippedImage(g, equipIconImage, gx, gy + 20 * (row - this.firstColumnTier), itemDescriptors[row].iconIndex << 4, 0, 16, 16);
                    }
                    gx += 24;
                    for (int row = middleColumnTier; row < middleColumnTier + 4; row++) {
                        for (int col = 0; col < 4; col++) {
                            // Each of the four middle columns holds 16 templates, starting at
                            // entry 12. Row 2, column 1 is entry 2 + 16 + 12 = 30.
                            drawClippedImage(g, equipIconImage, gx + col * 24, gy + 20 * (row - middleColumnTier), itemDescriptors[row + (col << 4) + 12].iconIndex << 4, 0,
                                    16, 16);
                        }
                        // row - middleColumnTier runs 0 to 3, so the last column always shows entries 76
                        // to 79, whatever the scroll.
                        drawClippedImage(g, equipIconImage, gx + 96, gy + 20 * (row - middleColumnTier), itemDescriptors[row - middleColumnTier + 64 + 12].iconIndex << 4, 0, 16, 16);
                    }
                } else {
                    menuActions.drawPoseIndex(g, 23, 114, 160);
                    GameUtil.resetClip(g, 240, 320);
                    int gx = boxLeft + 24 + 8;
                    int gy = boxTop + 51;
                    // The column step is 24 << 1 = 48 px, matching the icon columns below.
                    g.drawImage(cursorImage, gx + (shopCursor % 3 * 24 << 1) - 5, gy + shopCursor / 3 * 24 - 5, 0);
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 3; col++) {
                            drawClippedImage(g, player.itemImage, gx + col * 48, gy + row * 23, itemNames[row * 3 + col].iconIndex << 4, 0, 16, 16);
                        }
                    }
                }
                drawMoney(g, 120, boxTop + 174);
                if (popupOpen) {
                    int rowH = 4 + fontHeight;
                    String total = "总价：" + unitPrice * quantity;
                    String count = "数量：" + quantity;
                    // The shift applies to 240 minus the width, centring each string on the 240 px
                    // screen.
                    int totalX = 240 - font.stringWidth(total) >> 1;
                    int countX = 240 - font.stringWidth(count) >> 1;
                    int boxW = font.stringWidth(total) + 30;
                    int boxX = 240 - boxW >> 1;
                    // The box is centred as if 4 rows tall: 2 text rows plus the buttons below.
                    // With rowH 20, boxY is 120.
                    int boxY = 320 - (rowH << 2) >> 1;
                    drawRegion(g, boxX, boxY, boxW, rowH << 1);
                    g.setClip(boxX, boxY, boxW, rowH << 1);
                    int textY = boxY + (rowH - font.getHeight() >> 1);
                    GameUtil.drawShadowText(g, total, totalX, textY, 15460705, 0);
                    GameUtil.drawShadowText(g, count, countX, textY + rowH, -1, -1);
                    // The buttons start 5 px below the price box.
                    drawMenuRows(g, popupWidth + 16, rowH, 240 - popupWidth - 10 >> 1, boxY + (rowH << 1) + 5, popupCursor, 16711680, -1, -1);
                    // blinking arrows on both sides of the quantity
                    GameUtil.drawRotatedRegion(g, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 2,
                            (240 + font.stringWidth(count) >> 1) + 3 + GameUtil.halfTickCount % 3, textY + rowH + 7);
                    // This is the left arrow, mirrored to the right one. The halfTickCount % 3
                    // term pushes each arrow 0 to 2 px outward.
                    GameUtil.drawRotatedRegion(g, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 0,
                            countX - arrowImages[0].getWidth() - 3 - GameUtil.halfTickCount % 3, textY + rowH + 7);
                    // While the quantity dialog is open, the info panel is not drawn.
                    return;
                }
                if (tipScroller != null) {
                    tipScroller.paint(g, detailX, detailY);
                    return;
                }
            } else {
                int pose;
                if ((GameUtil.halfTickCount & 2) == 0) {
                    pose = 4;
                } else {
                    pose = 5;
                }
                menuActions.drawPoseIndex(g, pose, 115, 160);
                int gx = boxLeft + 91;
                int gy = boxTop + 51;
                drawEquipSlots(g);
                drawBagGrid(g, gx, gy);
                drawMoney(g, boxLeft + 56, boxTop + 146);
                player.actionSet.drawAnimationFrame(g, 1, GameUtil.halfTickCount, boxLeft + 42, boxTop + 100);
                GameUtil.resetClip(g, 240, 320);
                // The cursor and detail box are drawn only when the inventory has items.
                if (player.bag.items.size() > 0) {
                    if (!onPageRow) {
                        gx = boxLeft + 86;
                        int cy = boxTop + 46;
                        detailX = boxLeft + 3;
                        detailY = boxTop + 40;
                        g.drawImage(cursorImage, gx + listCursor % 4 * 19, cy + listCursor / 4 * 20, 0);
                        drawRegion(g, detailX - 3, detailY - 3, detailWidth + 6, detailHeight + 6);
                    } else {
                        int cy = boxTop + 160;
                        gx = boxLeft + 16;
                        g.drawImage(cursorImage, gx + listPage * 24, cy, 0);
                    }
                }
                if (popupOpen) {
                    drawMenuRows(g, popupWidth, 4 + fontHeight, gx + 6, detailY - 16, popupCursor, 16739328, -1, 0);
                }
                if (tipScroller != null) {
                    tipScroller.paint(g, detailX, detailY);
                }
            }
            // Skips the tail, which is meant only for the shopMenuShown case.
            return;
        }
        if (popupOpen) {
            drawMenuRows(g, popupWidth, 4 + fontHeight, detailX, detailY, popupCursor, 16739328, -1, 0);
        }
    }



    /**
     * A null or empty bag draws only the frame. The menu and info panel are then skipped as well.
     */
    private void drawSocketPanel(Graphics graphics) {
        if (boxItems == null) {
            drawBagBackground(graphics);
            return;
        }
        int size;
        if ((size = boxItems.size()) <= 0) {
            drawBagBackground(graphics);
            return;
        }
        int left;
        // Gift mode draws a 5-column grid, 23 px by 20 px per cell, inside a black 142x154 clip.
        // E.g. index 7 sits at column 2, row 1, that is left+46, top+20.
        if (inPickMode) {
            graphics.setClip(boxLeft + 18, boxTop + 22, 142, 154);
            graphics.setColor(0);
            graphics.fillRect(boxLeft + 18, boxTop + 22, 142, 154);
            menuActions.drawPoseIndex(graphics, 18, 115, 160);
            left = boxLeft + 35;
            int top = boxTop + 88;
            int giftCount = bagGems.size();
            for (int index = 0; index < giftCount; index++) {
                Gem item = (Gem) bagGems.elementAt(index);
                // Icons sit in a strip 16 px apart, so iconIndex << 4 is the x offset, e.g. icon 3
                // starts at x 48. bagGems may hold at most 20 entries, the length of gemCounts.
                drawClippedImage(graphics, coinImage, left + index % 5 * 23, top + index / 5 * 20, item.getIconIndex() << 4, 0, 16, 16);
                drawNumber(graphics, digitImage, gemCounts[index], left + index % 5 * 23 + 16, top + index / 5 * 20, 3, 1, 0);
            }
            GameUtil.resetClip(graphics, 240, 320);
            // The cursor is drawn after the clip reset, so it may extend past the gift panel.
            graphics.drawImage(cursorImage, left + loadStep % 5 * 23 - 4, top + loadStep / 5 * 20 - 6, 0);
            // targetEquip must be set whenever inPickMode is on. Each slot icon is drawn only when
            // that slot is not null.
            drawClippedImage(graphics, equipIconImage, boxLeft + 42, boxTop + 51, targetEquip.template.iconIndex << 4, 0, 16, 16);
            if (targetEquip.gems[0] != null) {
                drawClippedImage(graphics, coinImage, boxLeft + 90, boxTop + 63, targetEquip.gems[0].getIconIndex() << 4, 0, 16, 16);
            }
            if (targetEquip.gems[1] != null) {
                drawClippedImage(graphics, coinImage, boxLeft + 119, boxTop + 63, targetEquip.gems[1].getIconIndex() << 4, 0, 16, 16);
            }
        } else {
            fillBackdrop(graphics, boxLeft + 3, boxTop + 24);
            menuActions.drawPoseIndex(graphics, 4, 115, 160);
            drawBagBackground(graphics);
            int gridX = boxLeft + 91;
            int gridY = boxTop + 51;
            drawEquipSlots(graphics);
            drawBagIcons(graphics, size, gridX, gridY);
            drawMoney(graphics, boxLeft + 56, boxTop + 146);
            player.actionSet.drawAnimationFrame(graphics, 1, GameUtil.halfTickCount, boxLeft + 42, boxTop + 100);
            GameUtil.resetClip(graphics, 240, 320);
            // Grid cursor: 4 columns 19 px apart and rows 20 px apart. E.g. listCursor 5 gives
            // left+19, top+20. Only this branch repositions the info panel anchor; in the list
            // branch it keeps its previous value.
            if (!onPageRow) {
                left = boxLeft + 86;
                int top = boxTop + 46;
                detailX = boxLeft + 3;
                detailY = boxTop + 40;
                graphics.drawImage(cursorImage, left + listCursor % 4 * 19, top + listCursor / 4 * 20, 0);
            } else {
                int top = boxTop + 160;
                left = boxLeft + 16;
                // List cursor: entries 24 px apart on one row near the panel bottom.
                graphics.drawImage(cursorImage, left + listPage * 24, top, 0);
            }
        }
        // The popup menu follows whichever x the cursor branch chose for left.
        if (popupOpen) {
            drawMenuRows(graphics, popupWidth, 4 + fontHeight, left + 6, boxTop + 24, popupCursor, 16739328, -1, 0);
        }
        // The frame pads the info text by 3 px on each side. detailHeight serves as the text height
        // here.
        if (tipScroller != null) {
            drawRegion(graphics, detailX - 3, detailY - 3, detailWidth + 6, this.detailHeight + 6);
            tipScroller.paint(graphics, detailX, detailY);
        }
    }


    /**
     * Unlike drawSocketPanel, a null or empty bag draws nothing at all.
     */
    private void drawUpgradePanel(Graphics graphics) {
        if (boxItems == null) {
            return;
        }
        int size;
        if ((size = boxItems.size()) <= 0) {
            return;
        }
        int left;
        if (inUpgradeMode) {
            graphics.setClip(boxLeft + 18, boxTop + 22, 142, 154);
            graphics.setColor(0);
            graphics.fillRect(boxLeft + 18, boxTop + 22, 142, 154);
            menuActions.drawPoseIndex(graphics, 17, 115, 160);
            drawClippedImage(graphics, equipIconImage, boxLeft + 81, boxTop + 58, targetEquip.template.iconIndex << 4, 0, 16, 16);
            drawNumber(graphics, digitImage, targetEquip.enhanceLevel, 120, boxTop + 130, 6, 2, 0);
            // A zero cost hides that material's icon and count.
            if (stoneCounts[0] != 0) {
                drawClippedImage(graphics, bagImage, boxLeft + 43, boxTop + 86, ItemCount.iconIndexOf(0) << 4, 0, 16, 16);
                drawNumber(graphics, digitImage, stoneCounts[0], boxLeft + 44 + 16, boxTop + 86, 3, 1, 0);
            }
            if (stoneCounts[1] != 0) {
                drawClippedImage(graphics, bagImage, boxLeft + 120, boxTop + 86, ItemCount.iconIndexOf(1) << 4, 0, 16, 16);
                drawNumber(graphics, digitImage, stoneCounts[1], boxLeft + 121 + 16, boxTop + 86, 3, 1, 0);
            }
            GameUtil.resetClip(graphics, 240, 320);
            // loadStep 0 marks the left material; any other value shifts 77 px to the right one.
            graphics.drawImage(cursorImage, boxLeft + 38 + (loadStep == 0 ? 0 : 77), boxTop + 80, 0);
            // The menu anchor depends only on whether listCursor is 0.
            left = boxLeft + (listCursor == 0 ? 30 : 60);
        } else {
            fillBackdrop(graphics, boxLeft + 3, boxTop + 24);
            menuActions.drawPoseIndex(graphics, 4, 115, 160);
            drawBagBackground(graphics);
            int gridX = boxLeft + 91;
            int gridY = boxTop + 51;
            drawEquipSlots(graphics);
            drawBagIcons(graphics, size, gridX, gridY);
            drawMoney(graphics, boxLeft + 56, boxTop + 146);
            player.actionSet.drawAnimationFrame(graphics, 1, GameUtil.halfTickCount, boxLeft + 42, boxTop + 100);
            GameUtil.resetClip(graphics, 240, 320);
            if (!onPageRow) {
                left = boxLeft + 86;
                int top = boxTop + 46;
                detailX = boxLeft + 3;
                detailY = boxTop + 40;
                graphics.drawImage(cursorImage, left + listCursor % 4 * 19, top + listCursor / 4 * 20, 0);
            } else {
                int top = boxTop + 160;
                left = boxLeft + 16;
                graphics.drawImage(cursorImage, left + listPage * 24, top, 0);
            }
        }
        if (popupOpen) {
            drawMenuRows(graphics, popupWidth, 4 + fontHeight, left + 6, boxTop + 24, popupCursor, 16739328, -1, 0);
        }
        if (tipScroller != null) {
            drawRegion(graphics, detailX - 3, detailY - 3, detailWidth + 6, this.detailHeight + 6);
            tipScroller.paint(graphics, detailX, detailY);
        }
    }


    // Draws the icons of the current page (20 per page, 4 per row) of the bag.
    private void drawBagIcons(Graphics graphics, int count, int left, int top) {
        GameUtil.resetClip(graphics, 240, 320);
        int first;
        // listPage is the page number, 20 icons per page. A page past the end draws nothing. E.g.
        // 23 items on page 1 give first 20 and last 22.
        if ((first = listPage * 20) > count - 1) {
            return;
        }
        int last;
        if ((last = first + 20 - 1) > count - 1) {
            last = count - 1;
        }
        for (int index = first; index <= last; index++) {
            // 20 is a multiple of 4, so index % 4 is also the column within the page. Index 22
            // gives column 2, row 22 % 20 / 4 = 0.
            int x = left + index % 4 * 19;
            int y = top + index % 20 / 4 * 20;
            if (index < count) {
                byte iconIndex = ((Buff) boxItems.elementAt(index)).template.iconIndex;
                drawClippedImage(graphics, equipIconImage, x, y, iconIndex << 4, 0, 16, 16);
            }
        }
    }


    /**
     * Refills the reused list with only the Gear entries of the inventory. An empty result closes
     * the bag and skips sorting.
     */
    private void loadBagItems() {
        if (boxItems == null) {
            boxItems = new Vector(5);
        }
        boxItems.removeAllElements();
        int size = player.bag.items.size();
        for (int index = 0; index < size; index++) {
            Object element;
            if ((element = player.bag.items.elementAt(index)) instanceof Buff) {
                boxItems.addElement(element);
            }
        }
        if (boxItems.size() <= 0) {
            showNoEquip();
            return;
        }
        sortGear(boxItems);
    }


    private void drawMoney(Graphics graphics, int x, int y) {
        drawNumber(graphics, digitImage, player.bag.amount, x, y, 6, 2, 0);
    }


    private void drawMessageBox(Graphics graphics) {
        if (messageBox != null) {
            // The box is pinned to the bottom of the 320 px screen with 4 px padding above and
            // below the text. E.g. text height 40 gives height 48 and top 272, with a 72x24 title
            // tab above it.
            int height = messageBox.getContentHeight() + 8;
            int top = 320 - height;
            GameUtil.resetClip(graphics, 240, 320);
            GameUtil.drawPanel(graphics, 1, top - 24, 72, 24);
            GameUtil.drawPanel(graphics, 0, top, 240, height);
            KeyState.prepareGraphics(graphics);
            // Shift binds looser than minus, so this is (66 - width) / 2. E.g. a 40 px title is
            // drawn at x 13 and centred vertically in a 30 px band.
            GameUtil.drawOutlinedText(graphics, messageBoxTitle, 66 - font.stringWidth(messageBoxTitle) >> 1, top - 26 + (30 - fontHeight >> 1), -1, 0, (byte) 1);
            messageBox.paint(graphics, 6, top + 4);
        }
    }


    /**
     * Mode 0 clears the whole screen and draws the text at (10, 25). Mode 1 centres a framed box
     * whose height is capped at the visible height. The clip is reset even when no dialog is
     * shown.
     */
    private void drawPopup(Graphics graphics) {
        if (dialogScroller != null) {
            KeyState.prepareGraphics(graphics);
            if (dialogType == 0) {
                KeyState.fillBackground(graphics, 0);
                if (dialogScroller != null) {
                    dialogScroller.paint(graphics, 10, 25);
                }
            } else if (dialogType == 1) {
                // E.g. text height 100 gives top (220 >> 1) - 10 = 100, and the box starts 10 px
                // higher.
                int top = (320 - dialogScroller.getContentHeight() >> 1) - 10;
                drawRegion(graphics, 0, top - 10, 240, (dialogScroller.boxHeight < dialogScroller.getContentHeight() ? dialogScroller.boxHeight : dialogScroller.getContentHeight()) + 20);
                if (dialogScroller != null) {
                    dialogScroller.paint(graphics, 10, top);
                }
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }


    /**
     * Dispatches a script function number to its handler. Java evaluates call arguments left to
     * right, so the order of the next* calls in each argument list is the order the script
     * supplies its arguments; reordering them mixes the arguments up. Only 73, 112 to 116, 128,
     * 131 and 132 return a value; every other case returns null.
     */
    public final Value invoke(Vector vector, int function) {
        switch (function) {
            case 32:
                runScript(ScriptInterpreter.popString(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 33:
                prepareStage(ScriptInterpreter.popString(vector));
                break;
            case 34:
                enterStage(ScriptInterpreter.popBoolean(vector));
                KeyState.resetKeys();
                applySavedEmotes();
                // Autosaves into slot 0 under the key "ZS" plus saveStoreNames[0]. skipAutoSave
                // suppresses just one autosave, because the next block clears it.
                if (!skipAutoSave) {
                    // Autosave into the first slot.
                    saveSlotClasses[0] = PlayerRole.playerClass;
                    saveSlotInfo[0] = stageTitle;
                    writeRecordNames("ZS_recordTitle");
                    writeSaveRecord(new StringBuffer().append("ZS").append(saveStoreNames[0]).toString());
                }
                if (skipAutoSave) {
                    skipAutoSave = false;
                }
                break;
            case 35:
                loadMap(ScriptInterpreter.popString(vector));
                break;
            case 36:
                setMapScript(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popString(vector));
                break;
            case 37:
                removeMapScript(ScriptInterpreter.popString(vector));
                break;
            case 38:
                {
                    int tileX = ScriptInterpreter.popInt(vector);
                    int tileY = ScriptInterpreter.popInt(vector);
                    byte direction = parseDirection(ScriptInterpreter.popString(vector));
                    player.tileX = tileX;
                    player.tileY = tileY;
                    player.setDirection(direction);
                    player.updatePosition();
                    updateCamera();
                    break;
                }
            case 39:
                {
                    String speaker = ScriptInterpreter.popString(vector);
                    String text = ScriptInterpreter.popString(vector);
                    // The third and fourth arguments are read and dropped; only speaker and text
                    // reach showTitledMessage.
                    ScriptInterpreter.popString(vector);
                    ScriptInterpreter.popBoolean(vector);
                    showTitledMessage(speaker, text);
                    break;
                }
            case 40:
                {
                    String text = ScriptInterpreter.popString(vector);
                    int value = ScriptInterpreter.popInt(vector);
                    showDialog(text, value, (byte) 1);
                    // The interpreter is resumed right away, so the script does not wait on this
                    // message.
                    scriptInterpreter.resume();
                    break;
                }
            case 41:
                showNotice(ScriptInterpreter.popString(vector));
                break;
            case 42:
                playMusic(ScriptInterpreter.popString(vector));
                break;
            case 43:
                stopMusic();
                break;
            case 44:
                setTileFlag(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 45:
                refreshView();
                break;
            case 46:
                startWait(ScriptInterpreter.popInt(vector));
                break;
            case 47:
            // These numbers are accepted and ignored without reading any argument.
            case 82:
            case 99:
            case 108:
                break;
            case 48:
                spawnSprite(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), parseDirection(ScriptInterpreter.popString(vector)), ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 49:
                removeSprite(ScriptInterpreter.popInt(vector));
                break;
            case 50:
                setSpriteDirection(ScriptInterpreter.popInt(vector), parseDirection(ScriptInterpreter.popString(vector)));
                break;
            case 51:
                movePlayer(parseDirection(ScriptInterpreter.popString(vector)), ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 52:
                moveSprite(ScriptInterpreter.popInt(vector), parseDirection(ScriptInterpreter.popString(vector)), ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 53:
                moveSpriteGroup((ArrayValue) ScriptInterpreter.popLast(vector), parseDirection(ScriptInterpreter.popString(vector)), ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 54:
                moveSprites((ArrayValue) ScriptInterpreter.popLast(vector), (ArrayValue) ScriptInterpreter.popLast(vector), (ArrayValue) ScriptInterpreter.popLast(vector), (ArrayValue) ScriptInterpreter.popLast(vector));
                break;
            case 55:
                setSpriteText(ScriptInterpreter.popInt(vector), ScriptInterpreter.popString(vector), ScriptInterpreter.popInt(vector));
                break;
            case 56:
                clearSpriteText(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 57:
                setSpriteVisible(ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 58:
                prepareActor(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector), ScriptInterpreter.popBoolean(vector), ScriptInterpreter.popInt(vector));
                break;
            case 59:
                playPlayerAction(ScriptInterpreter.popInt(vector));
                break;
            case 60:
                setSpriteRoaming(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 61:
                giveGem(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 62:
                giveStones(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 63:
                changeMoney(ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 64:
                panCameraTo(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 65:
                panCameraBack(ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 66:
                scrollCamera(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 67:
                moveCameraTo(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 68:
                setCameraLocked(ScriptInterpreter.popBoolean(vector));
                break;
            case 69:
                startMapShake(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 70:
                stopMapShake();
                break;
            case 71:
                grantEnemyRewards(ScriptInterpreter.popInt(vector));
                break;
            case 72:
                removeTask(ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector), ScriptInterpreter.popInt(vector));
                break;
            case 73:
                return new BoolValue(isSetupDone());
            case 80:
                giveEquipment(ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 81:
                giveStackItems(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 83:
                setActorVisible(ScriptInterpreter.popInt(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 84:
                activateSkill(ScriptInterpreter.popInt(vector));
                break;
            case 85:
                deactivateSkill(ScriptInterpreter.popInt(vector));
                break;
            case 86:
                addExp(ScriptInterpreter.popInt(vector));
                break;
            case 87:
                removeEquipment(ScriptInterpreter.popInt(vector));
                break;
            case 88:
                equipItem(ScriptInterpreter.popInt(vector));
                break;
            case 89:
                unequipSlot(ScriptInterpreter.popInt(vector));
                break;
            case 90:
                {
                    // Both string arguments are read and dropped before the save screen opens.
                    ScriptInterpreter.popString(vector);
                    ScriptInterpreter.popString(vector);
                    openSaveScreen();
                    break;
                }
            case 91:
                showMessage2(ScriptInterpreter.popString(vector));
                break;
            case 92:
                showText(ScriptInterpreter.popString(vector));
                break;
            case 93:
                loadTextPage(ScriptInterpreter.popString(vector), ScriptInterpreter.popBoolean(vector));
                break;
            case 94:
                minimapVisible = ScriptInterpreter.popBoolean(vector);
                break;
            case 95:
                startScreenFlash(ScriptInterpreter.popInt(vector));
                break;
            case 96:
                showToBeContinued();
                break;
            case 97:
                setQuickBarHidden(ScriptInterpreter.popBoolean(vector));
                break;
            case 98:
                castPlayerSkill(ScriptInterpreter.popInt(vector));
                break;
            case 100:
                walking = ScriptInterpreter.popBoolean(vector);
                break;
            case 101:
                isKeyLocked = ScriptInterpreter.popBoolean(vector);
                break;
            case 102:
                KeyState.setTextSize(ScriptInterpreter.popInt(vector));
                // Fonts are refreshed after every size change, on both this canvas and Screen.
                refreshFonts();
                KeyState.updateFonts();
                break;
            case 103:
                // Index 0 or 1 gives size 9 and 2 gives 10; any other index throws
                // ArrayIndexOutOfBoundsException.
                KeyState.setTextSize((new int[]{9, 9, 10})[ScriptInterpreter.popInt(vector)]);
                refreshFonts();
                KeyState.updateFonts();
                break;
            case 104:
                saveSlotClasses[0] = PlayerRole.playerClass;
                saveSlotInfo[0] = stageTitle;
                writeRecordNames("ZS_recordTitle");
                writeSaveRecord(new StringBuffer().append("ZS").append(saveStoreNames[0]).toString());
                break;
            case 105:
                openBuyMenu();
                break;
            case 106:
                {
                    // The three arguments are read and dropped; nothing else happens.
                    ScriptInterpreter.popInt(vector);
                    ScriptInterpreter.popInt(vector);
                    ScriptInterpreter.popInt(vector);
                    break;
                }
            case 107:
                setEnemyLevel(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 109:
                prepareActors((ArrayValue) ScriptInterpreter.popLast(vector), (ArrayValue) ScriptInterpreter.popLast(vector), (ArrayValue) ScriptInterpreter.popLast(vector), (ArrayValue) ScriptInterpreter.popLast(vector));
                break;
            case 110:
                {
                    int objectId = ScriptInterpreter.popInt(vector);
                    // The flag argument is read but does not affect stopActor.
                    ScriptInterpreter.popBoolean(vector);
                    stopActor(objectId);
                    break;
                }
            case 111:
                killSprite(ScriptInterpreter.popInt(vector));
                break;
            case 112:
                return new IntValue(currentYear());
            case 113:
                return new IntValue(currentMonth());
            case 114:
                return new IntValue(currentDay());
            case 115:
                return new IntValue(currentHour());
            case 116:
                return new IntValue(currentMinute());
            case 117:
                setSpriteEmote(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 118:
                recreatePlayer(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 119:
                openSocketScreen();
                break;
            case 120:
                openUpgradeScreen();
                break;
            case 121:
                showTaskUpdated();
                break;
            case 128:
                return new BoolValue(isTaskAvailable(ScriptInterpreter.popBoolean(vector), ScriptInterpreter.popInt(vector)));
            case 129:
                addTask(ScriptInterpreter.popBoolean(vector), ScriptInterpreter.popInt(vector), ScriptInterpreter.popString(vector), ScriptInterpreter.popString(vector), ScriptInterpreter.popString(vector));
                break;
            case 130:
                completeTask(ScriptInterpreter.popBoolean(vector), ScriptInterpreter.popInt(vector));
                break;
            case 131:
                return new BoolValue(canFinishTask(ScriptInterpreter.popBoolean(vector), ScriptInterpreter.popInt(vector)));
            case 132:
                return new BoolValue(isTaskFinished(ScriptInterpreter.popBoolean(vector), ScriptInterpreter.popInt(vector)));
            case 133:
                addItem(ScriptInterpreter.popInt(vector), ScriptInterpreter.popInt(vector));
                break;
            case 134:
                grantReward(ScriptInterpreter.popBoolean(vector), ScriptInterpreter.popInt(vector));
                break;
            default:
                // An unknown function number is thrown and caught at once, only to print a stack
                // trace; the script then gets null back, as for any void function.
                try {
                    throw new Exception(new StringBuffer().append("No Such Func In Lib: ").append(function).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
        }
        return null;
    }


    // Orders the Gear list by template kind, lowest first; equal kinds keep their order.
    private static void sortGear(Vector list) {
        for (int i = 1; i < list.size(); i++) {
            Buff gear = (Buff) list.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((Buff) list.elementAt(j)).template.id > gear.template.id) {
                list.setElementAt(list.elementAt(j), j + 1);
                j--;
            }
            list.setElementAt(gear, j + 1);
        }
    }


    // Releases the images of every stage sprite but the hero, whose actions enterStage reloads.
    private void releaseStage() {
        for (int i = 0; i < allSprites.size(); i++) {
            SpriteBase sprite;
            if ((sprite = (SpriteBase) allSprites.elementAt(i)) != null && sprite != player) {
                sprite.release();
            }
        }
    }


    // "u" = 0, "l" = 2, "r" = 3, anything else = 1.
    private static byte parseDirection(String text) {
        String lower;
        if ((lower = text.toLowerCase()).compareTo("u") == 0) {
            return 0;
        }
        if (lower.compareTo("l") == 0) {
            return 2;
        }
        if (lower.compareTo("r") == 0) {
            return 3;
        }
        return 1;
    }


    /**
     * 16 bands 18 px tall, 21 px apart, which covers 336 px, past the 320 px screen. Even rows
     * start at evenStripeX, odd rows at oddStripeX.
     */
    private void drawStripes(Graphics graphics) {
        graphics.setColor(0);
        for (int row = 0; row < 16; row++) {
            graphics.setClip(row % 2 == 0 ? evenStripeX : oddStripeX, row * 21, 240, 18);
            graphics.fillRect(row % 2 == 0 ? evenStripeX : oddStripeX, row * 21, 240, 18);
        }
    }


    /**
     * With refresh set, serviceRepaints makes the repaint finish before this returns. minimapVisible
     * is cleared in both cases.
     */
    public final void runScript(String scriptName, boolean showLoading) {
        this.pendingScript = scriptName;
        if (showLoading) {
            stageEntered = false;
            refreshView();
            repaint();
            serviceRepaints();
        }
        minimapVisible = false;
    }


    /**
     * Resets Screen and releases the stage before every object list and the image cache are
     * emptied. The title width is stored and focusHeight starts at its negative, e.g. a 60 px title
     * gives focusX 60 and focusHeight -60.
     */
    private void prepareStage(String titleText) {
        KeyState.resetKeys();
        releaseStage();
        focusY = 0;
        this.stageTitle = titleText;
        focusX = font.stringWidth(titleText);
        focusHeight = -focusX;
        try {
            mapScripts.removeAllElements();
            visibleSprites.removeAllElements();
            enemySprites.removeAllElements();
            wanderingSprites.removeAllElements();
            triggers.removeAllElements();
            bullets.removeAllElements();
            allSprites.removeAllElements();
            pickups.removeAllElements();
            KeyState.imageCache.clear();
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both limits start at -1 for every new stage.
        questIndex = -1;
        questScroll = -1;
        oddStripeX = 0;
        evenStripeX = 0;
    }


    /**
     * Reads the stage id from the script variable globalKeys[1] and loads "<id>.sm", e.g. id 105
     * loads "105.sm". The hero is moved back to its spawn point only outside battle and only for
     * ids above 101.
     */
    private void enterStage(boolean moved) {
        KeyState.resetKeys();
        currentStageId = ScriptInterpreter.getGlobal(globalKeys[1]).value;
        loadMinimap(new StringBuffer().append(currentStageId).append(".sm").toString());
        inBattle = true;
        if (!this.player.inBattle && currentStageId > 101) {
            PlayerRole hero;
            (hero = this.player).moveTo(hero.tileX, hero.tileY, hero.direction);
            hero.updatePosition();
            if (!hero.weaponVisible) {
                hero.setName(null);
            }
            if (hero.pendingAction != null) {
                // Replaces body image 1 with "/action/<pendingAction>.p" when an action name is set.
                hero.actionSet.images[1] = GameUtil.loadImage(new StringBuffer().append("/action/").append(hero.pendingAction).append(".p").toString());
            }
            // This cache entry is removed before reloadActions, so that file is not taken from the
            // image cache in the calls that follow.
            KeyState.imageCache.remove("/action/sw01.p");
            this.player.reloadActions();
        }
        addSprite(this.player);
        String[] actionNames;
        (actionNames = new String[1])[0] = "attack";
        effectActions = SpriteBase.loadActionSet("attack", actionNames);
        cameraFollowsSlide = false;
        stageEntered = true;
        isLoading = moved;
        gameStarted = false;
        this.player.state = 1;
        // The interpreter resumes here only in scriptState 1; otherwise the script stays where it
        // is.
        if (scriptState == 1) {
            scriptInterpreter.resume();
        }
    }

    // 加载地图（先释放旧地图）
    private void loadMap(String name) {
        // The old map's references are dropped and collection is requested before the new TileMap
        // is built. This way both maps' tile data need not be held at once.
        if (this.tileMap != null) {
            this.tileMap.tileImages = null;
            this.tileMap = null;
            System.gc();
            try {
                // An interrupt during the pause is only printed, and loading continues.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.tileMap = new TileMap(240, 320);
        TileMap newMap = this.tileMap;
        String path = "/map" + name;
        System.out.println("Load Map = " + path);
        try {
            // Any load failure is only printed. this.map still points at the new TileMap in
            // whatever state load left it.
            newMap.load(Decompressor.decompress(GameUtil.readAllBytes(newMap.getClass().getResourceAsStream(path))));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    // 显示带标题的消息框
    private void showTitledMessage(String title, String body) {
        messageBoxTitle = title;
        messageBox = new ScrollingText(body, 210, 2, font, font.getHeight(), null, 16);
        screenState = 14;
        if (scriptInterpreter != null) scriptInterpreter.pause();
    }


    // 显示底部对话并暂停脚本
    private void showNotice(String text) {
        showDialog(text, 0, (byte) 0);
        scriptInterpreter.pause();
    }


    // Script commands 102 and 103. The canvas's font and the sizes measured with it are final
    // fields, set once when it is built, so there is nothing on the canvas to refresh.
    private void refreshFonts() {
    }


    private void refreshView() {
        startLoading();
    }


    // 创建滚动文本并入队或立即显示
    final void showDialog(String text, int timeoutMs, byte position) {
        int MAX_FRAME = 270;
        ScrollingText box = null;

        if (position == 0) {
            box = new ScrollingText(text,
                240 - 20,
                MAX_FRAME,
                font.getHeight() / 10,
                font.getHeight(), font);

        } else if (position == 1) {
            box = new ScrollingText(text,
                240 - 20,
                MAX_FRAME = 106,
                font.getHeight() / 10,
                font.getHeight(), font);

            // A single-line box is centred horizontally. For example, width 220 and lastLineWidth
            // 100 give offsetX (220-100)>>1 = 60.
            if (box.lineCount <= 1) {
                box.offsetX = (box.width - box.lastLineWidth) >> 1;
            }
        }

        // A new box shows at once only when no dialog is active. Otherwise it waits in three
        // parallel queues, which must stay the same length and in the same order.
        if (dialogScroller == null) {
            dialogScroller = box;
            dialogType = position;
            dialogDelay = timeoutMs;
            dialogElapsed = 0L;
        } else {
            dialogQueue.addElement(box);
            dialogTypeQueue.addElement(new Byte(position));
            dialogDelayQueue.addElement(new Integer(timeoutMs));
        }

        // Only a non-dialog state is remembered. While dialogs are queued, returnState keeps the
        // state that was active before the first one, not 17.
        if (screenState != 17) {
            returnState = screenState;
        }

        screenState = 17;
    }


    // 停止并释放音乐
    private void stopMusic() {
        // Music is released only when volumeLevel is positive.
        if (volumeLevel > 0 && musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }


    // 设置或清除地图格子的阻挡标志（位 8）
    private void setTileFlag(int x, int y, boolean clearFlag) {
        if (tileMap != null) {
            if (clearFlag) {
                // Only the bit with value 8 changes; the other flag bits stay as they were.
                tileMap.tileFlags[x][y] = (byte) (tileMap.tileFlags[x][y] & ~8);
            } else {
                tileMap.tileFlags[x][y] |= 8;
            }
        }
    }


    // 增减金钱，并可显示提示
    private void changeMoney(int amount, boolean showMessage) {
        addMoney(amount);
        if (showMessage) {
            if (amount > 0) {
                // Zero takes the second branch. The amount is inserted as given, so a loss of 50
                // shows with its minus sign.
                showDialog("\u5f97\u5230  <c=" + colorCodes[3] + ",0,1>" + amount + "\u91d1\u5e01", 0, (byte) 1);
            } else {
                showDialog("\u5931\u53bb  <c=" + colorCodes[3] + ",0,1>" + amount + "\u91d1\u5e01", 0, (byte) 1);
            }
            // display must be set whenever showMessage is true.
            scriptInterpreter.pause();
        }
    }


    // 增加金钱
    private final void addMoney(int amount) {
        player.bag.addAmount(amount);
    }


    // 获得装备（添加到背包并显示提示）
    private void giveEquipment(int itemIndex, boolean showMessage) {
        player.bag.addBuff(new Buff(itemDescriptors[itemIndex]));
        if (showMessage) {
            showDialog("\u5f97\u5230 <c=" + colorCodes[3] + ",0,1>" + itemDescriptors[itemIndex].name, 0, (byte) 1);
        }
    }


    // 移除装备（从背包的 items 向量中移除）
    private void removeEquipment(int itemIndex) {
        Bag bag = player.bag;
        ItemDescriptor template = itemDescriptors[itemIndex];
        // Matching is by template kind, and at most one item is removed per call.
        for (int i = 0; i < bag.items.size(); i++) {
            Object item = bag.items.elementAt(i);
            if (item instanceof Buff && ((Buff) item).template.id == template.id) {
                bag.items.removeElementAt(i);
                break;
            }
        }
    }


    // 装备物品（负数表示卸下 0 号槽）
    private void equipItem(int itemIndex) {
        // Any negative index clears slot 0 only.
        if (itemIndex < 0) {
            player.equip(0, null);
            return;
        }
        Buff candidate = null;
        for (int i = 0; i < player.bag.items.size(); i++) {
            Object item = player.bag.items.elementAt(i);
            // Here kind is compared with the index itself. The slot comes from that template's
            // level.
            if (item instanceof Buff && ((Buff) item).template.id == itemIndex) {
                candidate = (Buff) item;
                break;
            }
        }
        // If the bag has no matching item, the equipment is left unchanged.
        if (candidate != null) {
            player.equip(itemDescriptors[itemIndex].slot, candidate);
        }
    }


    // 卸下装备（清空指定装备槽）
    private void unequipSlot(int slotIndex) {
        if (player.equipment[slotIndex] != null) {
            player.equip(slotIndex, null);
        }
    }


    // 批量添加可堆叠物品到背包
    private void giveStackItems(int kindIndex, int quantity, boolean showMessage) {
        player.bag.addStack(itemNames[kindIndex], quantity);
        adjustSlotCount(itemNames[kindIndex], quantity, true);
        if (showMessage) {
            showDialog("\u5f97\u5230 <c=" + colorCodes[3] + ",-1,1>" + quantity + "</c>\u4e2a"
                + "<c=" + colorCodes[5] + ",-1,1>" + itemNames[kindIndex].name + "!", 0, (byte) 1);
            if (scriptInterpreter != null) scriptInterpreter.pause();
        }
    }


    // 开始红白屏幕闪烁（帧数）
    private void startScreenFlash(int frames) {
        flashCounter = frames;
    }


    private void showMessage2(String message) {
        showMessage(message);
    }


    // 设置精灵的 clipWidth
    private void setSpriteRoaming(int spriteId, int roaming) {
        SpriteBase sprite;
        if ((sprite = findSprite(spriteId)) != null) {
            sprite.clipWidth = roaming;
        }
    }


    // 镜头移向指定坐标
    private void panCameraTo(int x, int y, int speed, boolean saveCurrent) {
        cameraMode = 0;
        // The destination is the top-left corner that centres (x,y). For example, (500,400) gives
        // (380,240).
        viewTargetX = x - 120;
        viewTargetY = y - 160;
        cameraMoveX = speed;
        cameraMoveY = speed;
        // The saved position is what panCameraBack returns to.
        if (saveCurrent) {
            savedCameraX = cameraX;
            savedCameraY = cameraY;
        }
        screenState = 13;
        scriptInterpreter.pause();
    }


    // 镜头移回保存的位置
    private void panCameraBack(int speed, boolean saveCurrent) {
        cameraMode = 0;
        // The destination is read from savedCameraX/savedCameraY before saveCurrent overwrites them.
        // Passing true therefore swaps positions, so a later call pans back here.
        viewTargetX = savedCameraX;
        viewTargetY = savedCameraY;
        cameraMoveX = speed;
        cameraMoveY = speed;
        if (saveCurrent) {
            savedCameraX = cameraX;
            savedCameraY = cameraY;
        }
        screenState = 13;
        scriptInterpreter.pause();
    }


    // 镜头按偏移量平移，步数由较大的偏移决定
    private void scrollCamera(int dx, int dy, int speed, boolean saveCurrent) {
        cameraMode = 1;
        // An axis with zero offset gets zero movement.
        cameraMoveX = dx > 0 ? speed : -speed;
        if (dx == 0) {
            cameraMoveX = 0;
        }
        cameraMoveY = dy > 0 ? speed : -speed;
        if (dy == 0) {
            cameraMoveY = 0;
        }
        // speed must be non-zero, because integer division by zero throws ArithmeticException. The
        // step count comes from the larger absolute offset and drops any remainder. For example,
        // dx=100, dy=30, speed=8 gives 100/8 = 12 steps.
        cameraSteps = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) / speed : Math.abs(dy) / speed;
        cameraStep = 0;
        if (saveCurrent) {
            savedCameraX = cameraX;
            savedCameraY = cameraY;
        }
        screenState = 13;
        scriptInterpreter.pause();
    }


    // 开始定时等待（脚本暂停 duration 毫秒）
    private void startWait(int duration) {
        // The guard keeps a running effect from restarting and from overwriting returnState with
        // 19.
        if (screenState != 19) {
            effectTimer = 0;
            this.effectDuration = duration;
            returnState = screenState;
            screenState = 19;
            scriptInterpreter.pause();
        }
    }


    // 移动镜头到指定坐标（记录当前镜头位置为旧镜头，再设新位置）
    private void moveCameraTo(int x, int y) {
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        // This centres the 240×320 screen on (x,y). The stored camera may go negative, but the map
        // scroll is clamped at 0. For example, x=50 gives cameraX -70 and scroll 0.
        cameraX = x - 240 / 2;
        cameraY = y - 320 / 2;
        tileMap.setScroll(cameraX < 0 ? 0 : cameraX, cameraY < 0 ? 0 : cameraY);
    }


    // 锁定或解锁镜头
    private void setCameraLocked(boolean locked) {
        cameraLocked = locked;
    }


    // 开始地图震动（duration 为 -1 时一直震动）
    public final void startMapShake(int duration, int amplitude, int axis) {
        if (tileMap != null) {
            if (duration == -1) {
                // duration == -1 shakes without end. Otherwise duration is divided by 100, so 350
                // becomes 3. Only the low 8 bits of axis are kept, so 300 becomes 44.
                tileMap.startScroll(10000000, amplitude, axis & 0xFF);
                return;
            }
            tileMap.startScroll(duration / 100, amplitude, axis & 0xFF);
        }
    }


    // 停止地图震动（清零震动步数）
    private void stopMapShake() {
        if (tileMap != null) {
            tileMap.scrollSteps = 0;
        }
    }


    // 设置地图格子上的脚本（空脚本表示移除）
    private void setMapScript(int tileX, int tileY, String script) {
        // A null script is treated as empty, which removes the entry.
        if (script == null) script = "";
        boolean updated = false;

        // Entries are keyed by the (tileX, tileY) pair, so there is at most one script per pair. An
        // empty script deletes the entry.
        for (int i = 0; i < mapScripts.size(); i++) {
            LabeledRange range = (LabeledRange) mapScripts.elementAt(i);
            if (range.tileX == tileX && range.tileY == tileY) {
                updated = true;
                if (script.length() == 0) {
                    mapScripts.removeElementAt(i);
                } else {
                    range.script = script;
                }
                break;
            }
        }

        if (!updated && script.length() > 0) {
            System.out.println("mapScript=" + script);
            mapScripts.addElement(new LabeledRange(tileX, tileY, script));
        }
    }


    // 移除所有指定内容的地图脚本
    private void removeMapScript(String script) {
        int i = 0;
        // The index is not advanced after a removal, because the next element has moved into
        // position i.
        while (i < mapScripts.size()) {
            LabeledRange range = (LabeledRange) mapScripts.elementAt(i);
            if (range.script.equals(script)) {
                mapScripts.removeElementAt(i);
                System.out.println("mapScripts=" + script);
            } else {
                i++;
            }
        }
    }


    // 激活单位并放入第一个空槽
    private void activateSkill(int skillId) {
        PlayerRole p = player;
        // A unit is activated only once. If all eight slots hold a non-negative id, it still
        // becomes learned at level 1 but gets no slot.
        if (!PlayerRole.skillTable[skillId].learned) {
            PlayerRole.skillTable[skillId].learned = true;
            PlayerRole.skillTable[skillId].level = 1;
            for (byte slot = 0; slot < 8; ++slot) {
                if (p.slotIds[slot] < 0) {
                    PlayerRole.skillTable[skillId].boundSlot = slot;
                    p.slotIds[slot] = skillId;
                    p.slotFlags[slot] = true;
                    p.setSkillSlot(slot, skillId);
                    return;
                }
            }
        }
    }


    // 重置单位并清空其所在的槽
    private void deactivateSkill(int skillId) {
        // The stats are reset only when skillId is in 0..17. Every slot holding skillId is
        // cleared, not just the first.
        for (int k = 0; k < 18; ++k) {
            if (k == skillId) {
                PlayerRole.skillTable[k].reset();
                break;
            }
        }
        for (int i = 0; i < 8; ++i) {
            if (player.slotIds[i] == skillId) {
                clearSlot(i);
            }
        }
    }


    private void castPlayerSkill(int skillId) {
        player.notifyOnFinish = true;
        PlayerRole p = player;
        if (p.notifyOnFinish) {
            p.skillIndex = skillId;
            // The page number is the skill cost offset by 12.
            p.setAction(PlayerRole.keyToSlot(skillId) + 12);
        }
        scriptInterpreter.pause();
    }


    // 让单个精灵开始演出
    private void prepareActor(int spriteId, int animIndex, boolean holdLastFrame, boolean freeze, int attackIndex) {
        sprites = new SpriteBase[1];
        // findSprite must find the sprite, or the following field writes throw
        // NullPointerException.
        sprites[0] = findSprite(spriteId);
        sprites[0].animIndex = animIndex;
        // Type 213 keeps animIndex as its customAction. Other types use a quarter of it, so animIndex
        // 20 gives 5. For those types, the attack index is therefore set only from animation
        // 20 upward.
        if (spriteId == 213) {
            sprites[0].customAction = animIndex;
        } else {
            sprites[0].customAction = animIndex >> 2;
        }
        sprites[0].holdLastFrame = holdLastFrame;
        sprites[0].frameIndex = 0;
        sprites[0].customAnimation = true;
        // Sprite types 9 and 10 are cast to EnemySprite here.
        if (attackIndex >= 0
            && (sprites[0].kind == 10 || sprites[0].kind == 9)
            && sprites[0].customAction >= 5) {
            ((EnemySprite) sprites[0]).setAttackIndex(attackIndex);
        }
        if (freeze) {
            sprites[0].frozen = true;
        }
        scriptInterpreter.pause();
    }


    private void playPlayerAction(int action) {
        player.setAction(action);
        scriptInterpreter.pause();
    }


    // 让多个精灵同时开始演出（参数为脚本数组）
    private void prepareActors(ArrayValue spriteIdsArr, ArrayValue animIndexArr, ArrayValue holdLastFrameArr, ArrayValue attackIndexArr) {
        // All four arrays are indexed by the length of spriteIdsArr. Their elements must be IntValue
        // or BoolValue as cast.
        int count = spriteIdsArr.elements.length;
        sprites = new SpriteBase[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = findSprite(((IntValue) spriteIdsArr.elements[i]).value);
            sprites[i].animIndex = ((IntValue) animIndexArr.elements[i]).value;
            sprites[i].holdLastFrame = ((BoolValue) holdLastFrameArr.elements[i]).value;
            sprites[i].frameIndex = 0;
            sprites[i].customAnimation = true;
            int actionIdx = ((IntValue) attackIndexArr.elements[i]).value;
            if (actionIdx >= 0) {
                if (sprites[i].kind == 10 || sprites[i].kind == 9) {
                    ((EnemySprite) sprites[i]).setAttackIndex(actionIdx);
                }
            } else {
                sprites[i].frozen = true;
            }
        }
        scriptInterpreter.pause();
    }


    // 停止精灵演出
    private void stopActor(int spriteIndex) {
        SpriteBase sprite = findSprite(spriteIndex);
        sprite.holdLastFrame = false;
        sprite.frozen = false;
        sprite.customAnimation = false;
        sprite.update();
    }


    private void killSprite(int spriteId) {
        SpriteBase sprite = findSprite(spriteId);
        sprite.setAction(4);
    }


    // 设置精灵可见性
    private void setActorVisible(int spriteIndex, boolean visible) {
        SpriteBase sprite = findSprite(spriteIndex);
        sprite.visible = visible;
        if (visible) {
            sprite.update();
        }
    }


    // 打开商店（0=药品,2=出售,其余=装备）
    private void openShop(int type) {
        shopType = type;
        popupOpen = false;
        shopCursor = 0;

        // The medicine tier steps every 5 levels from level 10 and is clamped to 0..12. For
        // example, level 37 gives 37/5-2 = 5, and level 80 gives 14, which clamps to 12.
        int lvlIndex = player.level / 5 - 2;
        if (lvlIndex < 0) lvlIndex = 0;
        if (lvlIndex > 12) lvlIndex = 12;
        middleColumnTier = lvlIndex;

        // The equipment tier steps every 10 levels and is clamped to 0..5. For example, level 37
        // gives 37/10-1 = 2.
        firstColumnTier = player.level / 10 - 1;
        if (firstColumnTier < 0) firstColumnTier = 0;
        if (firstColumnTier > 5) firstColumnTier = 5;

        // The state to return to is saved before the shop state is set. Any path that leaves the
        // shop relies on it.
        returnState = screenState;
        screenState = 15;

        if (type == 2) {
            if (player.bag.items.size() <= 0) {
                // The state is switched to 12 before showDialog runs, so the dialog records 12,
                // not 15, as the state to return to.
                screenState = 12;
                showDialog("\u65e0\u7269\u54c1\u53ef\u5356", 0, (byte) 1);
                return;
            }
            listCursor = 0;
            onPageRow = false;
            listPage = 0;
            sellMode = true;
            showTip(player.bag.items);
            return;
        }
        if (type == 0) {
            shopColumns = 6;
            shopRows = 4;
        } else {
            shopColumns = 3;
            shopRows = 3;
        }
        // Medicine uses a 6×4 grid of 24 cells. Other shop types use a 3×3 grid of 9 cells.
        shopCellCount = shopColumns * shopRows;
        buildShopTip();
    }


    // 打开商店主菜单
    private void openBuyMenu() {
        popupOpen = true;
        popupCursor = 0;
        detailHeight = 120;
        detailWidth = 100;

        returnState = screenState;
        screenState = 15;

        boxLines[0] = "\u4e70\u836f\u54c1";
        boxLines[1] = "\u4e70\u88c5\u5907";
        boxLines[2] = "\u5356\u7269\u54c1";
        boxLines[3] = "\u53d6\u6d88";
        popupItemCount = 4;
        shopMenuShown = true;
        // The button width follows the first label plus 6 pixels.
        popupWidth = font.stringWidth(boxLines[0]) + 6;
    }


    private void openSocketScreen() {
        inPickMode = false;
        popupOpen = false;
        listCursor = listPage = 0;
        onPageRow = false;

        loadBagItems();
        // With an empty list the screen state stays unchanged.
        if (boxItems.size() == 0) return; // 空列表则提前返回
        screenState = 25;
    }


    private void openUpgradeScreen() {
        inUpgradeMode = false;
        popupOpen = false;
        listCursor = listPage = 0;
        onPageRow = false;

        loadBagItems();
        if (boxItems.size() == 0) return; // 空列表则提前返回
        screenState = 26;
    }


    // 设置精灵表情，并在 mapEvents 中记录（emoteTime<0）或移除（emoteTime>=0）
    private void setSpriteEmote(int spriteId, int emote, int emoteTime) {
        SpriteBase sprite = findSprite(spriteId);
        sprite.emoteIndex = emote;
        sprite.emoteTimer = emoteTime;

        int EFFECT_TYPE = 102;
        // A negative emoteTime records the sprite with type 102, and each sprite has at most one
        // such row. Appending needs a free row at mapEventCount.
        if (emoteTime < 0) {
            // 已有记录则更新，否则追加
            for (int i = 0; i < mapEventCount; i++) {
                if (mapEvents[i][0] == spriteId && mapEvents[i][2] == EFFECT_TYPE) {
                    mapEvents[i][1] = emote;
                    return;
                }
            }
            mapEvents[mapEventCount][0] = spriteId;
            mapEvents[mapEventCount][1] = emote;
            mapEvents[mapEventCount][2] = EFFECT_TYPE;
            mapEventCount++;
        } else {
            // 从记录中移除
            for (int i = 0; i < mapEventCount; i++) {
                if (mapEvents[i][0] == spriteId && mapEvents[i][2] == EFFECT_TYPE) {
                    // Later rows shift up by one, so the rest of the rows keep their order.
                    for (int j = i; j < mapEventCount - 1; j++) {
                        mapEvents[j][0] = mapEvents[j + 1][0];
                        mapEvents[j][1] = mapEvents[j + 1][1];
                        mapEvents[j][2] = mapEvents[j + 1][2];
                    }
                    mapEventCount--;
                    return;
                }
            }
        }
    }


    // 检查主线/支线任务是否尚可进行
    private static boolean isTaskAvailable(boolean main, int taskId) {
        IntValue taskVal;
        if (main) {
            taskVal = ScriptInterpreter.getGlobal(globalKeys[0]);
            // A main task is still open while the event counter is at most taskId*100. For taskId
            // 3, a value of 300 passes, but 301 (after addTask) or 400 (after completeTask) fails.
            return taskVal.value <= taskId * 100;
        }
        taskVal = ScriptInterpreter.getGlobal("zhi" + taskId);
        // A side task is open only while its counter is 0. addTask raises it to 1, and
        // completeTask sets it to 10000.
        return taskVal.value == 0;
    }


    // 推进任务进度并加入任务列表
    private void addTask(boolean main, int taskId, String title, String desc, String reward) {
        IntValue taskVal;
        if (main) {
            taskVal = ScriptInterpreter.getGlobal(globalKeys[0]);
            ScriptInterpreter.putGlobal(globalKeys[0], new IntValue(taskVal.value + 1));
        } else {
            taskVal = ScriptInterpreter.getGlobal("zhi" + taskId);
            ScriptInterpreter.putGlobal("zhi" + taskId, new IntValue(taskVal.value + 1));
        }
        insertTask(main, taskId, title, desc, reward);
    }


    // 加入任务列表，列表已满时替换已完成的任务
    private final void insertTask(boolean main, int taskId, String title, String desc, String reward) {
        // When the list is full, the first completed entry is replaced. If none is
        // completed, the new task is dropped, but the update text is still shown.
        if (countTasks() < 5) {
            for (int i = 0; i < 5; i++) {
                if (tasks[i] == null) {
                    tasks[i] = new ItemData(title, desc, reward, main, taskId);
                    break;
                }
            }
        } else {
            for (int i = 0; i < 5; i++) {
                if (tasks[i].completed) {
                    tasks[i] = null;
                    tasks[i] = new ItemData(title, desc, reward, main, taskId);
                    break;
                }
            }
        }
        taskCount = countTasks();
        showText("\u5f53\u524d\u4efb\u52a1\u5df2\u66f4\u65b0");
    }


    // 完成任务：更新全局进度，处理相关角色，并标记任务列表中的项
    final void completeTask(boolean main, int taskId) {
        int actor;
        if (main) {
            // Finishing main task n moves the counter to the next hundred. For example, task 4
            // sets it to 500, which closes isTaskAvailable for every id below 5.
            ScriptInterpreter.putGlobal(globalKeys[0], new IntValue((taskId + 1) * 100));
        } else {
            ScriptInterpreter.putGlobal("zhi" + taskId, new IntValue(10000));
        }

        int i = taskId;
        if (main) {
            switch (i) {
                case 2: case 15: case 16: case 17:
                    actor = 132; break;
                case 5: case 8: case 9: case 10:
                case 11: case 12: case 13: case 14:
                    actor = 167; break;
                case 6:
                    actor = 138; break;
                default:
                    actor = -1; break;
            }
        } else {
            switch (i) {
                case 0:
                    actor = 132; break;
                case 1: case 12:
                    actor = 137; break;
                case 2: case 11: case 13:
                    actor = 134; break;
                case 3:
                    actor = 167; break;
                case 4: case 9: case 14:
                    actor = 138; break;
                case 5: case 6: case 7: case 10:
                    actor = 140; break;
                case 8:
                    actor = 160; break;
                default:
                    actor = -1; break;
            }
        }

        // -1 means no actor is tied to this task.
        if (actor >= 0) {
            saveSpriteEmote(actor, 0, 102);
        }

        // Only the first matching entry is marked. The entry is matched on taskId against taskId
        // and mainTask against main.
        for (i = 0; i < 5; i++) {
            if (tasks[i].taskId == taskId && tasks[i].mainTask == main) {
                tasks[i].completed = true;
                break;
            }
        }
        taskCount = countTasks();
    }



    
    /**
     * Removes one bag Effect of type 4 whose value equals questItemId (skipped when questItemId is
     * negative), then removes the first slot matching both count and enabled flag. Each pass stops
     * at its first match, so duplicates survive.
     */
    private void removeTask(int questItemId, boolean main, int taskId) {
        Bag bag = player.bag;
        int i;
        if (questItemId >= 0) {
            int n = bag.items.size();
            for (i = 0; i < n; ++i) {
                Effect effect = (Effect)bag.items.elementAt(i);
                if (effect.type == 4 && questItemId == effect.value) {
                    bag.items.removeElementAt(i);
                    break;
                }
            }
        }
        // drop the matching taskId and shift the following ones up
        for (i = 0; i < 5; ++i) {
            // The tasks array must hold at least five entries. Null entries are passed over, so
            // the loop still works when fewer than five slots are filled.
            if (this.tasks[i] != null && this.tasks[i].taskId == taskId && this.tasks[i].mainTask == main) {
                this.tasks[i] = null;
                // Shifting keeps the filled slots packed at the front. For example, removing index
                // 1 moves entries 2, 3 and 4 into 1, 2 and 3, and index 4 always ends up null.
                for (int j = i; j < 4; ++j) {
                    this.tasks[j] = this.tasks[j + 1];
                    this.tasks[j + 1] = null;
                }
                break;
            }
        }
        // Recounted only after both removals, so taskCount already reflects them.
        taskCount = countTasks();
    }

    /**
     * True only while the requirement is not yet reached and isTaskAvailable reports false. Main event 5
     * calls saveSpriteEmote(167, 0, 102) on every call that finds it ready, so repeated queries repeat
     * that call.
     */
    final boolean isTaskInProgress(boolean main, int taskId) {
        if (isTaskAvailable(main, taskId)) {
            return false;
        }
        boolean isReqReady = isTaskFinished(main, taskId);
        if (!isReqReady) {
            if (main && taskId == 5) {
                saveSpriteEmote(167, 0, 102);
            }
            return true;
        }
        return false;
    }

    /**
     * A main task counts as reached once the "event" global is at least (taskId + 1) * 100. For
     * example, taskId 2 needs 300. A side event counts as reached only when its "zhi" + taskId global is
     * exactly 10000.
     */
    private static boolean isTaskFinished(boolean main, int taskId) {
        if (main) {
            IntValue qIntValue = ScriptInterpreter.getGlobal(globalKeys[0]);
            if (qIntValue.value >= (taskId + 1) * 100) {
                return true;
            }
        }
        else {
            IntValue rIv = ScriptInterpreter.getGlobal("zhi" + taskId);
            if (rIv.value == 10000) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each reward is paid at most once per taskId. The "main_over" or "zhi_over" flag is checked
     * first and set to 1 afterwards. Main 0 to 3 pay 500 coins; main 4 to 17 and the listed side
     * ids pay 1000 coins and 2000 experience.
     */
    private void grantReward(boolean main, int taskId) {
        IntValue v;
        if (main) {
            v = ScriptInterpreter.getGlobal("main_over" + taskId);
            if (v.value != 0) {
                return;
            }
            switch (taskId) {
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
                    this.giveStones(1, 1);
                    this.giveStones(0, 1);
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
                    this.giveEquipment(43, false);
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
            // The flag is written even when taskId matched no case, so an unlisted taskId is marked done
            // with nothing granted.
            ScriptInterpreter.putGlobal("main_over" + taskId, new IntValue(1));
        }
        else {
            v = ScriptInterpreter.getGlobal("zhi_over" + taskId);
            if (v.value != 0) {
                return;
            }
            switch (taskId) {
                case 0: {
                    addMoney(1000);
                    this.addExp(2000);
                    // Only side 0 makes this extra call; its message is the third one.
                    this.giveGem(0, 0, 3);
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
            ScriptInterpreter.putGlobal("zhi_over" + taskId, new IntValue(1));
        }
    }


    /**
     * Adds per-event requirements on top of isTaskInProgress, which runs first and can have side
     * effects. Main 16 needs all three resources, not any one of them.
     */
    final boolean canFinishTask(boolean main, int taskId) {
        if (this.isTaskInProgress(main, taskId)) {
            if (main) {
                switch (taskId) {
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
                switch (taskId) {
                    case 0: {
                        return this.player.bag.hasEnough(new Resource(2, 0));
                    }
                    case 2: {
                        return this.player.bag.hasEnough(new Resource(4, 0));
                    }
                    case 3: {
                        // Side 3 depends on coverCursor reaching exactly 10, not on the bag.
                        return this.coverCursor == 10;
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
                        // Side 8 depends on demonKills being exactly 10.
                        return this.demonKills == 10;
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
    private void spawnSprite(int id, int sortId, byte direction, int x, int y) {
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
        // currentStageId is updated from the stage global on every spawn that gets past the filter,
        // before the sort id is looked up.
        this.currentStageId = ScriptInterpreter.getGlobal(globalKeys[1]).value;
        SpriteInfo info = null;
        int j = 0;
        // Linear scan over buffs by code; the first match wins.
        while (j < spriteInfos.length && (info = spriteInfos[j]).code != sortId) {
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
                while (j < enemyDefs.length && (region = enemyDefs[j]).code != sortId) {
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
                s.setDirection(direction);
                this.addSprite(s);
                break;
            }
            case 10: {
                Region region = null;
                j = 0;
                while (j < enemyDefs.length && (region = enemyDefs[j]).code != sortId) {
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
                s.setDirection(direction);
                this.addSprite(s);
                break;
            }
            default: {
                ActorSprite s = new ActorSprite(id, info, x, y);
                // variant keeps the direction the sprite was spawned with, separate from later
                // setDirection calls.
                s.variant = direction;
                s.setDirection(direction);
                this.addSprite(s);
            }
        }
    }

    /**
     * Updates every sprite whose sortId field equals sortId, not just the first. Each match is cast to
     * EnemySprite, so only enemies may share that sortId. level is set before initFromInfo so the
     * re-init sees the new value.
     */
    private void setEnemyLevel(int sortId, int level) {
        int n = this.allSprites.size();
        for (int i = 0; i < n; ++i) {
            SpriteBase spr = (SpriteBase)this.allSprites.elementAt(i);
            if (spr.sortId != sortId) continue;
            ((EnemySprite)spr).level = level;
            ((EnemySprite)spr).initFromInfo();
        }
    }

    /**
     * The player is stopped and taken out of allSprites before createPlayer runs. Every slotIds
     * entry is -1 after the new player is created.
     */
    private void recreatePlayer(int playerClass, int level) {
        this.player.releaseImages();
        this.allSprites.removeElement(this.player);
        this.createPlayer(playerClass, level);
        for (int i = 0; i < this.player.slotIds.length; ++i) {
            this.player.slotIds[i] = -1;
        }
    }

    private void setSpriteDirection(int key, byte direction) {
        SpriteBase spr = this.findSprite(key);
        if (spr != null) {
            spr.setDirection(direction);
        }
    }

    private void setQuickBarHidden(boolean val) {
        this.quickBarHidden = val;
    }

    /**
     * The five arrays are parallel: index i in each describes one animated sprite. Any previous
     * animation data is discarded.
     */
    private void allocSprites(int size) {
        this.sprites = new SpriteBase[size];
        this.spriteDirections = new int[size];
        this.spriteDelays = new int[size];
        this.spriteDistances = new int[size];
        this.spriteFrames = new int[size];
    }

    /**
     * Each play method fills the arrays first, then switches screenState to 20 and pauses the
     * scriptInterpreter. The script waits until the animation state resumes it.
     */
    private void moveSprite(int spriteId, int direction, int step, int distance) {
        this.allocSprites(1);
        this.sprites[0] = this.findSprite(spriteId);
        this.spriteDirections[0] = direction;
        this.spriteDelays[0] = step;
        this.spriteDistances[0] = distance;
        this.spriteFrames[0] = 0;
        screenState = 20;
        this.scriptInterpreter.pause();
    }

    /**
     * The four arrays must be at least as long as keys. Directions arrive as strings and go
     * through parseDirection. Each sprite receives its direction state right away, and every key must
     * name an existing sprite.
     */
    private void moveSprites(ArrayValue keys, ArrayValue directions, ArrayValue steps, ArrayValue distances) {
        int count = keys.elements.length;
        this.allocSprites(count);
        for (int i = 0; i < count; ++i) {
            this.sprites[i] = this.findSprite(((IntValue)keys.elements[i]).value);
            this.spriteDirections[i] = GameCanvas.parseDirection(((StringValue)directions.elements[i]).value);
            this.sprites[i].setDirection(this.spriteDirections[i]);
            this.spriteDelays[i] = ((IntValue)steps.elements[i]).value;
            this.spriteDistances[i] = ((IntValue)distances.elements[i]).value;
            this.spriteFrames[i] = 0;
        }
        screenState = 20;
        this.scriptInterpreter.pause();
    }

    private void moveSpriteGroup(ArrayValue keys, int direction, int step, int distance) {
        int count = keys.elements.length;
        this.allocSprites(count);
        for (int i = 0; i < count; ++i) {
            this.sprites[i] = this.findSprite(((IntValue)keys.elements[i]).value);
            this.spriteDirections[i] = direction;
            this.spriteDelays[i] = step;
            this.spriteDistances[i] = distance;
            this.spriteFrames[i] = 0;
        }
        screenState = 20;
        this.scriptInterpreter.pause();
    }

    /**
     * Always animates the player. variant is stored in cameraFollowsSlide for the duration of this
     * animation.
     */
    private void movePlayer(int direction, int step, int distance, boolean variant) {
        this.allocSprites(1);
        this.sprites[0] = this.player;
        this.spriteDirections[0] = direction;
        this.spriteDelays[0] = step;
        this.spriteDistances[0] = distance;
        this.spriteFrames[0] = 0;
        this.cameraFollowsSlide = variant;
        screenState = 20;
        this.scriptInterpreter.pause();
    }

    // -1 stands for the player
    private SpriteBase findSprite(int key) {
        if (key == -1) {
            return this.player;
        }
        // Searching from the end means the most recently added sprite wins when ids repeat.
        // Returns null when nothing matches.
        for (int i = this.allSprites.size() - 1; i >= 0; --i) {
            SpriteBase spr = (SpriteBase)this.allSprites.elementAt(i);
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
     * clears bossBarVisible.
     */
    private void removeSprite(int key) {
        for (int i = this.allSprites.size() - 1; i >= 0; --i) {
            SpriteBase spr = (SpriteBase)this.allSprites.elementAt(i);
            if (spr != null && spr.id == key) {
                this.allSprites.removeElementAt(i);
                if (spr.kind == 10) {
                    this.bossBarVisible = false;
                }
                IntValue stageValue = ScriptInterpreter.getGlobal(globalKeys[1]);
                // Once the stage global is 600 or more, removing a sprite at sortId 213 activates
                // every StageEffect. For example, stage 600 qualifies and stage 599 does not.
                if (stageValue.value >= 600 && spr.sortId == 213) {
                    for (int j = 0; j < this.bullets.size(); ++j) {
                        AnimSprite effect = (AnimSprite)this.bullets.elementAt(j);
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

    private void grantEnemyRewards(int spriteId) {
        // The found sprite is cast to EnemySprite, so spriteId must name an enemy.
        this.addRewards((EnemySprite)this.findSprite(spriteId));
    }

    private void addExp(int amount) {
        this.player.addExp(amount);
    }

    private void showToBeContinued() {
        // The image is loaded only on first use and kept afterwards; screenState is set on every
        // call.
        if (this.toBeContinuedImage == null) {
            this.toBeContinuedImage = GameUtil.loadImage(picPath + "weiwandaixu.p");
        }
        screenState = 23;
    }

    private void loadTextPage(String text, boolean autoClose) {
        // Text is wrapped to 220 pixels in the canvas font, breaking at '\n'. The reveal counters
        // reset so the page starts at its first line with no characters shown.
        this.textLines = GameUtil.wrapText(text, 220, this.font, '\n');
        this.autoClose = autoClose;
        screenState = 24;
        this.charPixelsShown = 0;
        this.lineIndex = 0;
        this.scriptInterpreter.pause();
    }



    private static int currentYear()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(1);
    }


    private static int currentMonth()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar field 2 is MONTH, which counts from 0, hence the +1.
        return calendar.get(2) + 1;
    }


    private static int currentDay()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(5);
    }


    private static int currentHour()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Field 11 is HOUR_OF_DAY, a 0 to 23 hour.
        return calendar.get(11);
    }


    private static int currentMinute()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(12);
    }


    private void giveGem(int quality, int gemType, int count)
    {
        this.player.bag.addGem(new Gem(quality, gemType, count));
    }


    private void giveStones(int kind, int amount)
    {
        this.player.bag.addItemCount(new ItemCount(kind, amount));
    }


    private boolean isSetupDone()
    {
        // Without a save record the score is reset and setup runs. The flag is read again
        // afterwards, so setup can change the result.
        if (!GameCanvas.gameActivated)
        {
            GameCanvas.smsResult = 0;
            this.openSaveScreen();
        }
        return GameCanvas.gameActivated;
    }


    private void readRecordNames(final String name)
    {
        try
        {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0)
                return;

            // Layout is the three slot strings as UTF, then the three slot ids as single bytes,
            // the same order writeRecordNames uses. An empty store leaves the defaults untouched.
            final ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
            final DataInputStream dis = new DataInputStream(in);
            for (int j = 0, count = this.saveSlotInfo.length; j < count; ++j)
                this.saveSlotInfo[j] = dis.readUTF();

            for (int j = 0, count = this.saveSlotClasses.length; j < count; ++j)
                this.saveSlotClasses[j] = dis.readByte();

            dis.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("readRecordNames");
            return;
        }
    }


    private void writeRecordNames(final String name)
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(out);
            for (int i = 0; i < this.saveSlotInfo.length; ++i)
                dos.writeUTF(this.saveSlotInfo[i]);

            for (int i = 0; i < this.saveSlotClasses.length; ++i)
                dos.writeByte(this.saveSlotClasses[i]);

            final byte[] data = out.toByteArray();
            // Record id 1 is the only record ever used: the first save adds it and later saves
            // overwrite it.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);

            dos.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    private void readSaveRecord(final String name)
    {
        try
        {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0)
                return;

            // Fields are read in exactly the order writeSaveRecord writes them. Any change to one
            // side must be mirrored in the other, or every later field is misread.
            final ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
            final DataInputStream dis = new DataInputStream(in);
            this.player = PlayerRole.load(dis);
            // enterStage reloads the hero's actions only on stages above 101; as createPlayer does
            // for a new hero, the loaded one gets them here.
            this.player.initialize();
            final int globalCount = dis.readInt();
            for (int i = 0; i < globalCount; ++i)
            {
                final String key = dis.readUTF();
                final int value = dis.readInt();
                ScriptInterpreter.putGlobal(key, new IntValue(value));
            }
            final int count = dis.readInt();
            if (this.tasks == null)
                this.initTasks();
            // taskCount comes straight from the record, so tasks must hold at least count entries.
            // Existing ItemData objects are replaced rather than updated.
            this.taskCount = count;
            for (int i = 0; i < count; ++i)
                this.tasks[i] = new ItemData();

            for (int i = 0; i < count; ++i)
            {
                this.tasks[i].taskId = dis.readInt();
                this.tasks[i].mainTask = dis.readBoolean();
                this.tasks[i].title = dis.readUTF();
                this.tasks[i].description = dis.readUTF();
                this.tasks[i].reward = dis.readUTF();
                this.tasks[i].completed = dis.readBoolean();
            }
            this.readGridBuffer(dis);
            // These three trail the extra block, so readGridBuffer must consume exactly what
            // writeGridBuffer wrote.
            this.slotPage = dis.readInt();
            this.wolfKills = dis.readByte();
            this.demonKills = dis.readByte();
            dis.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }


    private void writeSaveRecord(final String name)
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            this.player.save(dos);
            // globals come as alternating key / value entries
            final Object[] globals;
            // Entries alternate key, value, so the pair count is half the length: 6 entries give 3
            // pairs, with keys at 0, 2, 4 and values at 1, 3, 5.
            final int count = (globals = ScriptInterpreter.dumpGlobals()).length >> 1;
            dos.writeInt(count);
            for (int j = 0; j < count; ++j)
            {
                dos.writeUTF((String) globals[j << 1]);
                // Every value must be an IntValue or the cast throws and nothing is saved. The
                // reader restores each one as an IntValue.
                dos.writeInt(((IntValue) globals[(j << 1) + 1]).value);
            }
            // The reader takes this count as the number of slot entries that follow, so it must
            // equal the taskCount used as the loop bound below.
            dos.writeInt(this.countTasks());
            for (int j = 0; j < this.taskCount; ++j)
            {
                dos.writeInt(this.tasks[j].taskId);
                dos.writeBoolean(this.tasks[j].mainTask);
                dos.writeUTF(this.tasks[j].title);
                dos.writeUTF(this.tasks[j].description);
                dos.writeUTF(this.tasks[j].reward);
                dos.writeBoolean(this.tasks[j].completed);
            }
            this.writeGridBuffer(dos);
            dos.writeInt(this.slotPage);
            dos.writeByte(this.wolfKills);
            dos.writeByte(this.demonKills);
            final byte[] data = bos.toByteArray();
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);

            dos.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }


    private static void loadSpriteInfos(final String path)
    {
        try
        {
            // Loaded once per run. Later calls return at once even if the path differs.
            if (GameCanvas.spriteInfos != null)
                return;

            final DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
            int count;
            GameCanvas.spriteInfos = new SpriteInfo[count = dis.readInt()];
            for (int i = 0; i < count; ++i)
            {
                GameCanvas.spriteInfos[i] = new SpriteInfo();
                GameCanvas.spriteInfos[i].code = dis.readShort();
                GameCanvas.spriteInfos[i].name = dis.readUTF();
                GameCanvas.spriteInfos[i].actionName = dis.readUTF();
                final String[] parts = GameUtil.splitString(dis.readUTF(), ';');
                GameCanvas.spriteInfos[i].imageNames = new String[parts.length];
                GameCanvas.spriteInfos[i].paletteNames = new String[parts.length];
                // Each ';' part is "image" or "image,palette". A part with no palette gets "0", so
                // "walk,3;idle" gives images {walk, idle} and palettes {3, "0"}.
                for (int j = 0; j < parts.length; ++j)
                {
                    final String[] pair = GameUtil.splitString(parts[j], ',');
                    GameCanvas.spriteInfos[i].imageNames[j] = pair[0];
                    if (pair.length > 1)
                        GameCanvas.spriteInfos[i].paletteNames[j] = pair[1];
                    else
                        GameCanvas.spriteInfos[i].paletteNames[j] = "0";
                }
                GameCanvas.spriteInfos[i].kind = dis.readByte();
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    private static void loadEnemyDefs(final String path)
    {
        try
        {
            if (GameCanvas.enemyDefs != null)
                return;

            // enemy entries reuse the sprite entries starting at the one with code 200
            int index = 0;
            // If no sprite entry has code 200, index stays 0 and enemyDefs copy from the first
            // entries. Either way spriteInfos must already be loaded and hold an entry at index + j for
            // every enemy.
            for (int i = 0; i < GameCanvas.spriteInfos.length; ++i)
            {
                if (GameCanvas.spriteInfos[i].code == 200)
                {
                    index = i;
                    break;
                }
            }
            final DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
            int count;
            GameCanvas.enemyDefs = new Region[count = dis.readInt()];
            for (int j = 0; j < count; ++j)
            {
                GameCanvas.enemyDefs[j] = new Region();
                GameCanvas.enemyDefs[j].code = dis.readShort();
                GameCanvas.enemyDefs[j].name = GameCanvas.spriteInfos[index + j].name;
                GameCanvas.enemyDefs[j].actionName = GameCanvas.spriteInfos[index + j].actionName;
                GameCanvas.enemyDefs[j].imageNames = GameCanvas.spriteInfos[index + j].imageNames;
                GameCanvas.enemyDefs[j].paletteNames = GameCanvas.spriteInfos[index + j].paletteNames;
                GameCanvas.enemyDefs[j].kind = GameCanvas.spriteInfos[index + j].kind;
                final String[] hp = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.enemyDefs[j].hp = Integer.parseInt(hp[0]);
                // The second comma field is optional. Without it, the paired field keeps its
                // default.
                if (hp.length > 1)
                    GameCanvas.enemyDefs[j].hpGrowth = Short.parseShort(hp[1]);

                GameCanvas.enemyDefs[j].level = dis.readByte();
                final String[] evasion = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.enemyDefs[j].evasion = Integer.parseInt(evasion[0]);
                if (evasion.length > 1)
                    GameCanvas.enemyDefs[j].evasionGrowth = Short.parseShort(evasion[1]);

                final String[] defense = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.enemyDefs[j].defense = Integer.parseInt(defense[0]);
                if (defense.length > 1)
                    GameCanvas.enemyDefs[j].defenseGrowth = Short.parseShort(defense[1]);

                final String[] crit = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.enemyDefs[j].critChance = Integer.parseInt(crit[0]);
                if (crit.length > 1)
                    GameCanvas.enemyDefs[j].critGrowth = Short.parseShort(crit[1]);

                final String[] skills = GameUtil.splitString(dis.readUTF(), ';');
                GameCanvas.enemyDefs[j].skillRanges = new short[skills.length];
                GameCanvas.enemyDefs[j].skillIds = new byte[skills.length];
                GameCanvas.enemyDefs[j].skillChances = new byte[skills.length];
                for (int k = 0; k < skills.length; ++k)
                {
                    // Empty ';' parts leave zeros in the arrays, which are still sized to include
                    // them. Non-empty parts must have three comma fields here and two in the attack
                    // power list.
                    if (skills[k].length() > 0)
                    {
                        final String[] skill = GameUtil.splitString(skills[k], ',');
                        GameCanvas.enemyDefs[j].skillRanges[k] = Short.parseShort(skill[0]);
                        GameCanvas.enemyDefs[j].skillIds[k] = Byte.parseByte(skill[1]);
                        GameCanvas.enemyDefs[j].skillChances[k] = Byte.parseByte(skill[2]);
                    }
                }

                final String[] powers = GameUtil.splitString(dis.readUTF(), ';');
                GameCanvas.enemyDefs[j].attackPowers = new int[powers.length];
                GameCanvas.enemyDefs[j].attackPowerGrowths = new short[powers.length];
                for (int k = 0; k < powers.length; ++k)
                {
                    if (powers[k].length() > 0)
                    {
                        final String[] power = GameUtil.splitString(powers[k], ',');
                        GameCanvas.enemyDefs[j].attackPowers[k] = Integer.parseInt(power[0]);
                        GameCanvas.enemyDefs[j].attackPowerGrowths[k] = Short.parseShort(power[1]);
                    }
                }

                final String[] cooldowns = GameUtil.splitString(dis.readUTF(), ';');
                GameCanvas.enemyDefs[j].skillCooldowns = new short[cooldowns.length];
                for (int k = 0; k < cooldowns.length; ++k)
                    GameCanvas.enemyDefs[j].skillCooldowns[k] = Short.parseShort(cooldowns[k]);

                final String[] accuracy = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.enemyDefs[j].accuracy = Integer.parseInt(accuracy[0]);
                GameCanvas.enemyDefs[j].accuracyGrowth = Short.parseShort(accuracy[1]);
                GameCanvas.enemyDefs[j].moveInterval = dis.readShort();
                GameCanvas.enemyDefs[j].aiType = dis.readByte();
                GameCanvas.enemyDefs[j].boss = (dis.readByte() == 1);
                GameCanvas.enemyDefs[j].sizeClass = dis.readByte();
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    private static void loadEquipDefs(final String path)
    {
        try
        {
            if (GameCanvas.itemDescriptors != null)
                return;

            final DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
            GameCanvas.itemDescriptors = new ItemDescriptor[dis.readInt()];
            for (int i = 0; i < GameCanvas.itemDescriptors.length; ++i)
            {
                GameCanvas.itemDescriptors[i] = new ItemDescriptor();
                GameCanvas.itemDescriptors[i].id = dis.readByte();
                GameCanvas.itemDescriptors[i].name = dis.readUTF();
                GameCanvas.itemDescriptors[i].slot = dis.readByte();
                GameCanvas.itemDescriptors[i].imageName = dis.readUTF();
                GameCanvas.itemDescriptors[i].description = dis.readUTF();
                GameCanvas.itemDescriptors[i].requiredLevel = dis.readByte();
                GameCanvas.itemDescriptors[i].price = dis.readInt();
                GameCanvas.itemDescriptors[i].hpBonus = dis.readShort();
                GameCanvas.itemDescriptors[i].mpBonus = dis.readShort();
                final String[] s;
                // attackBonus and defenseBonus are set only when the first field is non-empty. The next
                // field has no such check and must start with a number.
                if ((s = GameUtil.splitString(dis.readUTF(), ','))[0].length() > 0)
                {
                    GameCanvas.itemDescriptors[i].attackBonus = Short.parseShort(s[0]);
                    if (s.length > 1)
                        GameCanvas.itemDescriptors[i].defenseBonus = Short.parseShort(s[1]);
                }
                final String[] s2 = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.itemDescriptors[i].conBonus = Short.parseShort(s2[0]);
                if (s2.length > 1)
                    GameCanvas.itemDescriptors[i].strBonus = Short.parseShort(s2[1]);

                if (s2.length > 2)
                    GameCanvas.itemDescriptors[i].wisBonus = Short.parseShort(s2[2]);

                if (s2.length > 3)
                    GameCanvas.itemDescriptors[i].dexBonus = Short.parseShort(s2[3]);

                GameCanvas.itemDescriptors[i].critRate = dis.readShort();
                GameCanvas.itemDescriptors[i].accuracyRate = dis.readShort();
                GameCanvas.itemDescriptors[i].evasionRate = dis.readShort();
                GameCanvas.itemDescriptors[i].iconIndex = dis.readByte();
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    private static void loadItemDefs(final String path)
    {
        try
        {
            if (GameCanvas.itemNames != null)
                return;

            final DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            GameCanvas.itemNames = new ItemName[in.readInt()];
            for (int i = 0; i < GameCanvas.itemNames.length; ++i)
            {
                GameCanvas.itemNames[i] = new ItemName();
                GameCanvas.itemNames[i].id = in.readByte();
                GameCanvas.itemNames[i].name = in.readUTF();
                GameCanvas.itemNames[i].useKind = in.readByte();
                GameCanvas.itemNames[i].description = in.readUTF();
                GameCanvas.itemNames[i].value = in.readInt();
                GameCanvas.itemNames[i].hpRestore = in.readInt();
                GameCanvas.itemNames[i].mpRestore = in.readInt();
                GameCanvas.itemNames[i].iconIndex = in.readByte();
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public final void addSprite(final SpriteBase actor)
    {
        this.allSprites.addElement(actor);
    }


    public final void showMessage(final String str)
    {
        // shift older messages down one slot
        for (int i = 1; i >= 0; --i)
        {
            if (this.scrollerPositions[1][i] > 0)
            {
                final ScrollingText g = this.scrollers[i + 1];
                this.scrollers[i + 1] = this.scrollers[i];
                this.scrollers[i] = g;
                this.scrollerPositions[0][i + 1] = this.scrollerPositions[0][i];
                this.scrollerPositions[1][i + 1] = this.scrollerPositions[1][i];
            }
        }
        this.scrollers[0].layout("<c=-1,0,1>" + str);
        // A new message starts one line height above its rest position with a timer of messageDuration
        // (35).
        this.scrollerPositions[0][0] = -this.scrollers[0].lineHeight;
        this.scrollerPositions[1][0] = this.messageDuration;
    }


    private void addRewards(final EnemySprite enemy)
    {
        // No drops at all while this task check holds.
        if (this.isTaskAvailable(true, 0))
            return;

        final int a;
        // One roll a drives every chance below, so the drops are linked. With a < 4, both kind 1
        // and kind 2 drop, and the per-type a < 30 drops happen only when the kind 0 drop (a > 30)
        // does not.
        if ((a = GameUtil.randomBelow(100, true)) > 30)
            this.pickups.addElement(new Ripple(0, 0, enemy.rollDefense(), enemy.x, enemy.y));
        if (a < 5)
            this.pickups.addElement(new Ripple(1, 0, 1, enemy.x, enemy.y));
        if (a < 4)
            this.pickups.addElement(new Ripple(2, 0, 1, enemy.x, enemy.y));
        // Keyed on the killed sprite's sortId. Codes not listed drop only the generic items above.
        switch (enemy.sortId)
        {
            case 200:
            {
                if (a < 30)
                    this.pickups.addElement(new Ripple(3, 14, 1, enemy.x, enemy.y));
                return;
            }
            case 201:
            case 204:
            case 205:
            case 207:
            case 213:
            case 214:
            case 217:
            {
                return;
            }
            case 202:
            {
                if (a < 30)
                    this.pickups.addElement(new Ripple(3, 4, 1, enemy.x, enemy.y));
                if (a < 5)
                    this.pickups.addElement(new Ripple(3, 5, 1, enemy.x, enemy.y));
                return;
            }
            case 203:
            {
                if (a < 30)
                    this.pickups.addElement(new Ripple(3, 4, 1, enemy.x, enemy.y));
                return;
            }
            case 206:
            {
                if (a < 30)
                    this.pickups.addElement(new Ripple(3, 2, 1, enemy.x, enemy.y));
                if (this.isTaskInProgress(false, 3))
                {
                    // The counter stops at 10. While the event stays ready, completeTask runs
                    // again on every later kill of this type.
                    if (this.wolfKills < 10)
                        ++this.wolfKills;
                    if (this.wolfKills == 10)
                        this.completeTask(false, 3);
                }
                return;
            }
            case 208:
            {
                if (a < 30)
                    this.pickups.addElement(new Ripple(3, 11, 1, enemy.x, enemy.y));
                if (this.isTaskInProgress(false, 8))
                {
                    // Same capped-at-10 rule as above, for event 8 and demonKills. Both counters
                    // are saved as single bytes.
                    if (this.demonKills < 10)
                        ++this.demonKills;
                    if (this.demonKills == 10)
                        this.completeTask(false, 8);
                }
                return;
            }
            // Fixed drops that ignore the roll. They add to any generic drops from above.
            case 209:
            case 211:
            {
                this.pickups.addElement(new Ripple(1, 1, 1, enemy.x, enemy.y));
                this.pickups.addElement(new Ripple(2, 1, 1, enemy.x, enemy.y));
                this.pickups.addElement(new Ripple(0, 0, 5000, enemy.x, enemy.y));
                return;
            }
            case 210:
            {
                // The resource is granted only while event 6 is ready, and completing the event
                // stops it repeating.
                if (this.isTaskInProgress(false, 6))
                {
                    this.player.bag.addResource(new Resource(7, 1));
                    this.completeTask(false, 6);
                    this.showMessage("得到1个育母蜘蛛丝");
                }
                this.pickups.addElement(new Ripple(1, 1, 1, enemy.x, enemy.y));
                this.pickups.addElement(new Ripple(2, 0, 1, enemy.x, enemy.y));
                this.pickups.addElement(new Ripple(0, 0, 1000, enemy.x, enemy.y));
                return;
            }
            case 212:
            {
                this.pickups.addElement(new Ripple(1, 1, 1, enemy.x, enemy.y));
                this.pickups.addElement(new Ripple(2, 1, 1, enemy.x, enemy.y));
                this.pickups.addElement(new Ripple(0, 0, 10000, enemy.x, enemy.y));
                return;
            }
            case 215:
            {
                // Mutually exclusive: below 30 drops one item, 30 to 59 the other, 60 and up
                // neither.
                if (a < 30)
                {
                    this.pickups.addElement(new Ripple(3, 9, 1, enemy.x, enemy.y));
                    return;
                }
                if (a < 60)
                {
                    this.pickups.addElement(new Ripple(3, 12, 1, enemy.x, enemy.y));
                    return;
                }
                return;
            }
            case 216:
            {
                if (a < 30)
                    this.pickups.addElement(new Ripple(3, 6, 1, enemy.x, enemy.y));
                return;
            }
            case 218:
            {
                if (a < 30)
                    this.pickups.addElement(new Ripple(3, 8, 1, enemy.x, enemy.y));
                return;
            }
            case 219:
            {
                if (a < 30)
                    this.pickups.addElement(new Ripple(3, 15, 1, enemy.x, enemy.y));
                return;
            }
            default:
                break;
        }
    }


    final void showReviveScreen()
    {
        this.player.defeated = true;
        GameCanvas.gameStarted = true;
        this.focusY = 0;
        this.cursorX = 10;
        GameCanvas.screenState = 22;
    }


    private void drawLines(final Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Halves the whole difference, because >> binds looser than subtraction, so the block sits
        // vertically centred: 4 lines at fontHeight 16 give (320 - 64) >> 1 = 128.
        final int y = 320 - this.textLines.length * this.fontHeight >> 1;
        for (int i = 0; i < this.textLines.length; ++i)
        {
            // Lines before lineIndex get a full-width clip and the current line is clipped to the
            // pixels revealed so far. Lines after it set no clip, so they keep the current line's
            // clip at a different y and draw nothing. Once lineIndex passes the end, every line
            // gets its own full clip.
            if (i < this.lineIndex)
                g.setClip(10, y + this.fontHeight * i, 220, this.fontHeight);
            else if (i == this.lineIndex)
                g.setClip(10, y + this.fontHeight * i, this.charPixelsShown, this.fontHeight);

            g.setColor(-1);
            g.drawString(this.textLines[i], 10, y + this.fontHeight * i, 0);
        }
    }


    private void updateLines()
    {
        if (this.lineIndex < this.textLines.length)
        {
            // Reveals 2 pixels per call. It moves to the next line once the whole string width is
            // shown or more than 216 pixels are out, so long lines stop near the 220-pixel clip.
            if (this.charPixelsShown <= 216 && this.charPixelsShown < this.font.stringWidth(this.textLines[this.lineIndex]))
                this.charPixelsShown += 2;
            else
            {
                ++this.lineIndex;
                this.charPixelsShown = 0;
            }
        }
        else
        {
            // Runs on every call after the last line is done, not just once, so these flags are
            // set again each frame.
            if (this.autoClose)
                GameCanvas.screenState = 12;
            if (this.scriptState == 2)
                this.resumeRequested = true;
        }
    }


    private void drawReviveDialog(final Graphics g)
    {
        GameUtil.resetClip(g, 240, 320);
        final int n;
        // The panel is four font heights tall and starts two above y = 160, so it is centred on a
        // 320-pixel screen.
        GameUtil.drawPanel(g, 0, n = 160 - this.fontHeight - this.fontHeight, 240, this.fontHeight << 2);
        g.setColor(-1);
        g.drawString("原地复活", 120, n + 2, 17);
        g.drawString("需5000金钱", 120, n + (this.fontHeight + 3), 17);
        // Anchors 17, 20 and 24 are HCENTER|TOP, TOP|LEFT and TOP|RIGHT, so the two options sit at
        // the left and right edges.
        g.drawString("确定", 0, n + (this.fontHeight + 3) * 2, 20);
        g.drawString("返回", 237, n + (this.fontHeight + 3) * 2, 24);
    }



    /**
     * Converts equipCursor (0..5) to the equipment slot that frame shows; any other value yields -1.
     */
    private byte selectedEquipSlot() {
        switch (equipCursor) {
        case 0:
            return 2;

        case 1:
            return 1;

        case 2:
            return 4;

        case 3:
            return 0;

        case 4:
            return 3;

        case 5:
            return 5;

        default:
            return -1;
        }
    }


    /**
     * Equipment index i is drawn in slot frame pos, e.g. equipment[0] goes to equipSlotPositions[3] =
     * (6, 94). The icon sits 5 px inside the frame, and empty equipment entries draw nothing.
     */
    private void drawEquipSlots(Graphics graphics) {
        int pos = 0;
        for (int i = 0; i < 6; i++) {
            switch (i) {
            case 0:
                pos = 3;
                break;
            case 1:
                pos = 1;
                break;
            case 2:
                pos = 0;
                break;
            case 3:
                pos = 4;
                break;
            case 4:
                pos = 2;
                break;
            case 5:
                pos = 5;
                break;
            }
            if (player.equipment[i] != null) {
                byte icon = player.equipment[i].template.iconIndex;
                // Icons are 16 px cells in one strip, so icon << 4 is the source x, e.g. icon 3
                // starts at x 48.
                drawClippedImage(graphics, equipIconImage, boxLeft
                        + equipSlotPositions[pos][0] + 5, boxTop
                        + equipSlotPositions[pos][1] + 5, icon << 4, 0, 16, 16);
            }
        }
    }


    /**
     * A page holds 20 entries in 4 columns by 5 rows. For idx 27 on page 1 that is 27 % 4 = 3 and
     * 27 % 20 / 4 = 1, so column 3, row 1. An empty bag, or a page past the last item, leaves only
     * the background drawn.
     */
    private void drawBagGrid(Graphics graphics, int baseX, int baseY) {
        GameUtil.resetClip(graphics, 240, 320);
        drawBagBackground(graphics);
        int size = player.bag.items.size();
        int start = listPage * 20;
        if (start > size - 1)
            return;
        int end = start + 20 - 1;
        if (end > size - 1)
            end = size - 1;
        for (int idx = start; idx <= end; idx++) {
            int x = baseX + idx % 4 * 19;
            int y = baseY + idx % 20 / 4 * 20;
            drawBagEntry(graphics, idx, x, y);
        }
    }


    /**
     * Six slot frames 24 px apart along the bottom strip.
     */
    private void drawBagBackground(Graphics graphics) {
        GameUtil.resetClip(graphics, 240, 320);
        Bag bag = player.bag;
        int x = boxLeft + 22;
        int y = boxTop + 165;
        for (int i = 0; i < 6; i++) {
            graphics.drawImage(bag.image, x + i * 24, y, 0);
        }
    }


    /**
     * Index past the end of the bag draws nothing. Type 0 entries never show a count, resources
     * show one only when they stack, and all other types fall through to the count below.
     */
    private void drawBagEntry(Graphics graphics, int index, int baseX, int baseY) {
        Effect entry;
        if (index < player.bag.items.size()) {
            entry = (Effect) player.bag.items.elementAt(index);
        } else {
            return;
        }

        switch (entry.type) {
        case 0:
            byte icon = ((Buff) entry).template.iconIndex;
            drawClippedImage(graphics, equipIconImage, baseX, baseY, icon << 4, 0,
                    16, 16);
            return;
        case 1:
            int key = ((Gem) entry).getIconIndex();
            drawClippedImage(graphics, gemImage, baseX, baseY, key << 4, 0, 16,
                    16);
            break;
        case 2:
            int kind = ((ItemCount) entry).getIconIndex();
            drawClippedImage(graphics, stoneImage, baseX, baseY, kind << 4, 0,
                    16, 16);
            break;
        case 3:
            byte icon2 = ((ItemStack) entry).template.iconIndex;
            drawClippedImage(graphics, player.itemImage, baseX, baseY,
                    icon2 << 4, 0, 16, 16);
            break;
        case 4:
            int iconIndex = 0;
            // Several resource kinds share one icon cell. Kinds not listed keep cell 0, the same
            // as kind 5.
            switch (((Resource) entry).value) {
            case 0:
                iconIndex = 1;
                break;
            case 1:
                iconIndex = 2;
                break;
            case 2:
                iconIndex = 3;
                break;
            case 3:
            case 10:
            case 13:
                iconIndex = 4;
                break;
            case 4:
            case 9:
                iconIndex = 9;
                break;
            case 5:
                iconIndex = 0;
                break;
            case 6:
            case 7:
                iconIndex = 5;
                break;
            case 8:
                iconIndex = 6;
                break;
            case 11:
                iconIndex = 10;
                break;
            case 12:
            case 14:
                iconIndex = 7;
                break;
            case 15:
                iconIndex = 8;
                break;
            }
            drawClippedImage(graphics, resourceImage, baseX, baseY, iconIndex << 4,
                    0, 16, 16);
            // Resources only show a count when stacked
            if (((Resource) entry).maxStack > 1)
                break;
            else
                return;
        default:
            break;
        }
        drawNumber(graphics, digitImage, entry.getPower(), baseX + 16, baseY,
                2, 1, -1);
    }


    /**
     * Shows at most six entries starting at slotScroll. With six or more items the window is
     * slotScroll..slotScroll + 5, so slotScroll must stay at or below size - 6 or elementAt
     * throws. Also leaves the item count in rowItemCount.
     */
    private void drawBagRow(Graphics graphics) {
        rowItemCount = boxItems.size();
        if (rowItemCount == 0)
            return;
        int x = boxLeft + 21;
        int y = boxTop + 165;
        int end;
        if (rowItemCount < 6) {
            end = rowItemCount;
        } else {
            end = slotScroll + 6;
        }
        for (int idx = slotScroll; idx < end; idx++) {
            drawClippedImage(graphics, equipIconImage, x + 24 * (idx - slotScroll),
                    y, ((Buff) boxItems.elementAt(idx)).template.iconIndex << 4, 0, 16,
                    16);
        }
    }


    /**
     * True when listCursor is a positive multiple of 20, or when page offset plus listCursor is
     * past the last item of the chosen list.
     */
    private boolean isLastPage(boolean inBoxItems) {
        if (listCursor > 0 && listCursor % 20 == 0)
            return true;
        if (inBoxItems) {
            if (listPage * 20 + listCursor > boxItems.size() - 1)
                return true;
        } else {
            if (listPage * 20 + listCursor > player.bag.items.size() - 1)
                return true;
        }
        return false;
    }


    private boolean isPageEmpty(boolean inBoxItems) {
        if (!inBoxItems) {
            if (listPage * 20 > player.bag.items.size() - 1)
                return true;
        } else {
            if (listPage * 20 > boxItems.size() - 1)
                return true;
        }
        return false;
    }


    private void showNoEquip() {
        showDialog("背包中没有装备", 0, (byte) 1);
    }


    private void setDiscardLabels() {
        boxLines[0] = "丢弃";
        boxLines[1] = "取消";
        popupItemCount = 2;
    }


    /**
     * Counts only the leading non-null slots; entries after the first null are ignored. The result
     * is cached in taskCount.
     */
    private final int countTasks() {
        int length = tasks.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (tasks[i] == null)
                break;
            count++;
        }
        taskCount = count;
        return count;
    }


    /**
     * Only spriteId is stored, with column 1 reset to 0 and tag 102 in column 2. An existing row with the
     * same spriteId and tag 102 is reused instead of adding a duplicate. mapEvents must have a free row
     * at mapEventCount.
     */
    private void saveSpriteEmote(int spriteId, int emote, int tag) {
        for (int i = 0; i < mapEventCount; i++) {
            if (mapEvents[i][0] == spriteId && mapEvents[i][2] == 102) {
                mapEvents[i][1] = 0;
                return;
            }
        }
        mapEvents[mapEventCount][0] = spriteId;
        mapEvents[mapEventCount][1] = 0;
        mapEvents[mapEventCount][2] = 102;
        mapEventCount++;
    }


    /**
     * Applies only rows whose tag equals the current value of the stageID global.
     */
    private void applySavedEmotes() {
        for (int i = 0; i < mapEventCount; i++) {
            if (mapEvents[i][2] == (ScriptInterpreter
                    .getGlobal(globalKeys[1])).value)
                setSpriteEmote(mapEvents[i][0], mapEvents[i][1], -1);
        }
    }


    /**
     * Layout is the count followed by three ints per row. readGridBuffer must read them in the
     * same order.
     */
    private void writeGridBuffer(DataOutputStream stream) {
        try {
            stream.writeInt(mapEventCount);
            for (int i = 0; i < mapEventCount; i++) {
                stream.writeInt(mapEvents[i][0]);
                stream.writeInt(mapEvents[i][1]);
                stream.writeInt(mapEvents[i][2]);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    private void readGridBuffer(DataInputStream stream) {
        try {
            // The count is assigned before the rows, so a stream that ends early leaves the new
            // count in place with the later rows unchanged. The error is printed and swallowed.
            mapEventCount = stream.readInt();
            for (int i = 0; i < mapEventCount; i++) {
                mapEvents[i][0] = stream.readInt();
                mapEvents[i][1] = stream.readInt();
                mapEvents[i][2] = stream.readInt();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * loadTotal serves as the marquee offset and advances 1 px per call. Once the text has fully
     * left the 154 px clip it jumps to -154, so the text re-enters from the right edge.
     */
    private void drawScrollingText(Graphics graphics, String text, int x, int y,
            int pad1, int pad2, Font font) {
        int stringWidth = font.stringWidth(text);
        graphics.setColor(16776960);
        graphics.setClip(x, y, 154, font.getHeight());
        loadTotal++;
        if (loadTotal > stringWidth)
            loadTotal = -154;
        graphics.drawString(text, x - loadTotal, y, 0);
        GameUtil.resetClip(graphics, 240, 320);
    }


    /**
     * Record layout is boolean, boolean, byte. The first save adds the record, and later saves
     * overwrite record ID 1, the first ID RecordStore assigns.
     */
    public static void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("zsdhh_sms", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeBoolean(gameActivated);
            out.writeBoolean(bonusActive);
            out.writeByte(purchaseCount);
            byte[] data = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            out.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With the quantity box closed, smsConfirm selects the item grid; otherwise the category
     * list is active. In the grid, cells 0..9 form 4 columns. Moves that leave the grid or wrap
     * across a row are undone, e.g. 8 down gives 12, which is reverted, and 9 right gives 10,
     * which is reverted. The panel is rebuilt only after a real move.
     */
    private void handleInput() {
        if (!popupOpen) {
            if (KeyState.isUpPressed()) {
                if (smsConfirm) {
                    shopCursor -= 4;
                    if (shopCursor < 0) {
                        shopCursor += 4;
                    } else {
                        buildInfoPanel();
                    }
                } else {
                    loadProgress--;
                    if (loadProgress < 0) {
                        // The category list wraps at both ends.
                        loadProgress = smsItemNames.length - 1;
                    }
                }
            } else if (KeyState.isDownPressed()) {
                if (smsConfirm) {
                    shopCursor += 4;
                    if (shopCursor >= 10) {
                        shopCursor -= 4;
                    } else {
                        buildInfoPanel();
                    }
                } else {
                    loadProgress++;
                    if (loadProgress > smsItemNames.length - 1) {
                        loadProgress = 0;
                    }
                }
            } else if (KeyState.isLeftPressed()) {
                if (smsConfirm) {
                    if (shopCursor % 4 != 0) {
                        shopCursor--;
                        buildInfoPanel();
                    }
                }
            } else if (KeyState.isRightPressed()) {
                if (smsConfirm) {
                    shopCursor++;
                    if (shopCursor % 4 == 0 || shopCursor > 9) {
                        shopCursor--;
                    } else {
                        buildInfoPanel();
                    }
                }
            } else if (KeyState.isSelectPressed()) {
                if (smsConfirm) {
                    switch (loadProgress) {
                    case 0:
                        popupOpen = true;
                        popupCursor = 0;
                        // Cells 0..8 take their price from itemNames, and cell 9 has a fixed price
                        // of 10000. The price is used as a divisor below, so it must not be 0.
                        // maxQuantity is how many the player can afford.
                        if (shopCursor < 9) {
                            selectedItemName = null;
                            selectedItemName = itemNames[shopCursor];
                            unitPrice = selectedItemName.value;
                        } else {
                            unitPrice = 10000;
                        }
                        quantity = 1;
                        maxQuantity = player.bag.amount / unitPrice;
                        boxLines[0] = "购买";
                        boxLines[1] = "取消";
                        popupItemCount = 2;
                        popupWidth = font.stringWidth(boxLines[0]) + 6;
                        break;
                    }

                } else {
                    switch (loadProgress) {
                    case 0:
                        popupOpen = false;
                        smsConfirm = true;
                        shopCursor = 0;
                        buildInfoPanel();
                        quantity = 1;
                        break;
                    case 1:
                        if (bonusActive) {
                            showDialog("已经购买", 1000, (byte) 1);
                        } else {
                            // Paid categories store the choice in smsResult; applyPurchase later
                            // reads it to grant the reward.
                            smsResult = loadProgress;
                            openSaveScreen();
                        }
                        break;
                    case 2:
                        // Level purchase is refused from level 95 up.
                        if (player.level < 95) {
                            smsResult = loadProgress;
                            openSaveScreen();
                        } else {
                            showDialog("大侠你已经很强力了，购买失败。", 0, (byte) 1);
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        smsResult = loadProgress;
                        openSaveScreen();
                        break;
                    }
                }
            } else if (KeyState.isKeyPressed(10, true)) {
                if (!smsConfirm) {
                    loadMenuSprites();
                    screenState = 12;
                    loadProgress = 0;
                } else {
                    smsConfirm = false;
                }
            }
        } else {
            if (KeyState.isUpPressed()) {
                popupCursor--;
                if (popupCursor < 0) {
                    popupCursor = popupItemCount - 1;
                }
            } else if (KeyState.isDownPressed()) {
                popupCursor++;
                if (popupCursor > popupItemCount - 1) {
                    popupCursor = 0;
                }
            } else if (KeyState.isLeftPressed()) {
                // Quantity never drops below 1 and has no upper bound.
                quantity--;
                if (quantity <= 0)
                    quantity = 1;
            } else if (KeyState.isRightPressed()) {
                quantity++;
            } else if (KeyState.isSelectPressed()) {
                popupOpen = false;
                if (popupCursor == 0) {
                    if (quantity > 0) {
                        // E.g. price 500 and quantity 3 give a total of 1500. Money is deducted
                        // only if the bag accepted the stack.
                        int total = unitPrice * quantity;
                        if (player.bag.amount >= total) {
                            // Cell 9 is the celestial stone (stone kind 1).
                            if (shopCursor == 9) {
                                if (player.bag.addItemCount(new ItemCount(1, quantity))) {
                                    player.bag.addAmount(-total);
                                }
                            } else if (player.bag.addStack(selectedItemName, quantity)) {
                                player.bag.addAmount(-total);
                                adjustSlotCount(selectedItemName, quantity, true);
                            }

                        } else {
                            showDialog("金钱不足", 0, (byte) 1);
                            soundEnabled = true;
                        }
                    }
                }
            } else if (KeyState.isKeyPressed(10, true)) {
                if (shopMenuShown) {
                    shopMenuShown = false;
                    screenState = returnState;
                    popupCursor = 0;
                }
                popupOpen = false;
            }
        }
    }


    private void openSaveScreen() {
        gameScreen.startStage();
        smsPending = true;
    }


    /**
     * Grants the reward chosen by smsResult, then restarts the cover music.
     */
    public final void applyPurchase() {
        switch (smsResult) {
        case 0:
            gameActivated = true;
            player.bag.addAmount(10000);
            saveSettings();
            break;
        case 1:
            bonusActive = true;
            saveSettings();
            break;
        case 2:
            PlayerRole player = this.player;
            player.level += 5;
            player.bonusPoints += 5;
            player.freePoints += 25;
            // At the cap no level text is shown and levelUpFrame is left as it is.
            if (player.level >= 99) {
                player.level = 99;
                player.updateExpNext();
                player.updateStats(true);
            } else {
                player.updateExpNext();
                player.updateStats(true);
                StringBuffer buffer = new StringBuffer("等级提升为");
                buffer.append(player.level);
                instance.showText(buffer.toString());
                player.levelUpEffect = true;
                player.levelUpFrame = 0;
            }
            break;
        case 3:
            this.player.bag.addAmount(200000);
            break;
        case 4:
            this.player.bag.addGem(new Gem(2, 4, 2));
            this.player.bag.addItemCount(new ItemCount(1, 10));
            break;
        case 5:
            this.player.bonusPoints += 10;
            break;
        }
        playMusic(coverMusicPath);
    }


    private void drawShop(Graphics graphics) {
        GameUtil.resetClip(graphics, 240, 320);
        GameUtil.drawPanel(graphics, 32, 60, 176, 208);
        if (smsConfirm) {
            graphics.setColor(0);
            graphics.fillRect(0, 320 - 2 * fontHeight, 240, fontHeight << 1);
            graphics.setColor(-1);
            graphics.drawString("购买", 0, 317, 36);
            graphics.drawString("返回", 240, 317, 40);
            menuActions.drawPoseIndex(graphics, 24, 114, 160);
            GameUtil.resetClip(graphics, 240, 320);
            int baseX = boxLeft + 32;
            int baseY = boxTop + 52;
            // Shift binds looser than +, so i % 4 << 5 is column * 32 and i >> 2 is the row, e.g.
            // i = 6 lands at +64, +25. Cell 9 below sits at column 1, row 2, matching shopCursor
            // 9 in handleInput.
            for (int i = 0; i < 9; i++) {
                drawClippedImage(graphics, player.itemImage, baseX
                        + (i % 4 << 5), baseY + 25 * (i >> 2),
                        itemNames[i].iconIndex << 4, 0, 16, 16);
            }
            drawClippedImage(graphics, stoneImage, baseX + 32, baseY + 50, 1, 0,
                    16, 16);
            drawMoney(graphics, 120, boxTop + 174);
            if (tipScroller != null)
                tipScroller.paint(graphics, detailX, detailY);
            GameUtil.resetClip(graphics, 240, 320);
            graphics.drawImage(cursorImage, baseX + (shopCursor % 4 << 5) - 5,
                    baseY + shopCursor / 4 * 25 - 5, 0);
            if (popupOpen) {
                // boxLines is one row height. The price/count box is two rows tall, and boxY
                // centres a four-row block that also covers the buttons below it. In "240 - w >>
                // 1" the subtraction happens first, so the result is a centred x.
                int boxLines = 4 + fontHeight;
                String priceText = new StringBuffer().append("总价：").append(
                        unitPrice * quantity).toString();
                String countText = new StringBuffer().append("数量：").append(
                        quantity).toString();
                int priceX = 240 - font.stringWidth(priceText) >> 1;
                int countX = 240 - font.stringWidth(countText) >> 1;
                int boxWidth = font.stringWidth(priceText) + 30;
                int boxX = 240 - boxWidth >> 1;
                int boxY = 320 - (boxLines << 2) >> 1;
                drawRegion(graphics, boxX, boxY, boxWidth, boxLines << 1);
                graphics.setClip(boxX, boxY, boxWidth, boxLines << 1);
                int textY = boxY + (boxLines - font.getHeight() >> 1);
                GameUtil.drawShadowText(graphics, priceText, priceX, textY,
                        15460705, 0);
                GameUtil.drawShadowText(graphics, countText, countX, textY
                        + boxLines, -1, -1);
                drawMenuRows(graphics, popupWidth + 16, boxLines, 240
                        - popupWidth - 10 >> 1, boxY + (boxLines << 1) + 5,
                        popupCursor, 16711680, -1, -1);
                // The two arrows flank the count text and shift 0..2 px with halfTickCount to
                // animate.
                GameUtil.drawRotatedRegion(graphics, arrowImages[0], 0, 0,
                        arrowImages[0].getWidth(), arrowImages[0].getHeight(),
                        2, (240 + font.stringWidth(countText) >> 1) + 3
                                + GameUtil.halfTickCount % 3, textY + boxLines
                                + 7);
                GameUtil.drawRotatedRegion(graphics, arrowImages[0], 0, 0,
                        arrowImages[0].getWidth(), arrowImages[0].getHeight(),
                        0, countX - arrowImages[0].getWidth() - 3
                                - GameUtil.halfTickCount % 3, textY + boxLines
                                + 7);
            }
        } else {
            int btnWidth = 5 * chineseCharWidth;
            int btnHeight = fontHeight + 6;
            // Splits the 208 px panel into length + 1 gaps, e.g. 6 categories give rowGap 29 and a
            // first row at y 85.
            int rowGap = 208 / (smsItemNames.length + 1);
            int btnX = 240 - btnWidth >> 1;
            int firstY = rowGap + 56;
            int length = smsItemNames.length;
            for (int i = 0; i < length; i++) {
                GameUtil.drawPanel(graphics, btnX, firstY + rowGap * i,
                        btnWidth, btnHeight);
                graphics.setColor(loadProgress == i ? 3651049 : -1);
                graphics.drawString(smsItemNames[i], 120, firstY + rowGap * i
                        + 2, 17);
            }
            graphics.setColor(-1);
            graphics.drawString("确定", 37, 258, 36);
            graphics.drawString("返回", 202, 258, 40);
        }
    }


    /**
     * Rebuilt on every cursor move. Cell 9 uses stone entry 1 and the same fixed price of 10000 as
     * the purchase path.
     */
    private void buildInfoPanel() {
        detailWidth = 136;
        detailHeight = 40;
        detailX = boxLeft + 24;
        detailY = boxTop + 126;
        String detail;
        if (shopCursor < 9) {
            selectedItemName = null;
            selectedItemName = itemNames[shopCursor];
            tipTitle = selectedItemName.describeColored();
            detail = new StringBuffer().append(selectedItemName.description).append(
                    "\n").append("价格:").append(selectedItemName.value).toString();
        } else {
            tipTitle = ItemCount.STONE_NAMES[1];
            detail = new StringBuffer().append(
                    ItemCount.STONE_DESCS[1]).append("\n").append("价格:")
                    .append(10000).toString();
        }

        tipScroller = new ScrollingText(
                new StringBuffer().append(tipTitle).append("\n").append(
                        detail).toString(), detailWidth, detailHeight, font
                        .getHeight()
                        / 10, font.getHeight(), font);
    }
}
