package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * Full-screen canvas that handles input for gem socketing, equipment upgrading and the shop. Each
 * of these screens shares the list cursor fields and the two-button popup menu.
 */
public final class GameCanvas extends FullCanvas implements HostCallback,
        Runnable {

    /** The singleton of this class. */
    static public GameCanvas instance;
    /** Main loop thread. */
    private Thread thread;
    /** Font used for drawing. */
    private final Font font = KeyState.font;
    /** Height of the font. */
    private final int fontHeight = font.getHeight();
    /** Width of a Chinese character */
    private final int chineseCharWidth = font.charWidth('你');
    /** Screen state and the state to return to. */
    static public byte screenState, returnState;

    private ActionSet menu;
    private byte mode;
    private byte phase;
    private boolean paused;
    static Bounds2[] animations;
    /** Equipments. */
    static ItemDescriptor[] equipments;
    static ItemName[] weaponDefs;
    private TileMap map;
    private int cameraX2;
    private int[] minimapData;
    private int pageIndex;
    private int itemCount;
    private int colLimit;
    private int frameCount;
    private int mapOffsetY;
    private int rowOffset;
    private int killCount;
    private int bossY;
    private int bossHp;

    /** Index of the selected attribute. */
    private byte actionIndex;
    /** Cursor position within the current list page. */
    private int comboCount;
    /** Is the cursor on the page row rather than in the list? */
    private boolean atListEdge;
    /** Current page of the list. */
    private int listRow;
    /** Cursor for the popup menu. [0...]*/
    private int menuCursor;
    /** Cursor in the shop grid. */
    private int craftCursor;
    /** Current shop tab. */
    private int craftTab;
    /** X position of the info panel. */
    private int cursorX;
    /** Y position of the info panel. */
    private int cursorY;
    private byte itemTabMode = 1;
    private byte attackState = 2;
    /** Width of the detail text. */
    private int detailWidth;
    /** Height of the detail text. */
    private int cooldown;
    /** Is the popup menu open? */
    private boolean menuOpen;
    /** Scrolling tip text. */
    private ScrollingText infoPanel;
    /** Padding. */
    private final int originX, originY;
    /** Button width of the menu. */
    private int menuButtonWidth;
    /** Strings for the popup menu. */
    private String[] menuLabels = {"","","",""};
    /** Item count of the menu. */
    private byte buttonCount2;
    /** Equipment listed for socketing or upgrading. */
    private Vector bagItems;
    /** Is the shop in sell mode? */
    private boolean sellMode;
    /** Unit price of the selected item. */
    private int autoTimer;
    /** The player. */
    public Player player;
    /** Number of columns in shop. */
    private byte gridCols;
    /** Item count in the shop. */
    private int gridSize;
    /** Number of rows in shop. */
    private int gridRows;
    private int rowHeight = 11;
    private int cardTimeout = 60;
    private int bagOffset;
    private int equipOffset;
    /** Set when the money is not enough. */
    private static boolean confirmFailed;
    /** Is the shop menu shown? */
    private boolean awaitingConfirm;
    /** Maximum number of items that can be bought. */
    private int dialogIndex;
    /** Number of items to buy. */
    private int quantity;
    private int dialogSpeed;
    /** Current item. */
    private ItemDescriptor currentMonster;
    /** Current weapon. */
    private ItemName currentBoss;
    /** Is mosaicing? */
    private boolean inPickMode;
    /** All unused stones in the bag. */
    private Vector candidates;
    /** Number of stones. Used for temporary. */
    private int[] cardCounts = new int[20];
    /** Current upgrading buff. */
    private Buff currentStage;
    /** Is upgrading? */
    private boolean inUpgradeMode;
    /** Number of stones. Used for temporary. */
    private int[] extraCardCounts = new int[2];
    /** Cursor in the gem or stone list. */
    private int lastScore;

    /** Handles input on the gem socketing screen. */
    private void handleBagInput() {
        int maxIndex = 0;
        if (candidates != null) {
            maxIndex = candidates.size();
        }
        if (!menuOpen) {
            if (KeyState.up()) {
                if (inPickMode) {
                    lastScore -= 5;
                    if (lastScore < 0) {
                        lastScore += 20;
                        // The gem grid is 5 wide and at most 20 cells (4 rows). Moving up from the
                        // top row wraps to row 4, then climbs until the cell exists. With 12 gems
                        // and cursor 2: -3, then 17, then 12, then 7.
                        while (lastScore > maxIndex - 1) {
                            lastScore -= 5;
                        }
                    }

                    buildDetail();
                    return;
                }
                if (!atListEdge) {
                    // The item list is 4 columns by 5 rows per page, so comboCount runs 0 to 19.
                    // Moving up out of the top row puts focus on the page row and removes the tip.
                    comboCount -= 4;
                    if (comboCount < 0){
                        atListEdge = true;
                        infoPanel = null;
                    }
                } else {
                    if (shouldExit(true)) {
                        closeMenu();
                        return;
                    }
                    atListEdge = false;
                    comboCount = 0;
                }
                if (!atListEdge) {
                    showTip(bagItems);
                }
            } else if (KeyState.down()) {
                if (inPickMode) {
                    lastScore += 5;
                    // Moving down past row 4 or past the last gem wraps to the same column in the
                    // top row. For example, 17 with 12 gems becomes 2.
                    if (lastScore > 19 || lastScore > maxIndex - 1) {
                        lastScore %= 5;
                    }

                    buildDetail();
                    return;
                }
                if (!atListEdge) {
                    comboCount += 4;
                    if (comboCount > 19 || reachedEdge(true)) {
                        atListEdge = true;
                        infoPanel = null;
                    }
                } else {
                    if (shouldExit(true)) {
                        closeMenu();
                        return;
                    }
                    atListEdge = false;
                    comboCount = 0;
                }
                if (!atListEdge) {
                    showTip(bagItems);
                }
            } else if (KeyState.left()) {
                if (inPickMode) {
                    lastScore--;
                    // Index 0 needs its own test because -1 % 5 is -1 in Java. A result of column
                    // 4 means the cursor left column 0 into the previous row. Add 5 to stay in the
                    // row, then step left to the last gem that exists.
                    if (lastScore < 0 || lastScore % 5 == 5 - 1) {
                        lastScore+=5;
                        while (lastScore > maxIndex - 1) {
                            lastScore--;
                        }
                    }

                    buildDetail();
                    return;
                }
                if (!atListEdge) {
                    comboCount--;
                    // Same wrap as the gem grid with 4 columns. -1 is caught by the < 0 test, and
                    // column 3 means the cursor came from column 0. The loop then steps back to
                    // the last entry that exists.
                    if (comboCount < 0 || comboCount % 4 == 4 - 1) {
                        comboCount += 4;
                        while (reachedEdge(true)) {
                            comboCount--;
                        }
                    }
                    showTip(bagItems);
                } else {
                    // On the page row, left and right cycle listRow through pages 0 to 5.
                    listRow--;
                    if (listRow < 0) {
                        listRow=5;
                    }

                }
            } else if (KeyState.right()) {
                if (inPickMode) {
                    lastScore++;
                    // Reaching column 0 means the cursor ran off column 4, so it goes back to the
                    // start of the same row. Running past the last gem also snaps back to the row
                    // start.
                    if (lastScore % 5 == 0) {
                        lastScore -= 5;
                    } else {
                        if (lastScore > maxIndex - 1) {
                            lastScore -= lastScore % 5;
                        }
                    }

                    buildDetail();
                    return;
                }
                if (!atListEdge) {
                    comboCount++;
                    // Reaching column 0 means the cursor ran past column 3, so it returns to the
                    // row start. Past the last entry, it drops to the row start as well.
                    if (comboCount % 4 == 0) {
                        comboCount -= 4;
                    } else if (reachedEdge(true)) {
                        comboCount -= comboCount % 4;
                    }

                    showTip(bagItems);
                } else {
                    listRow++;
                    if (listRow > 5) {
                        listRow = 0;
                    }
                }
            } else if (KeyState.fire()) {
                if (inPickMode) {
                    menuOpen = true;
                    menuCursor = 0;
                    menuLabels[0] = "确定镶嵌";
                    menuLabels[1] = "取消";
                    buttonCount2 = 2;
                    // The button width is the width of the first label plus 6 pixels.
                    menuButtonWidth = font.stringWidth(menuLabels[0]) +
                                      6;
                    return;
                }
                if (!atListEdge) {
                    if (bagItems.size() > 0) {
                        menuOpen = true;
                        menuCursor = 0;
                        menuLabels[0] = "镶嵌";
                        menuLabels[1] = "取消";
                        buttonCount2 = 2;
                        menuButtonWidth = font.stringWidth(menuLabels[0]) +
                                6;
                    } else {
                        showDialog("背包中无装备镶嵌", 0, (byte) 1);
                    }
                }
            } else {
                // On this key, pick mode returns to the item list and drops the gem list. Outside
                // pick mode it leaves to screen 12.
                if (KeyState.isPressed(10,true))
                {
                    menuOpen = false;
                    infoPanel = null;
                    if (inPickMode) {
                        inPickMode = false;
                        lastScore = 0;
                        if (candidates != null) {
                            candidates.removeAllElements();
                        }
                        showTip(bagItems);
                        return;
                    } else {
                        screenState = 12;
                        currentStage = null;
                        return;
                    }
                }
            }
        } else {
            if (KeyState.up()) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = buttonCount2 - 1;
                }
            } else if (KeyState.down()) {
                menuCursor++;
                if (menuCursor > buttonCount2 - 1) {
                    menuCursor = 0;
                }
            } else if (KeyState.fire()) {
                menuOpen = false;

                if (inPickMode) {
                    if (menuCursor == 0) {
                        // lastScore indexes candidates and must be below its size.
                        Gem g = (Gem)candidates.
                                            elementAt(lastScore);

                        // The first free slot is filled, slot 0 before slot 1. If both are filled,
                        // nothing is changed.
                        if (currentStage.gems[0] == null) {
                            currentStage.gems[0] = g;
                            player.bag.addGemCount(g, 1);

                            // The gem list is rebuilt from the bag, so the grid shows the current
                            // stock.
                            candidates = player.bag.groupByType(cardCounts);

                        } else if (currentStage.gems[1] != null) {
                            showDialog("已经镶嵌", 0,
                                               (byte) 1);
                            return;
                        } else {
                            currentStage.gems[1] = g;
                            player.bag.addGemCount(g,1);
                            candidates = player.bag.groupByType(cardCounts);
                        }
                    }
                } else {
                    if (menuCursor == 0) {
                        candidates = null;
                        candidates = player.bag.groupByType(cardCounts);
                        // With no gems, pick mode is not entered and the cursor stays in the item
                        // list.
                        if (candidates.size() == 0) {
                            showDialog("没有任何宝石", 0, (byte) 1);
                            return;
                        }
                        currentStage = (Buff)bagItems.elementAt(comboCount);
                        inPickMode = true;
                        lastScore = 0;

                        buildDetail();
                        return;

                    }
                }
            } else {
                if (KeyState.isPressed(10, true)) {
                    menuOpen = false;
                }
            }
        }
    }

    /**
     * Handles input on the equipment upgrade screen. In upgrade mode, left and right choose the
     * stone kind instead of moving the list cursor.
     */
    private void handleUpgradeInput() {
        if (!menuOpen) {
            if (KeyState.up()) {
                if (!inUpgradeMode) {
                    if (!atListEdge) {
                        comboCount -= 4;
                        if (comboCount < 0) {
                            atListEdge = true;
                            infoPanel = null;
                        }
                    } else {
                        if (shouldExit(true)) {
                            closeMenu();
                            return;
                        }
                        atListEdge = false;
                        comboCount = 0;
                    }
                    if (!atListEdge) {
                        showTip(bagItems);
                    }
                }
            } else if (KeyState.down()) {
                if (!inUpgradeMode) {
                    if (!atListEdge) {
                        comboCount += 4;
                        if (comboCount > 19 || reachedEdge(true)) {
                            atListEdge = true;
                            infoPanel = null;
                        }
                    } else {
                        if (shouldExit(true)) {
                            closeMenu();
                            return;
                        }
                        atListEdge = false;
                        comboCount = 0;
                    }
                    if (!atListEdge) {
                    showTip(bagItems);
                    }
                }
            } else if (KeyState.left()) {
                if (!inUpgradeMode) {
                    if (!atListEdge) {
                        comboCount--;
                        if (comboCount < 0 || comboCount % 4 == 4 - 1) {
                            comboCount += 4;
                            while (reachedEdge(true)) {
                                comboCount--;
                            }
                        }
                        showTip(bagItems);
                    } else {
                        listRow--;
                        if (listRow < 0) {
                            listRow=5;
                        }

                    }
                } else {
                    // Switching stone kind is allowed only when both kinds are in stock. Otherwise
                    // lastScore stays on the one kind that exists. It toggles between 0 and 1.
                    if (extraCardCounts[0] == 0 || extraCardCounts[1] == 0) {
                         return;
                     }
                     lastScore--;
                     if (lastScore < 0){
                         lastScore = 1;
                     }
                     buildInfoTip();
                }
            } else if (KeyState.right()) {
                if (!inUpgradeMode) {
                    if (!atListEdge) {
                        comboCount++;
                        if (comboCount % 4 == 0) {
                            comboCount -= 4;
                        } else if (reachedEdge(true)) {
                            comboCount -= comboCount % 4;
                        }

                        showTip(bagItems);
                    } else {
                        listRow++;
                        if (listRow > 5) {
                            listRow = 0;
                        }
                    }
                } else {
                     if (extraCardCounts[0] == 0 || extraCardCounts[1] == 0) {
                         return;
                     }
                     lastScore++;
                     if (lastScore > 1) {
                         lastScore = 0;
                     }
                     buildInfoTip();
                }
            } else if (KeyState.fire()) {
                if (inUpgradeMode) {
                    menuOpen = true;
                    menuCursor = 0;
                    menuLabels[0] = "确定强化";
                    menuLabels[1] = "取消";
                    buttonCount2 = 2;
                    menuButtonWidth = font.stringWidth(menuLabels[0]) + 6;
                } else {
                    if (!atListEdge) {
                        if (bagItems.size() > 0) {
                            menuOpen = true;
                            menuCursor = 0;
                            menuLabels[0] = "强化";
                            menuLabels[1] = "取消";
                            buttonCount2 = 2;
                            menuButtonWidth = font.stringWidth(menuLabels[0]) +
                                    6;
                        } else {
                            showDialog("背包中无装备强化", 0, (byte) 1);
                        }
                    }
                }
            } else {
                if (KeyState.isPressed(10,true)) {
                    menuOpen = false;
                    infoPanel = null;
                    // Back leaves upgrade mode for the list, or leaves the screen entirely when
                    // not in upgrade mode.
                    if (inUpgradeMode) {
                        inUpgradeMode = false;
                        showTip(bagItems);
                    } else {
                        screenState = 12;
                        currentStage = null;
                    }
                }
            }
        } else {
            if (KeyState.up()) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = buttonCount2 - 1;
                }
            } else if (KeyState.down()) {
                menuCursor++;
                if (menuCursor > buttonCount2 - 1) {
                    menuCursor = 0;
                }
            } else if (KeyState.fire()) {
                menuOpen = false;

                if (inUpgradeMode) {
                    if (menuCursor == 0) {
                        // Level 20 is the cap. The attempt is refused before any money or stones
                        // are charged.
                        if (currentStage.level >= 20) {
                            showDialog("强化次数已达极限", 0, (byte) 1);
                            return;
                        }
                        Buff buff = currentStage;
                        ItemCount stones = new ItemCount(lastScore,
                                                        extraCardCounts[lastScore]);
                        Bag bag = player.bag;
                        int stoneKind = lastScore == 0 ? 0 : 1;
                        int cost = buff.enhanceCost();
                        int ret;
                        // Result codes for the switch below: -1 not enough money, 0 not enough
                        // stones, 1 success, and -2, -3, -4 for the three failure outcomes. Money
                        // and a stone are charged only once both checks pass.
                        if (bag.amount < cost) {
                            ret = -1;
                        } else if (stones.available() > 0) {
                            bag.addAmount(-cost);
                            bag.consume(stones.kind, stones.count, 1);
                            // The second stone kind and an unenhanced item always succeed
                            boolean success;
                            // A roll is needed only for the first stone kind on an item above
                            // level 0. Any item at level 0 or below, or any use of the second
                            // kind, always succeeds.
                            if (buff.level <= 0) {
                                success = true;
                            } else if (stoneKind != 0) {
                                success = true;
                            } else {
                                int roll = RandomUtil.nextInt(100, true);
                                if (buff.level > 8) {
                                    success = roll <= 1;
                                } else {
                                    // Success chance drops 10 points per level. At level 3 a roll
                                    // must be below 70, and at level 8 below 20. Levels 9 and up
                                    // fall to the roll <= 1 branch.
                                    success = roll < 100 - buff.level * 10;
                                }
                            }
                            if (success) {
                                buff.level++;
                                ret = 1;
                            } else if (buff.level <= 4) {
                                ret = -2;
                            } else if (buff.level <= 8) {
                                buff.level--;
                                ret = -3;
                            } else {
                                bag.removeItem((Item) buff);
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
                            comboCount = 0;
                            listRow = 0;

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
                            confirmFailed = true;
                            break;
                        }


                        // Stone counts are tallied again after the stone is spent. This lets the
                        // next attempt see the new counts.
                        resetUpgrade();
                        player.bag.tallyByKind(extraCardCounts);

                        inUpgradeMode = false;
                        showTip(bagItems);
                        // If the list is now empty, screen 12 becomes the return target and the
                        // selected item is dropped.
                        if (bagItems.size() == 0) {
                            returnState = 12;
                            currentStage = null;
                        }
                        return;

                    }
                } else {
                    if (menuCursor == 0) {
                        player.bag.tallyByKind(extraCardCounts);
                        // Upgrading needs at least one stone of either kind.
                        if (extraCardCounts[0] == 0 && extraCardCounts[1] == 0) {
                            showDialog("没有强化石宝石", 0, (byte) 1);
                            return;
                        }
                        currentStage = (Buff)bagItems.elementAt(comboCount);
                        inUpgradeMode = true;
                        lastScore = 0;
                        // Preselect the first stone kind, or the second one when no first-kind
                        // stones are in stock.
                        if (extraCardCounts[0] == 0) {
                            lastScore = 1;
                        }
                        buildInfoTip();
                        return;

                    }
                }
            } else {
                if (KeyState.isPressed(10, true)) {
                    menuOpen = false;
                }
            }
        }
    }

    /** Handles input on the shop screen. */
    private void handleShopInput() {
        if (!menuOpen) {
            if (KeyState.up()) {
                if (!sellMode) {
                    // The shop grid is gridCols wide with gridSize cells. Up and down wrap by
                    // whole rows: with 5 columns and 20 cells, 2 up gives 17.
                    craftCursor -= gridCols;
                    if (craftCursor < 0) {
                        craftCursor += gridSize;
                    }
                    buildEquipTip();
                    return;
                }
                if (!atListEdge) {
                    comboCount -= 4;
                    if (comboCount < 0) {
                        atListEdge = true;
                        infoPanel = null;
                    }
                } else {
                    if (shouldExit(false)) {
                        closeMenu();
                        return;
                    }
                    atListEdge = false;
                    comboCount = 0;
                }
                if (!atListEdge) {
                    showTip(player.bag.items);
                }
            } else if (KeyState.down()) {
                if (!sellMode) {
                    craftCursor += gridCols;
                    if (craftCursor > gridSize - 1) {
                        craftCursor -= gridSize;
                    }
                    buildEquipTip();
                    return;
                }
                if (!atListEdge) {
                    comboCount += 4;
                    if (comboCount > 19 || reachedEdge(false)) {
                        atListEdge = true;
                        infoPanel = null;
                    }
                } else {
                    if (shouldExit(false)) {
                        closeMenu();
                        return;
                    }
                    atListEdge = false;
                    comboCount = 0;
                }
                if (!atListEdge) {
                    showTip(player.bag.items);
                }
            } else if (KeyState.left()) {
                if (!sellMode) {
                    craftCursor--;
                    // Cell 0 wraps to the end of the first row. Any other cell that lands on the
                    // last column has come from column 0, so adding gridCols keeps it in the same
                    // row.
                    if (craftCursor < 0) {
                        craftCursor = gridCols - 1;
                    } else if (craftCursor % gridCols == gridCols - 1) {
                        craftCursor += gridCols;
                    }
                    buildEquipTip();
                    return;
                }
                if (!atListEdge) {
                    comboCount--;
                    if (comboCount < 0 || comboCount % 4 == 4 - 1) {
                        comboCount += 4;
                        while (reachedEdge(false)) {
                            comboCount--;
                        }
                    }
                    showTip(player.bag.items);
                } else {
                    listRow--;
                    if (listRow < 0) {
                        listRow=5;
                    }

                }
            } else if (KeyState.right()) {
                if (!sellMode) {
                    craftCursor++;
                    // Landing on column 0 means the cursor ran past the last column, so it goes
                    // back to that row's first cell.
                    if (craftCursor % gridCols == 0) {
                        craftCursor -= gridCols;
                    }
                    if (craftCursor < 0) {
                        craftCursor = 0;
                    }
                    buildEquipTip();
                    return;
                }
                if (!atListEdge) {
                    comboCount++;
                    if (comboCount % 4 == 0) {
                        comboCount -= 4;
                    } else if (reachedEdge(false)) {
                        comboCount -= comboCount % 4;
                    }

                    showTip(player.bag.items);
                } else {
                    listRow++;
                    if (listRow > 5) {
                        listRow = 0;
                    }
                }
            } else if (KeyState.fire()) {
                if (sellMode) {
                    openListMenu(player.bag.items, (byte) 3);
                    return;
                }
                menuOpen = true;
                menuCursor = 0;
                if (craftTab == 0) {
                    currentMonster = null;
                    // Grid cells map to equipments by column. Column 0 uses equipOffset + row, the
                    // last column uses row + 76, and middle column c uses bagOffset + (c-1)*16 +
                    // 12 + row. With 6 columns, cursor 8 is row 1, column 2, which gives bagOffset
                    // + 29.
                    if (craftCursor %
                                gridCols == 0) {
                        currentMonster = equipments[equipOffset +
                                (craftCursor /
                                 gridCols)];
                    } else {
                        if (craftCursor % gridCols == gridCols - 1) {
                            currentMonster = equipments[
                                    (craftCursor / gridCols) + 64 + 12];
                        } else {
                            currentMonster = equipments[bagOffset +
                                    ( (craftCursor - 1) % gridCols) * 16 +
                                    12 + craftCursor / gridCols];
                        }
                    }
                    autoTimer = currentMonster.count;
                    quantity = 1;
                    // The most the player can buy is money divided by unit price. For equipment it
                    // is capped at 1. A result of 0 blocks the purchase below.
                    dialogIndex = player.bag.amount / autoTimer;
                    if (dialogIndex > 1) {
                        dialogIndex = 1;
                    }
                } else if (craftTab == itemTabMode) {
                    currentBoss = null;
                    currentBoss = weaponDefs[craftCursor];
                    autoTimer = currentBoss.count;
                    quantity = 1;

                    dialogIndex = player.bag.amount / autoTimer;
                }

                if (dialogIndex == 0) {
                    showDialog("金钱不足，不能购买", 0, (byte) 1);
                    confirmFailed = true;
                    menuOpen = false;
                    return;
                }

                menuLabels[0] = "购买";
                menuLabels[1] = "取消";
                buttonCount2 = 2;
                menuButtonWidth = font.stringWidth(menuLabels[0]) + 6;
            } else {
                if (KeyState.isPressed(10,true)) {
                    // Leaving the shop clears sell mode, so the next visit starts on the buy grid.
                    sellMode = false;
                    menuOpen = false;
                    infoPanel = null;
                    screenState = 12;
                    return;
                }
            }
        } else {
            if (KeyState.up()) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = buttonCount2 - 1;
                }
            } else if (KeyState.down()) {
                menuCursor++;
                if (menuCursor > buttonCount2 - 1) {
                    menuCursor = 0;
                }
            } else if (KeyState.left()) {
                if (!sellMode) {
                    quantity--;
                    // Quantity cycles 0 to dialogIndex. The purchase below needs a quantity above
                    // 0.
                    if (quantity < 0) {
                        quantity = dialogIndex;
                    }
                }
            } else if (KeyState.right()) {
                if (!sellMode) {
                    quantity++;
                    if (quantity > dialogIndex) {
                        quantity = 0;
                    }
                }
            } else if (KeyState.fire()) {
                menuOpen = false;
                if (awaitingConfirm) {
                    awaitingConfirm = false;
                    // In the confirm menu the four entries open the shops for tabs itemTabMode, 0
                    // and attackState, or return to returnState.
                    switch (menuCursor) {
                    case 0:
                        openShop(itemTabMode);
                        return;

                    case 1:
                        openShop(0);
                        return;
                    case 2:
                        openShop(attackState);
                        return;

                    case 3:
                        screenState = returnState;
                        menuCursor = 0;

                        break;
                    default:
                        break;
                    }
                    return;
                }
                if (sellMode) {
                    // The bag index is page * 20 + cell. For example, page 1, cell 6 is item 26.
                    int ind = listRow * 20 + comboCount;
                    Object obj = player.bag.items.elementAt(ind);
                    if (menuCursor == 0) {
                        // Money is credited from autoTimer before the entry is removed. autoTimer
                        // is then zeroed so a stale price is not reused.
                        player.bag.addAmount(autoTimer);
                        autoTimer = 0;
                        player.bag.removeAt(ind);

                        if (obj instanceof ItemStack) {
                            giveEquipment( ( (ItemStack) obj).type, dialogSpeed,false);
                        }
                        // After removal the cursor steps back until it points at an existing item.
                        // If the page emptied, it moves to the previous page. If no page is left,
                        // the menu closes.
                        while(listRow * 20 + comboCount>player.bag.items.size()-1){
                            comboCount--;
                        }
                        if(comboCount<0){
                            comboCount=0;
                            listRow--;
                            if(listRow<0){
                                infoPanel = null;
                                listRow=0;
                                closeMenu();
                            }
                        }
                        showTip(player.bag.items);
                    }
                    return;
                }
                if (menuCursor == 0 && quantity > 0) {
                    if (craftTab == 0) {
                        // Money is deducted only when the bag accepted the item. For stacks, the
                        // slot count is adjusted by the same quantity.
                        if (player.bag.addBuff(new Buff(currentMonster))) {
                            player.bag.addAmount( -autoTimer * quantity);
                        }
                    } else {
                        if (craftTab == itemTabMode) {
                            if (player.bag.addStack(currentBoss, quantity)) {

                                player.bag.addAmount( -autoTimer * quantity);
                                adjustSlotCount(currentBoss, quantity, true);
                            }
                        }
                    }
                    buildEquipTip();
                }
            } else {
                if (KeyState.isPressed(10,true)) {
                    if (awaitingConfirm) {
                        awaitingConfirm = false;
                        screenState = returnState;
                        menuCursor = 0;
                    }

                    menuOpen = false;

                }
            }
        }

    }

    private void layoutStatHelp() {
        // The help panel is 160 by 60 pixels, placed 9 right of and 130 below the origin.
        cursorX = originX + 9;
        cursorY = originY + 130;
        detailWidth = 160;
        cooldown = 60;

        StringBuffer sb = new StringBuffer();
        // Only attributes 0 to 3 have text. Any other index gives an empty tip.
        switch (actionIndex) {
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
        infoPanel = new ScrollingText(sb.toString(),
                                                 detailWidth,
                                                 cooldown,
                                                 font.getHeight() / 10,
                                                 font.getHeight(),
                                                 font);
    }


}
