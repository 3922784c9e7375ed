package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {
    public static GameCanvas instance;
    private Thread thread;
    private final Font font = Input.font;
    private final int fontHeight = font.getHeight();
    private final int chineseCharWidth = font.charWidth('\u4f60');
    public static byte screenState;
    public static byte returnState;
    private ActionSet menu;
    private int frameCounter;
    private Image backgroundImage;
    private byte mode;
    private Image backgroundImage2;
    private Image foregroundImage;
    private static MusicPlayer musicPlayer;
    private byte phase;
    private ScrollingText dialog;
    private int saveSlot;
    private final String[] saveSlotNames = {"\u81ea\u52a8\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863"};
    /**
     * Indices line up with both name arrays. Every slot starts at -1.
     */
    private int[] saveSlotIds = {-1, -1, -1};
    private String[] saveSlotNames2 = {"zsdhhAuto", "zsdhh0", "zsdhh1"};
    private boolean paused;
    private boolean cursorMoved;
    private int loadProgress;
    private int scrollX = 0;
    private int scrollY2 = 0;
    public static boolean soundOn;
    private TileMap map;
    private int cameraX2;
    private int cameraY;
    private int[] minimapData;
    private int rowCount;
    private int columnCount;
    private ScriptInterpreter interpreter;
    private String pendingScript;
    private String currentScript;
    byte displayMode;
    private byte moveMode;
    private int cameraShift;
    private int pageIndex;
    private int cursorOffset;
    private int targetY;
    private int cameraStartX;
    private int cameraStartY;
    private int itemCount;
    private int animFrame;
    private int offsetX;
    private int offsetY;
    private boolean attackPending;
    private int lineHeight = font.getHeight();
    private int textAreaWidth = 182;
    private int cardIndex;
    private byte dialogMode;
    private ScrollingText activeDialog;
    private Vector dialogQueue = new Vector<>();
    private Vector dialogKindQueue = new Vector<>();
    private Vector dialogDelayQueue = new Vector<>();
    private long dialogDelay;
    private long dialogElapsed;
    private byte bannerTimer;
    private final int bannerHeight = font.getHeight() + 10;
    private int messageX;
    private int bannerOffset;
    private String bannerText;
    private Vector eventList = new Vector<>(10);
    private ScrollingText[] buttons = new ScrollingText[3];
    /**
     * Rows 0 and 1 hold one value for each of three entries. updateCounters steps both rows every
     * frame.
     */
    private int[][] counters = new int[2][3];
    private int gridSpacing = 35;
    private int alpha = 0;
    private int hudPanelHeight;
    private int hudShowTimer;
    private int hudIdleTimer;
    private int hudPanelOffset;
    private int introTimer;
    private int introDuration;
    private int introStep;
    private int hudValue;
    private int hudExtra;
    private ScrollingText infoPanel;
    private ItemData[] slots;
    private int taskCount;
    private final int boardSize;
    static Player3[] roles;
    public Hero hero;
    public boolean battleReady;
    private boolean actionTaken;
    private boolean isShopOpen;
    private boolean isHelpOpen;
    private boolean draggingSprite;
    private Vector eventQueue;
    public boolean exitRequested;
    private boolean isHidden;
    private boolean dataLoading;
    private Image logoImage;
    private int logoTimer;
    private int logoStep;
    private int rowHeight = 11;
    private Image bgImage2;
    private int titlePhase;
    private byte fadeCounter;
    public static boolean suspended;

    private void loadGameData() {
        try {
            dataLoading = true;
            returnState = 5;
            bgImage2 = null;
            initSlots();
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
                    // an int count. Each role then holds: short typeId, UTF name, UTF icon path
                    // and UTF action list; four shorts for the bounds; four UTF lists of shorts;
                    // two UTF "int,short" pairs; three ints; two more UTF "int,short" pairs.
                    roles = new Player3[count = (stream = new DataInputStream(resource)).readInt()];
                    for (int i = 0; i < count; i++) {
                        roles[i] = new Player3();
                        roles[i].typeId = stream.readShort();
                        roles[i].name = stream.readUTF();
                        roles[i].iconPath = stream.readUTF();
                        // Entries are separated by ';', and each is "name" or "name,value". A
                        // missing value becomes "0".
                        String[] strings = GameUtil.splitString(stream.readUTF(), ';');
                        roles[i].actionNames = new String[strings.length];
                        roles[i].actionValues = new String[strings.length];
                        for (int j = 0; j < strings.length; j++) {
                            String[] strings2 = GameUtil.splitString(strings[j], ',');
                            roles[i].actionNames[j] = strings2[0];
                            if (strings2.length > 1) {
                                roles[i].actionValues[j] = strings2[1];
                            }
                            else {
                                roles[i].actionValues[j] = "0";
                            }
                        }

                        roles[i].left = stream.readShort();
                        roles[i].top = stream.readShort();
                        roles[i].right = stream.readShort();
                        roles[i].bottom = stream.readShort();
                        // The four point lists are comma-separated shorts. Each array takes its
                        // own list's length, and nothing here checks that the lengths match.
                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].xPoints = new short[strings.length];
                        for (int j = 0; j < strings.length; j++) {
                            roles[i].xPoints[j] = Short.parseShort(strings[j]);
                        }

                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].yPoints = new short[strings.length];
                        for (int j = 0; j < strings.length; j++) {
                            roles[i].yPoints[j] = Short.parseShort(strings[j]);
                        }

                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].uPoints = new short[strings.length];
                        for (int j = 0; j < strings.length; j++) {
                            roles[i].uPoints[j] = Short.parseShort(strings[j]);
                        }

                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].vPoints = new short[strings.length];
                        for (int j = 0; j < strings.length; j++) {
                            roles[i].vPoints[j] = Short.parseShort(strings[j]);
                        }

                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        // Each pair is "int,short". A missing second field throws and ends reading
                        // of this table at that role.
                        roles[i].baseValue = Integer.parseInt(strings[0]);
                        roles[i].baseFlag = Short.parseShort(strings[1]);
                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].extraValue = Integer.parseInt(strings[0]);
                        roles[i].extraFlag = Short.parseShort(strings[1]);
                        roles[i].durationA = stream.readInt();
                        roles[i].durationB = stream.readInt();
                        roles[i].delay = stream.readInt();
                        // Only one id and one flag are read per role, so both arrays have length
                        // 1.
                        roles[i].ids = new int[1];
                        roles[i].flags = new short[1];
                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].ids[0] = Integer.parseInt(strings[0]);
                        roles[i].flags[0] = Short.parseShort(strings[1]);
                        strings = GameUtil.splitString(stream.readUTF(), ',');
                        roles[i].tag = Integer.parseInt(strings[0]);
                        roles[i].tagFlag = Short.parseShort(strings[1]);
                    }
                    stream.close();
                }
            }
            catch (Exception error) {
                error.printStackTrace();
            }
            // These run even when role parsing failed. An exception in any of them skips the
            // remaining steps, including resetState and reading the record names.
            loadSpriteDefs("/sprite.tbd");
            loadEnemyDefs("/enemy.tbd");
            loadEquipDefs("/equip.tbd");
            loadItemDefs("/item.tbd");
            resetState();
            backgroundImage = null;
            menu = null;
            loadGameAssets();
            readRecordNames("ZS_recordTitle");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves five empty slots and a task count of zero.
     */
    private final void initSlots() {
        slots = null;
        taskCount = 0;
        slots = new ItemData[5];
    }

    public final void run() {
        // The loop ends once bRunning is cleared, as stopGame does. The current frame finishes
        // first, then the midlet exits.
        while (GameMidlet.midletInstance.bRunning) {
            if (phase > 0 && musicPlayer != null) {
                musicPlayer.play();
            }
            // Suspension skips updating and drawing, but play above is still called every 100 ms
            // while phase is positive.
            if (suspended) {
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
                        if (this.displayMode == 3) setKind((byte) 0);

                        if (this.displayMode == 0 && this.pendingScript != null) {
                            System.out.println("Run Script: " + pendingScript);
                            if (this.interpreter == null) {
                                this.interpreter = new ScriptInterpreter(this);
                            }

                            // The name is cleared before loadCode so the same script is not
                            // started again next frame. A name set during loading stays pending
                            // for a later frame.
                            this.currentScript = this.pendingScript;
                            this.pendingScript = null;
                            this.interpreter.loadCode("/script/" + this.currentScript);
                            // This continue still passes through the finally below. The
                            // script-loading frame is therefore paced like any other, but it skips
                            // updates, key handling and repaint.
                            continue;
                        }

                        // States that finish while displayMode is 2 set exitRequested. The flag is
                        // consumed here, so each request resumes the interpreter once. This
                        // assumes the interpreter was already created by a script start above.
                        if (this.displayMode == 2 && this.exitRequested) {
                            this.exitRequested = false;
                            this.interpreter.resume();
                        }
                    }
                    // Restarted so the time spent resuming the script does not count against this
                    // frame's 100 ms budget.
                    startTime = GameUtil.now();
                    updateState();
                    if (Input.hasKeyEvent()) {
                        if (screenState == 12) {
                            boolean matched;
                            // After an action, keys 0 to 3 count only if they match
                            // hero.selectedSlot. Any other key always counts.
                            if (this.actionTaken) {
                                switch (Input.keyCode) {
                                    case 0:
                                        matched = this.hero.selectedSlot == 0;
                                        break;
                                    case 1:
                                        matched = this.hero.selectedSlot == 1;
                                        break;
                                    case 2:
                                        matched = this.hero.selectedSlot == 2;
                                        break;
                                    case 3:
                                        matched = this.hero.selectedSlot == 3;
                                        break;
                                    default:
                                        matched = true;
                                }
                            } else {
                                matched = true;
                            }

                            if (matched) {
                                this.actionTaken = false;
                                if (this.hero.actionIndex == 1) {
                                    this.hero.setAction(0);
                                } else if (this.hero.actionIndex == 5) {
                                    this.hero.pendingAttack = false;
                                }
                            }
                        }
                        // This runs whenever a key event was pending, before the state switch. The
                        // state 12 attack check therefore only sees isShopOpen in frames without a
                        // pending key event.
                        this.isShopOpen = false;
                        Input.clearKeyEvent();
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
                            if (dialog != null) {
                                dialog.updateScroll();
                            }
                            break;
                        case 5:
                            // Phase 0 counts to 48 and holds there. Phases 1, 2 and 3 count to 16,
                            // 26 and 15, then advance on the next frame. Phase 1 from 0 therefore
                            // lasts 17 frames. Phase 3 hands over with frameCounter at 4, so phase
                            // 4 starts already at its cap.
                            switch (this.titlePhase) {
                                case 0:
                                    if (this.frameCounter < 48) {
                                        ++this.frameCounter;
                                    }
                                    break;
                                case 1:
                                    if (this.frameCounter < 16) {
                                        ++this.frameCounter;
                                    } else {
                                        ++this.titlePhase;
                                        this.frameCounter = 0;
                                    }
                                    break;
                                case 2:
                                    if (this.frameCounter < 26) {
                                        ++this.frameCounter;
                                    } else {
                                        ++this.titlePhase;
                                        this.frameCounter = 0;
                                    }
                                    break;
                                case 3:
                                    if (this.frameCounter < 15) {
                                        ++this.frameCounter;
                                    } else {
                                        ++this.titlePhase;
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
                            // Waits until loadProgress reaches 80 and paused is set. loadProgress
                            // is then reset, so the next wait starts from 0.
                            if (this.loadProgress < 80 || !this.paused) {
                                break;
                            }
                            if (!this.cursorMoved) {
                                screenState = 10;
                            } else if (this.displayMode == 2) {
                                this.exitRequested = true;
                            }
                            this.loadProgress = 0;
                            break;
                        case 10:
                            this.updateCards();
                            updateCamera();
                            if (soundOn) {
                                // In this branch both offsets move back by 20 per frame. From -240
                                // and 240 they reach 0 on the 12th frame, and state 22 follows.
                                if (this.scrollX < -20) {
                                    this.scrollX += 20;
                                } else {
                                    this.scrollX = 0;
                                }

                                if (this.scrollY2 > 20) {
                                    this.scrollY2 -= 20;
                                } else {
                                    this.scrollY2 = 0;
                                    screenState = 22;
                                }
                            } else {
                                // scrollY2 moves out by 60 per frame: 60, 120, 180, then it snaps
                                // to 240 on the 4th frame and state 12 starts. scrollX mirrors
                                // this toward -240.
                                if (this.scrollX > -180) {
                                    this.scrollX -= 60;
                                } else {
                                    this.scrollX = -240;
                                }

                                if (this.scrollY2 < 180) {
                                    this.scrollY2 += 60;
                                } else {
                                    this.scrollY2 = 240;
                                    screenState = 12;
                                    if (this.displayMode == 2) {
                                        this.exitRequested = true;
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (this.attackPending) {
                                // Counts down by 4 per frame while an attack is pending, stopping
                                // at 0.
                                this.cardIndex -= 4;
                                if (this.cardIndex <= 0) {
                                    this.cardIndex = 0;
                                }
                            }

                            if (!this.hero.active) {
                                this.hero.tickState();
                                if (this.battleReady && this.displayMode == 0 && !this.draggingSprite && this.isShopOpen) {
                                    Hero player = this.hero;
                                    // A nonzero waitTime blocks attack input. Once 1000 ms have
                                    // passed since it was set, it is cleared, and input is
                                    // accepted again from the next frame.
                                    if (ComboHits.waitTime == 0L) {
                                        if (player.state == 0) {
                                            // a short press charges the weapon, a quick repeat releases it
                                            if (GameUtil.now() - player.lastActionTime > 200L) {
                                                player.weapons[Hero.WEAPON_SLOT].startCharge();
                                                player.setAction(player.weapons[Hero.WEAPON_SLOT].getCharge());
                                            } else {
                                                player.weapons[Hero.WEAPON_SLOT].releaseCharge();
                                                player.setAction(player.weapons[Hero.WEAPON_SLOT].getCharge());
                                            }
                                        } else if (player.actionIndex <= 10) {
                                            player.pendingAttack = true;
                                        }
                                    } else if (GameUtil.now() - ComboHits.waitTime >= 1000L) {
                                        ComboHits.waitTime = 0L;
                                    }
                                }
                            }

                            updateFx();
                            updateAnimations();
                            updateEffects();
                            updateHud();
                            updateSprites();
                            break;
                        case 13:
                            boolean arrived = false;
                            if (this.moveMode == 0) {
                                // A step of -1 on both axes means jump to the target at once.
                                // Otherwise each axis moves one step per frame and clamps at the
                                // target. For example, x at 100 with target 130 and step 20 goes
                                // to 120, then 130. A step of 0 while off target never arrives.
                                if (this.cameraShift == -1 && this.pageIndex == -1) {
                                    this.cameraX2 = this.cursorOffset;
                                    this.cameraY = this.targetY;
                                } else {
                                    if (this.cameraX2 < this.cursorOffset) {
                                        this.cameraX2 += this.cameraShift;
                                        if (this.cameraX2 > this.cursorOffset) {
                                            this.cameraX2 = this.cursorOffset;
                                        }
                                    } else if (this.cameraX2 > this.cursorOffset) {
                                        this.cameraX2 -= this.cameraShift;
                                        if (this.cameraX2 < this.cursorOffset) {
                                            this.cameraX2 = this.cursorOffset;
                                        }
                                    }

                                    if (this.cameraY < this.targetY) {
                                        this.cameraY += this.pageIndex;
                                        if (this.cameraY > this.targetY) {
                                            this.cameraY = this.targetY;
                                        }
                                    } else if (this.cameraY > this.targetY) {
                                        this.cameraY -= this.pageIndex;
                                        if (this.cameraY < this.targetY) {
                                            this.cameraY = this.targetY;
                                        }
                                    }
                                }

                                if (this.cameraX2 == this.cursorOffset && this.cameraY == this.targetY) {
                                    arrived = true;
                                }
                            } else if (this.moveMode == 1) {
                                // Moves a fixed delta per frame for animFrame frames. itemCount
                                // must be reset before this mode starts, and the end position is
                                // not clamped.
                                if (this.itemCount < this.animFrame) {
                                    ++this.itemCount;
                                    this.cameraX2 += this.cameraShift;
                                    this.cameraY += this.pageIndex;
                                } else {
                                    arrived = true;
                                }
                            }

                            this.map.setScroll(this.cameraX2, this.cameraY);
                            updateCamera();

                            if (arrived) {
                                // Cleared so keys pressed during the camera move are not acted on
                                // when state 12 resumes.
                                Input.resetKeys();
                                screenState = 12;
                                if (this.displayMode == 2) {
                                    this.exitRequested = true;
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
                            if (infoPanel != null) {
                                infoPanel.updateScroll();
                            }
                            break;
                        case 17:
                            advanceMessageQueue();
                            break;
                        case 18:
                            updateBattle();
                            break;
                        case 19:
                            updateTimer();
                            break;
                        case 20:
                            updateSlides();
                            break;
                        case 22:
                            if (soundOn && this.introStep == 0) {
                                if (this.introTimer < this.introDuration) {
                                    ++this.introTimer;
                                } else {
                                    this.introStep = 1;
                                    this.introTimer = 0;
                                }
                            }
                            break;
                        case 23:
                            if (this.fadeCounter < 10) {
                                ++this.fadeCounter;
                            }
                            break;
                        case 24:
                            updateExtraScreen();
                            break;
                        case 25:
                            if (infoPanel != null) {
                                infoPanel.updateScroll();
                            }
                            break;
                        case 26:
                            if (infoPanel != null) {
                                infoPanel.updateScroll();
                            }
                            break;
                        default:
                            break;
                    }

                    if (this.map != null) {
                        this.map.updateScroll();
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
            }
        }
        GameMidlet.midletInstance.exit();
    }

    private void advanceMessageQueue() {
            if (this.activeDialog != null) {
                this.activeDialog.updateScroll();
            }

            if (this.dialogDelay > 0L) {
                // Time advances a fixed 100 per call, matching the loop's minimum frame period
                // rather than measured time. A delay of 1500 ends after 15 frames, or later in
                // wall time if frames overrun. While dialogDelay is 0, the queue never advances.
                this.dialogElapsed += 100L;
                if (this.dialogElapsed >= this.dialogDelay) {
                    this.activeDialog = null;
                    this.dialogElapsed = 0L;
                    if (this.dialogQueue.isEmpty()) {
                        this.dialogDelay = 0L;
                        screenState = returnState;
                        if (this.displayMode == 2) {
                            this.exitRequested = true;
                        }
                    } else {
                        this.activeDialog = (ScrollingText) this.dialogQueue.firstElement();
                        this.dialogQueue.removeElementAt(0);
                        // The three queues are parallel. Each dialog must be added together with a
                        // Byte kind and an Integer delay, in the same order. Otherwise these casts
                        // throw, or the entries fall out of step.
                        this.dialogMode = (Byte) this.dialogKindQueue.firstElement();
                        this.dialogKindQueue.removeElementAt(0);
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
     * A fresh eventQueue replaces the previous one rather than clearing it.
     */
    private void resetState() {
        for (int i = 0; i < 3; ++i) {
            this.counters[0][i] = 0;
            this.counters[1][i] = 0;
        }

        this.battleReady = false;
        this.isHelpOpen = false;
        this.attackPending = false;
        this.eventQueue = new Vector<>();
    }

    private void startStage(int col, int row) {
        this.hero = null;
        this.hero = new Hero(col, row);
        this.hero.initialize();
        this.addTask(this.hero);
    }

    private void loadStage(String stageName) {
        try {
            InputStream resource;
            // The stage file is compressed. After decompression it holds an int column count, an
            // int row count, then columns times rows ints. A failure leaves columnCount, rowCount
            // and minimapData as far as reading got.
            byte[] data = Decompressor.decompress(GameUtil.readAllBytes(resource = this.getClass().getResourceAsStream("/stage/" + stageName)));
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(byteStream);
            this.columnCount = stream.readInt();
            this.rowCount = stream.readInt();
            this.minimapData = new int[this.columnCount * this.rowCount];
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
     * eventList. Text equal to the current banner is dropped, but repeats of already queued texts
     * are not checked.
     */
    final void showText(String text) {
        if (this.bannerText == null) {
            this.setText(text);
            return;
        }
        if (!this.bannerText.equals(text)) {
            this.eventList.addElement(text);
        }
    }

    private void setText(String text) {
        this.bannerTimer = 1;
        this.messageX = 0;
        this.bannerOffset = 0;
        this.bannerText = new String(text);
    }

    public final void setKind(byte kind) {
        this.displayMode = kind;
    }

    public final byte getKind() {
        return this.displayMode;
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
            if (this.counters[0][i] < -7) {
                this.counters[0][i] += 10;
            } else {
                this.counters[0][i] = 3;
                if (this.counters[1][i] > 0) {
                    --this.counters[1][i];
                }
            }
        }
    }

    // slides the HUD panel in, and out again after a while without input
    private void updateHudPanel() {
        // After 20 frames the panel moves toward offset 2 at 2 per frame. If the idle slide below
        // runs in the same frame, the net move is -8.
        if (this.hudShowTimer < 20) {
            ++this.hudShowTimer;
        } else {
            this.hudPanelOffset += 2;
            if (this.hudPanelOffset > 2) {
                this.hudPanelOffset = 2;
            }
        }

        if (this.actionTaken) {
            this.hudIdleTimer = 0;
            return;
        }
        ++this.hudIdleTimer;
        // After 10 frames without an action, the offset drops by 10 per frame until it reaches
        // -hudPanelHeight - 3.
        if (this.hudIdleTimer > 10) {
            this.hudIdleTimer = 10;
            this.hudPanelOffset -= 10;
            if (this.hudPanelOffset < -this.hudPanelHeight - 3) {
                this.hudPanelOffset = -this.hudPanelHeight - 3;
            }
        }
    }

    /**
     * Tests against a 240 by 320 area placed at the camera position.
     */
    final boolean checkBounds(SpriteBase sprite) {
        return sprite.collidesWith(this.cameraX2, this.cameraY, 240, 320);
    }

}
