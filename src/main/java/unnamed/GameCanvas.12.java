package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the bag, upgrade, message and dialog screens and serves as host
 * for script function calls.
 */
public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {
    public static GameCanvas instance;
    private Thread thread;
    private final Font font = Screen.defaultFont;
    private final int fontHeight = font.getHeight();
    /**
     * Width of one CJK character in the current font.
     */
    private final int chineseCharWidth = font.charWidth('你');
    public static byte screenState;
    public static byte returnState;
    private ActionSet menu;
    private byte mode;
    private Image bgImage2;
    private static MusicPlayer musicPlayer;
    private String coverMusicPath = "/cover.mid";
    private byte phase;
    private final byte[] levelPercents = new byte[]{0, 25, 50, 75, 100};
    private ScrollingText dialog;
    private String[] saveSlotInfo = {"", "", ""};
    private int[] saveSlotIds = {-1, -1, -1};
    /**
     * Index 0 is the autosave slot that functions 34 and 104 write to.
     */
    private String[] saveSlotNames2 = {"zsdhhAuto", "zsdhh0", "zsdhh1"};
    private boolean paused;
    private boolean cursorMoved;
    private int scrollX = 0;
    private int scrollY2 = 0;
    public static boolean soundOn;
    private int cameraX2;
    private int cameraY;
    private int columnCount;
    private boolean autoBattle;
    private ScriptInterpreter interpreter;
    private String heroName;
    byte displayMode;
    private int cameraShift;
    private int pageIndex;
    private int cursorOffset;
    private int agility;
    private int itemCount;
    private int animFrame;
    private boolean loadPending;
    private int cardIndex;
    private byte dialogMode;
    private ScrollingText activeDialog;
    private int charPixelsShown = 0;
    private Vector animQueue = new Vector(5);
    private int enemyCount;
    private int colLimit;
    private ScrollingText messageBox;
    private String shopText;
    private String titleText;
    private int frameCount;
    private int mapOffsetY;
    private int killCount;
    public static ActionSet attackMenu;
    private int comboCount;
    private boolean atListEdge;
    private int listRow;
    private int ammo;
    private int gold;
    private int menuCursor;
    private int craftTab;
    private int cursorX;
    private int cursorY;
    private int detailWidth;
    private int cooldown;
    private int taskCount;
    private boolean menuOpen;
    private Image equipImage;
    private Image numberFont;
    private ActionSet mainPanel;
    private ScrollingText infoPanel;
    private int originXOffset;
    private final int originX;
    private final int originY;
    private final int boardY;
    private int menuButtonWidth;
    private Vector bagItems;
    private Vector sceneObjects = new Vector(100, 20);
    private Vector effects = new Vector(20, 5);
    public Vector actors = new Vector(10, 2);
    private Vector projectiles = new Vector(5, 1);
    private Vector pickups = new Vector(5, 1);
    private Vector overlays = new Vector(10, 5);
    private Vector popups = new Vector(5, 1);
    private int stageId;
    public PlayerRole player;
    public boolean stageStarted;
    private boolean allowSkip;
    public boolean inputLocked;
    private boolean skipAutoSave;
    /**
     * enterStage reads the stage id from the key at index 1.
     */
    static final String[] STAGE_KEYS = {"event", "stageID"};
    private Image cursorImage;
    private int listOffset;
    private int scrollStep = 11;
    private int fadeTime = 60;
    private int tickCount;
    private boolean giftMode;
    private Vector giftItems;
    private int[] giftCounts = new int[20];
    private Gear selectedGear;
    private boolean upgradeMode;
    private int[] upgradeCosts = new int[2];
    private Image itemIcons;
    private Image materialIcons;
    private int subCursor;

    /**
     * A null or empty bag draws only the frame. The menu and info panel are then skipped as well.
     */
    private void drawBagPanel(Graphics graphics) {
        if (bagItems == null) {
            drawBagFrame(graphics);
            return;
        }
        int size;
        if ((size = bagItems.size()) <= 0) {
            drawBagFrame(graphics);
            return;
        }
        int left;
        // Gift mode draws a 5-column grid, 23 px by 20 px per cell, inside a black 142x154 clip.
        // E.g. index 7 sits at column 2, row 1, that is left+46, top+20.
        if (giftMode) {
            graphics.setClip(originX + 18, originY + 22, 142, 154);
            graphics.setColor(0);
            graphics.fillRect(originX + 18, originY + 22, 142, 154);
            mainPanel.drawFrame(graphics, 18, 115, 160);
            left = originX + 35;
            int top = originY + 88;
            int giftCount = giftItems.size();
            for (int index = 0; index < giftCount; index++) {
                Item item = (Item) giftItems.elementAt(index);
                // Icons sit in a strip 16 px apart, so iconIndex << 4 is the x offset, e.g. icon 3
                // starts at x 48. giftItems may hold at most 20 entries, the length of giftCounts.
                drawClip(graphics, itemIcons, left + index % 5 * 23, top + index / 5 * 20, item.getIconIndex() << 4, 0, 16, 16);
                drawNumber(graphics, numberFont, giftCounts[index], left + index % 5 * 23 + 16, top + index / 5 * 20, 3, 1, 0);
            }
            GameUtil.resetClip(graphics, 240, 320);
            // The cursor is drawn after the clip reset, so it may extend past the gift panel.
            graphics.drawImage(cursorImage, left + subCursor % 5 * 23 - 4, top + subCursor / 5 * 20 - 6, 0);
            // selectedGear must be set whenever giftMode is on. Each slot icon is drawn only when
            // that slot is not null.
            drawClip(graphics, equipImage, originX + 42, originY + 51, selectedGear.base.iconIndex << 4, 0, 16, 16);
            if (selectedGear.slots[0] != null) {
                drawClip(graphics, itemIcons, originX + 90, originY + 63, selectedGear.slots[0].getIconIndex() << 4, 0, 16, 16);
            }
            if (selectedGear.slots[1] != null) {
                drawClip(graphics, itemIcons, originX + 119, originY + 63, selectedGear.slots[1].getIconIndex() << 4, 0, 16, 16);
            }
        } else {
            drawPanelBackground(graphics, originX + 3, originY + 24);
            mainPanel.drawFrame(graphics, 4, 115, 160);
            drawBagFrame(graphics);
            int gridX = originX + 91;
            int gridY = originY + 51;
            drawBagGrid(graphics);
            drawBagIcons(graphics, size, gridX, gridY);
            drawMoney(graphics, originX + 56, originY + 146);
            player.body.drawPose(graphics, 1, GameUtil.frameTick, originX + 42, originY + 100);
            GameUtil.resetClip(graphics, 240, 320);
            // Grid cursor: 4 columns 19 px apart and rows 20 px apart. E.g. comboCount 5 gives
            // left+19, top+20. Only this branch repositions the info panel anchor; in the list
            // branch it keeps its previous value.
            if (!atListEdge) {
                left = originX + 86;
                int top = originY + 46;
                cursorX = originX + 3;
                cursorY = originY + 40;
                graphics.drawImage(cursorImage, left + comboCount % 4 * 19, top + comboCount / 4 * 20, 0);
            } else {
                int top = originY + 160;
                left = originX + 16;
                // List cursor: entries 24 px apart on one row near the panel bottom.
                graphics.drawImage(cursorImage, left + listRow * 24, top, 0);
            }
        }
        // The popup menu follows whichever x the cursor branch chose for left.
        if (menuOpen) {
            drawPopupMenu(graphics, menuButtonWidth, 4 + fontHeight, left + 6, originY + 24, menuCursor, 16739328, -1, 0);
        }
        // The frame pads the info text by 3 px on each side. cooldown serves as the text height
        // here.
        if (infoPanel != null) {
            drawFramedBox(graphics, cursorX - 3, cursorY - 3, detailWidth + 6, cooldown + 6);
            infoPanel.draw(graphics, cursorX, cursorY);
        }
    }

    /**
     * Unlike drawBagPanel, a null or empty bag draws nothing at all.
     */
    private void drawUpgradePanel(Graphics graphics) {
        if (bagItems == null) {
            return;
        }
        int size;
        if ((size = bagItems.size()) <= 0) {
            return;
        }
        int left;
        if (upgradeMode) {
            graphics.setClip(originX + 18, originY + 22, 142, 154);
            graphics.setColor(0);
            graphics.fillRect(originX + 18, originY + 22, 142, 154);
            mainPanel.drawFrame(graphics, 17, 115, 160);
            drawClip(graphics, equipImage, originX + 81, originY + 58, selectedGear.base.iconIndex << 4, 0, 16, 16);
            drawNumber(graphics, numberFont, selectedGear.getLevel(), 120, originY + 130, 6, 2, 0);
            // A zero cost hides that material's icon and count.
            if (upgradeCosts[0] != 0) {
                drawClip(graphics, materialIcons, originX + 43, originY + 86, ItemTable.getMaterialIcon(0) << 4, 0, 16, 16);
                drawNumber(graphics, numberFont, upgradeCosts[0], originX + 44 + 16, originY + 86, 3, 1, 0);
            }
            if (upgradeCosts[1] != 0) {
                drawClip(graphics, materialIcons, originX + 120, originY + 86, ItemTable.getMaterialIcon(1) << 4, 0, 16, 16);
                drawNumber(graphics, numberFont, upgradeCosts[1], originX + 121 + 16, originY + 86, 3, 1, 0);
            }
            GameUtil.resetClip(graphics, 240, 320);
            // subCursor 0 marks the left material; any other value shifts 77 px to the right one.
            graphics.drawImage(cursorImage, originX + 38 + (subCursor == 0 ? 0 : 77), originY + 80, 0);
            // The menu anchor depends only on whether comboCount is 0.
            left = originX + (comboCount == 0 ? 30 : 60);
        } else {
            drawPanelBackground(graphics, originX + 3, originY + 24);
            mainPanel.drawFrame(graphics, 4, 115, 160);
            drawBagFrame(graphics);
            int gridX = originX + 91;
            int gridY = originY + 51;
            drawBagGrid(graphics);
            drawBagIcons(graphics, size, gridX, gridY);
            drawMoney(graphics, originX + 56, originY + 146);
            player.body.drawPose(graphics, 1, GameUtil.frameTick, originX + 42, originY + 100);
            GameUtil.resetClip(graphics, 240, 320);
            if (!atListEdge) {
                left = originX + 86;
                int top = originY + 46;
                cursorX = originX + 3;
                cursorY = originY + 40;
                graphics.drawImage(cursorImage, left + comboCount % 4 * 19, top + comboCount / 4 * 20, 0);
            } else {
                int top = originY + 160;
                left = originX + 16;
                graphics.drawImage(cursorImage, left + listRow * 24, top, 0);
            }
        }
        if (menuOpen) {
            drawPopupMenu(graphics, menuButtonWidth, 4 + fontHeight, left + 6, originY + 24, menuCursor, 16739328, -1, 0);
        }
        if (infoPanel != null) {
            drawFramedBox(graphics, cursorX - 3, cursorY - 3, detailWidth + 6, cooldown + 6);
            infoPanel.draw(graphics, cursorX, cursorY);
        }
    }

    // Draws the icons of the current page (20 per page, 4 per row) of the bag.
    private void drawBagIcons(Graphics graphics, int count, int left, int top) {
        GameUtil.resetClip(graphics, 240, 320);
        int first;
        // listRow is the page number, 20 icons per page. A page past the end draws nothing. E.g.
        // 23 items on page 1 give first 20 and last 22.
        if ((first = listRow * 20) > count - 1) {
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
                byte iconIndex = ((Gear) bagItems.elementAt(index)).base.iconIndex;
                drawClip(graphics, equipImage, x, y, iconIndex << 4, 0, 16, 16);
            }
        }
    }

    /**
     * Refills the reused list with only the Gear entries of the inventory. An empty result closes
     * the bag and skips sorting.
     */
    private void loadBagItems() {
        if (bagItems == null) {
            bagItems = new Vector(5);
        }
        bagItems.removeAllElements();
        int size = player.inventory.items.size();
        for (int index = 0; index < size; index++) {
            Object element;
            if ((element = player.inventory.items.elementAt(index)) instanceof Gear) {
                bagItems.addElement(element);
            }
        }
        if (bagItems.size() <= 0) {
            closeBag();
            return;
        }
        sortGear(bagItems);
    }

    private void drawMoney(Graphics graphics, int x, int y) {
        drawNumber(graphics, numberFont, player.inventory.money, x, y, 6, 2, 0);
    }

    private void drawMessageBox(Graphics graphics) {
        if (messageBox != null) {
            // The box is pinned to the bottom of the 320 px screen with 4 px padding above and
            // below the text. E.g. text height 40 gives height 48 and top 272, with a 72x24 title
            // tab above it.
            int height = messageBox.getTextHeight() + 8;
            int top = 320 - height;
            GameUtil.resetClip(graphics, 240, 320);
            GameUtil.drawPanel(graphics, 1, top - 24, 72, 24);
            GameUtil.drawPanel(graphics, 0, top, 240, height);
            Screen.applyFont(graphics);
            // Shift binds looser than minus, so this is (66 - width) / 2. E.g. a 40 px title is
            // drawn at x 13 and centred vertically in a 30 px band.
            GameUtil.drawText(graphics, shopText, 66 - font.stringWidth(shopText) >> 1, top - 26 + (30 - fontHeight >> 1), -1, 0, (byte) 1);
            messageBox.draw(graphics, 6, top + 4);
        }
    }

    /**
     * Mode 0 clears the whole screen and draws the text at (10, 25). Mode 1 centres a framed box
     * whose height is capped at the visible height. The clip is reset even when no dialog is
     * shown.
     */
    private void drawDialog(Graphics graphics) {
        if (activeDialog != null) {
            Screen.applyFont(graphics);
            if (dialogMode == 0) {
                Screen.clearScreen(graphics, 0);
                if (activeDialog != null) {
                    activeDialog.draw(graphics, 10, 25);
                }
            } else if (dialogMode == 1) {
                // E.g. text height 100 gives top (220 >> 1) - 10 = 100, and the box starts 10 px
                // higher.
                int top = (320 - activeDialog.getTextHeight() >> 1) - 10;
                drawFramedBox(graphics, 0, top - 10, 240, (activeDialog.visibleHeight < activeDialog.getTextHeight() ? activeDialog.visibleHeight : activeDialog.getTextHeight()) + 20);
                if (activeDialog != null) {
                    activeDialog.draw(graphics, 10, top);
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
    public final ScriptValue call(Vector vector, int function) {
        switch (function) {
            case 32:
                setHeroName(ScriptInterpreter.nextString(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 33:
                prepareStage(ScriptInterpreter.nextString(vector));
                break;
            case 34:
                enterStage(ScriptInterpreter.nextBoolean(vector));
                Screen.reset();
                resetStageView();
                // Autosaves into slot 0 under the key "ZS" plus saveSlotNames2[0]. skipAutoSave
                // suppresses just one autosave, because the next block clears it.
                if (!skipAutoSave) {
                    // Autosave into the first slot.
                    saveSlotIds[0] = PlayerRole.savedStage;
                    saveSlotInfo[0] = titleText;
                    saveRecordTitles("ZS_recordTitle");
                    saveGame(new StringBuffer().append("ZS").append(saveSlotNames2[0]).toString());
                }
                if (skipAutoSave) {
                    skipAutoSave = false;
                }
                break;
            case 35:
                showScene(ScriptInterpreter.nextString(vector));
                break;
            case 36:
                showBubble(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextString(vector));
                break;
            case 37:
                showCaption(ScriptInterpreter.nextString(vector));
                break;
            case 38:
                {
                    int tileX = ScriptInterpreter.nextInt(vector);
                    int tileY = ScriptInterpreter.nextInt(vector);
                    byte direction = parseDirection(ScriptInterpreter.nextString(vector));
                    player.tileX = tileX;
                    player.tileY = tileY;
                    player.setDirection(direction);
                    player.updatePosition();
                    centerCamera();
                    break;
                }
            case 39:
                {
                    String speaker = ScriptInterpreter.nextString(vector);
                    String text = ScriptInterpreter.nextString(vector);
                    // The third and fourth arguments are read and dropped; only speaker and text
                    // reach showTalk.
                    ScriptInterpreter.nextString(vector);
                    ScriptInterpreter.nextBoolean(vector);
                    showTalk(speaker, text);
                    break;
                }
            case 40:
                {
                    String text = ScriptInterpreter.nextString(vector);
                    int value = ScriptInterpreter.nextInt(vector);
                    showMessage(text, value, (byte) 1);
                    // The interpreter is resumed right away, so the script does not wait on this
                    // message.
                    interpreter.resume();
                    break;
                }
            case 41:
                showNotice(ScriptInterpreter.nextString(vector));
                break;
            case 42:
                playMusic(ScriptInterpreter.nextString(vector));
                break;
            case 43:
                closeScene();
                break;
            case 44:
                moveCamera(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 45:
                openScene();
                break;
            case 46:
                waitTicks(ScriptInterpreter.nextInt(vector));
                break;
            case 47:
            // These numbers are accepted and ignored without reading any argument.
            case 82:
            case 99:
            case 108:
                break;
            case 48:
                addNpc(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), parseDirection(ScriptInterpreter.nextString(vector)), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 49:
                removeNpc(ScriptInterpreter.nextInt(vector));
                break;
            case 50:
                turnNpc(ScriptInterpreter.nextInt(vector), parseDirection(ScriptInterpreter.nextString(vector)));
                break;
            case 51:
                moveHero(parseDirection(ScriptInterpreter.nextString(vector)), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 52:
                moveNpc(ScriptInterpreter.nextInt(vector), parseDirection(ScriptInterpreter.nextString(vector)), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 53:
                moveObject((SceneObject) ScriptInterpreter.nextObject(vector), parseDirection(ScriptInterpreter.nextString(vector)), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 54:
                linkObjects((SceneObject) ScriptInterpreter.nextObject(vector), (SceneObject) ScriptInterpreter.nextObject(vector), (SceneObject) ScriptInterpreter.nextObject(vector), (SceneObject) ScriptInterpreter.nextObject(vector));
                break;
            case 55:
                setNpcLine(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextString(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 56:
                setNpcFrame(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 57:
                setNpcVisible(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 58:
                playEffect(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector), ScriptInterpreter.nextBoolean(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 59:
                startBattle(ScriptInterpreter.nextInt(vector));
                break;
            case 60:
                giveItem(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 61:
                setTile(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 62:
                takeItem(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 63:
                setFlag(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 64:
                placeNpc(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 65:
                setTaskDone(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 66:
                placeObject(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 67:
                setVariable(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 68:
                setInputEnabled(ScriptInterpreter.nextBoolean(vector));
                break;
            case 69:
                shakeScreen(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 70:
                openInventory();
                break;
            case 71:
                joinParty(ScriptInterpreter.nextInt(vector));
                break;
            case 72:
                setNpcState(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 73:
                return new BoolValue(hasSave());
            case 80:
                setHeroVisible(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 81:
                setNpcPosition(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 83:
                setLayerVisible(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 84:
                learnSkill(ScriptInterpreter.nextInt(vector));
                break;
            case 85:
                forgetSkill(ScriptInterpreter.nextInt(vector));
                break;
            case 86:
                addExperience(ScriptInterpreter.nextInt(vector));
                break;
            case 87:
                healHero(ScriptInterpreter.nextInt(vector));
                break;
            case 88:
                setLevel(ScriptInterpreter.nextInt(vector));
                break;
            case 89:
                setMaxHp(ScriptInterpreter.nextInt(vector));
                break;
            case 90:
                {
                    // Both string arguments are read and dropped before the save screen opens.
                    ScriptInterpreter.nextString(vector);
                    ScriptInterpreter.nextString(vector);
                    openSaveScreen();
                    break;
                }
            case 91:
                showTip(ScriptInterpreter.nextString(vector));
                break;
            case 92:
                showSubtitle(ScriptInterpreter.nextString(vector));
                break;
            case 93:
                showHint(ScriptInterpreter.nextString(vector), ScriptInterpreter.nextBoolean(vector));
                break;
            case 94:
                autoBattle = ScriptInterpreter.nextBoolean(vector);
                break;
            case 95:
                setWeather(ScriptInterpreter.nextInt(vector));
                break;
            case 96:
                endGame();
                break;
            case 97:
                setMenuEnabled(ScriptInterpreter.nextBoolean(vector));
                break;
            case 98:
                setMusicVolume(ScriptInterpreter.nextInt(vector));
                break;
            case 100:
                allowSkip = ScriptInterpreter.nextBoolean(vector);
                break;
            case 101:
                inputLocked = ScriptInterpreter.nextBoolean(vector);
                break;
            case 102:
                Screen.setTextSize(ScriptInterpreter.nextInt(vector));
                // Fonts are refreshed after every size change, on both this canvas and Screen.
                refreshFonts();
                Screen.updateFonts();
                break;
            case 103:
                // Index 0 or 1 gives size 9 and 2 gives 10; any other index throws
                // ArrayIndexOutOfBoundsException.
                Screen.setTextSize((new int[]{9, 9, 10})[ScriptInterpreter.nextInt(vector)]);
                refreshFonts();
                Screen.updateFonts();
                break;
            case 104:
                saveSlotIds[0] = PlayerRole.savedStage;
                saveSlotInfo[0] = titleText;
                saveRecordTitles("ZS_recordTitle");
                saveGame(new StringBuffer().append("ZS").append(saveSlotNames2[0]).toString());
                break;
            case 105:
                openShopMenu();
                break;
            case 106:
                {
                    // The three arguments are read and dropped; nothing else happens.
                    ScriptInterpreter.nextInt(vector);
                    ScriptInterpreter.nextInt(vector);
                    ScriptInterpreter.nextInt(vector);
                    break;
                }
            case 107:
                setHp(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 109:
                bindObjects((SceneObject) ScriptInterpreter.nextObject(vector), (SceneObject) ScriptInterpreter.nextObject(vector), (SceneObject) ScriptInterpreter.nextObject(vector), (SceneObject) ScriptInterpreter.nextObject(vector));
                break;
            case 110:
                {
                    int objectId = ScriptInterpreter.nextInt(vector);
                    // The flag argument is read but does not affect removeObject.
                    ScriptInterpreter.nextBoolean(vector);
                    removeObject(objectId);
                    break;
                }
            case 111:
                selectObject(ScriptInterpreter.nextInt(vector));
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
                setNpcTarget(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 118:
                setSkillLevel(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 119:
                openStatus();
                break;
            case 120:
                openSkills();
                break;
            case 121:
                openEquipment();
                break;
            case 128:
                return new BoolValue(checkTask(ScriptInterpreter.nextBoolean(vector), ScriptInterpreter.nextInt(vector)));
            case 129:
                setTask(ScriptInterpreter.nextBoolean(vector), ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextString(vector), ScriptInterpreter.nextString(vector), ScriptInterpreter.nextString(vector));
                break;
            case 130:
                setTaskState(ScriptInterpreter.nextBoolean(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 131:
                return new BoolValue(hasItem(ScriptInterpreter.nextBoolean(vector), ScriptInterpreter.nextInt(vector)));
            case 132:
                return new BoolValue(hasReached(ScriptInterpreter.nextBoolean(vector), ScriptInterpreter.nextInt(vector)));
            case 133:
                addItem(ScriptInterpreter.nextInt(vector), ScriptInterpreter.nextInt(vector));
                break;
            case 134:
                setSwitch(ScriptInterpreter.nextBoolean(vector), ScriptInterpreter.nextInt(vector));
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
     * start at scrollX, odd rows at scrollY2.
     */
    private void drawStripes(Graphics graphics) {
        graphics.setColor(0);
        for (int row = 0; row < 16; row++) {
            graphics.setClip(row % 2 == 0 ? scrollX : scrollY2, row * 21, 240, 18);
            graphics.fillRect(row % 2 == 0 ? scrollX : scrollY2, row * 21, 240, 18);
        }
    }

    /**
     * With refresh set, serviceRepaints makes the repaint finish before this returns. autoBattle
     * is cleared in both cases.
     */
    public final void setHeroName(String heroName, boolean refresh) {
        this.heroName = heroName;
        if (refresh) {
            paused = false;
            refreshView();
            repaint();
            serviceRepaints();
        }
        autoBattle = false;
    }

    /**
     * Resets Screen and releases the stage before every object list and the image cache are
     * emptied. The title width is stored and killCount starts at its negative, e.g. a 60 px title
     * gives frameCount 60 and killCount -60.
     */
    private void prepareStage(String titleText) {
        Screen.reset();
        releaseStage();
        mapOffsetY = 0;
        this.titleText = titleText;
        frameCount = font.stringWidth(titleText);
        killCount = -frameCount;
        try {
            animQueue.removeAllElements();
            effects.removeAllElements();
            actors.removeAllElements();
            projectiles.removeAllElements();
            pickups.removeAllElements();
            overlays.removeAllElements();
            sceneObjects.removeAllElements();
            popups.removeAllElements();
            Screen.imageCache.clear();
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
        enemyCount = -1;
        colLimit = -1;
        scrollY2 = 0;
        scrollX = 0;
    }

    /**
     * Reads the stage id from the script variable STAGE_KEYS[1] and loads "<id>.sm", e.g. id 105
     * loads "105.sm". The hero is moved back to its spawn point only outside battle and only for
     * ids above 101.
     */
    private void enterStage(boolean moved) {
        Screen.reset();
        IntValue stageValue;
        stageId = (stageValue = ScriptInterpreter.getVariable(STAGE_KEYS[1])).value;
        loadScript(new StringBuffer().append(stageId).append(".sm").toString());
        stageStarted = true;
        if (!this.player.inBattle && stageId > 101) {
            PlayerRole hero;
            (hero = this.player).moveTo(hero.spawnPoint.x, hero.spawnPoint.y, hero.spawnPoint.direction);
            hero.updatePosition();
            if (!hero.actionLoaded) {
                hero.setAction(null);
            }
            if (hero.actionName != null) {
                // Replaces body image 1 with "/action/<actionName>.p" when an action name is set.
                hero.body.images[1] = GameUtil.loadImage(new StringBuffer().append("/action/").append(hero.actionName).append(".p").toString());
            }
            // This cache entry is removed before reloadActions, so that file is not taken from the
            // image cache in the calls that follow.
            Screen.imageCache.remove("/action/sw01.p");
            this.player.reloadActions();
        }
        bindPlayer(this.player);
        String[] actionNames;
        (actionNames = new String[1])[0] = "attack";
        attackMenu = ActionLoader.load("attack", actionNames);
        loadPending = false;
        paused = true;
        cursorMoved = moved;
        soundOn = false;
        this.player.state = 1;
        // The interpreter resumes here only in display mode 1; otherwise the script stays where it
        // is.
        if (displayMode == 1) {
            interpreter.resume();
        }
    }
}
