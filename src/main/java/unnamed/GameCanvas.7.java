package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {
    public static GameCanvas instance;
    private Thread thread;
    private final Font font = KeyState.font;
    private final int fontHeight = this.font.getHeight();
    private final int chineseCharWidth = this.font.charWidth('\u4f60');
    public static byte screenState;
    public static byte returnState;
    private byte mode;
    private String shopUrl = "http://wap.portal.example/mbox/game.jsp";
    private ScrollingText dialog;
    private int saveSlot;
    private String[] saveSlotNames2 = {"zsdhhAuto", "zsdhh0", "zsdhh1"};
    private boolean paused;
    private TileMap map;
    private int cameraX;
    private int cameraY2;
    private int[] minimapData;
    private int pageIndex;
    private int rowLimit;
    private int colLimit;
    private int killCount;
    private int bossX;
    /**
     * Open tab, 0..6.
     */
    private byte dirUp;
    /**
     * System submenu cursor on tab 6, 0..3.
     */
    private byte dirDown;
    /**
     * Attribute cursor on tab 0, 0..3.
     */
    private byte actionIndex;
    private byte dirRight;
    /**
     * List cursor: 0..19 within a page on tab 2, or a bag index in listMode 1 of tab 1.
     */
    private int comboCount;
    private boolean atListEdge;
    /**
     * Page index on tab 2, 0..5.
     */
    private int gridRow;
    private int shieldValue;
    private byte gridCursor;
    /**
     * Shortcut slot page, 0 or 1.
     */
    private int ammo;
    private byte elementType;
    private int gold;
    private int menuCursor;
    private int cursorX;
    private int cursorY;
    private int detailWidth;
    private int cooldown;
    private boolean confirmShown;
    private boolean menuOpen;
    private boolean bottomBarVisible;
    private byte listMode;
    private String pendingName;
    private ScrollingText infoPanel;
    private ItemData[] slots;
    private int taskCount;
    private final int originX;
    private final int originY;
    private final int boardY;
    private final int boardSize;
    private int menuButtonWidth;
    private byte buttonCount2;
    private Vector bagItems;
    private byte bottomCursor;
    public Player2 player;
    private int gridSize;
    private int gridRows;
    private int rowHeight = 11;
    private int cardTimeout = 60;
    private int buttonIndex;
    private int buttonCount;
    private boolean confirmVisible;
    private int lastIndex;
    private int amountValue;
    private int scrollY;
    private int fadeAlpha;
    private int choiceIndex;
    private int amountIndex;
    private int detailMode;
    private boolean dataLoaded;
    private int choiceCount;
    private Vector candidates;
    private int lastScore;
    private int hiScore;

    // Key handling for the tabbed in-game menu.
    private void handleKey() {
        // With the menu closed, up and down cycle the tab (dirUp 0..6, wrapping), and select opens
        // it after resetting that tab's cursors. Each call handles at most one branch of this
        // chain, and earlier tests take precedence.
        if (!this.menuOpen) {
            if (KeyState.upPressed()) {
                this.dirUp--;
                if (this.dirUp < 0) {
                    this.dirUp = 6;
                    return;
                }
                return;
            } else if (KeyState.downPressed()) {
                this.dirUp++;
                if (this.dirUp > 6) {
                    this.dirUp = 0;
                    return;
                }
                return;
            } else if (KeyState.selectPressed()) {
                this.menuOpen = true;
                // Each tab resets its own cursors on opening, so a reopened menu starts from its
                // first position.
                switch (this.dirUp) {
                    case 0:
                        this.actionIndex = 0;
                        layoutStatHelp();
                        return;
                    case 1:
                        this.dirRight = 0;
                        this.listMode = 0;
                        buildItemTip();
                        return;
                    case 2:
                        // With no entries the tab is not opened; menuOpen is set back to false
                        // before the dialog is shown.
                        if (this.player.animations.count() <= 0) {
                            this.menuOpen = false;
                            showDialog("暂无物品！", 0, (byte) 1);
                            return;
                        }
                        this.comboCount = 0;
                        this.gridRow = 0;
                        this.atListEdge = false;
                        showTip(this.player.animations.entries);
                        this.bottomBarVisible = false;
                        this.bottomCursor = 0;
                        return;
                    case 3:
                        this.shieldValue = 0;
                        this.elementType = 0;
                        this.bottomCursor = 0;
                        this.infoPanel = null;
                        return;
                    case 4:
                        this.fadeAlpha = 0;
                        this.amountIndex = 0;
                        this.scrollY = 0;
                        this.detailMode = 0;
                        this.dataLoaded = false;
                        this.choiceCount = ComboHits.computeCount(this.player.comboId);
                        this.choiceIndex = 0;
                        return;
                    case 5:
                        this.taskCount = countTasks();
                        this.gold = 0;
                        this.hiScore = 0;
                        // The task tab opens only when countTasks found at least one, and only
                        // then is slots[0] read; otherwise the menu is closed again.
                        if (this.taskCount > 0) {
                            showRewardTip(this.slots[this.gold].enabled, this.slots[this.gold].count);
                            return;
                        }
                        this.menuOpen = false;
                        showDialog("暂无任务！", 0, (byte) 1);
                        return;
                    case 6:
                        this.dirDown = 0;
                        return;
                    default:
                        return;
                }
            } else if (KeyState.isPressed(10, true)) {
                resetState();
                return;
            } else {
                return;
            }
        } else if (KeyState.upHeld()) {
            if (!this.confirmShown) {
                switch (this.dirUp) {
                    case 0:
                        this.actionIndex = (byte) (this.actionIndex - 1);
                        this.actionIndex = this.actionIndex < 0 ? 3 : this.actionIndex;
                        layoutStatHelp();
                        break;
                    case 1:
                        switch (this.listMode) {
                            case 0:
                                // In listMode 0, dirRight covers 0..5 as two groups of three. This
                                // key jumps between the groups and keeps the position within the
                                // group: 1 becomes 4 and 4 becomes 1.
                                this.dirRight = (byte) (this.dirRight - 3);
                                if (this.dirRight < 0) {
                                    this.dirRight = (byte) (this.dirRight + 6);
                                }
                                buildItemTip();
                                return;
                            default:
                                return;
                        }
                    case 2:
                        if (!this.confirmVisible && !this.bottomBarVisible) {
                            if (!this.atListEdge) {
                                // Moves up one row of four. Leaving the top row sets atListEdge:
                                // the cursor is off the grid, and the next two keys cycle the page
                                // gridRow instead.
                                this.comboCount -= 4;
                                if (this.comboCount < 0) {
                                    this.atListEdge = true;
                                    this.infoPanel = null;
                                }
                            } else if (canAdvanceRow(false)) {
                                closeListPanel();
                                return;
                            } else {
                                this.atListEdge = false;
                                this.comboCount = 0;
                            }
                            if (this.atListEdge) {
                                return;
                            }
                            showTip(this.player.animations.entries);
                            return;
                        }
                        return;
                    case 3:
                        // Any navigation on this tab drops the info panel. Only grid positions
                        // rebuild it, through buildGemTip.
                        this.infoPanel = null;
                        if (!this.bottomBarVisible) {
                            // elementType 0 means the cursor is on shieldValue (0..2); 1 means it
                            // is in the six-cell grid, split into groups 0..2 and 3..5. This key
                            // enters the grid at cell 3 and moves back one group. Leaving from the
                            // first group returns to elementType 0.
                            switch (this.elementType) {
                                case 0:
                                    this.elementType = 1;
                                    this.gridCursor = 3;
                                    break;
                                case 1:
                                    this.gridCursor -= 3;
                                    if (this.gridCursor < 0) {
                                        this.gridCursor = 0;
                                        this.elementType = 0;
                                        break;
                                    }
                                    break;
                            }
                            if (this.elementType == 1) {
                                buildGemTip();
                                return;
                            }
                            return;
                        }
                        return;
                    case 6:
                        this.dirDown = (byte) (this.dirDown - 1);
                        this.dirDown = this.dirDown < 0 ? 3 : this.dirDown;
                        break;
                    default:
                        return;
                }
            } else {
                this.menuCursor--;
                if (this.menuCursor < 0) {
                    this.menuCursor = this.buttonCount2 - 1;
                    return;
                }
                return;
            }
        } else if (KeyState.selectPressed()) {
            if (!this.confirmShown) {
                switch (this.dirUp) {
                    case 0:
                        this.actionIndex = (byte) (this.actionIndex + 1);
                        this.actionIndex = this.actionIndex > 3 ? 0 : this.actionIndex;
                        layoutStatHelp();
                        return;
                    case 1:
                        switch (this.listMode) {
                            case 0:
                                // Forward jump between the two groups, also wrapping modulo 6: 4
                                // becomes 1.
                                this.dirRight = (byte) (this.dirRight + 3);
                                if (this.dirRight > 5) {
                                    this.dirRight = (byte) (this.dirRight - 6);
                                }
                                buildItemTip();
                                return;
                            default:
                                return;
                        }
                    case 2:
                        if (!this.confirmVisible && !this.bottomBarVisible) {
                            if (!this.atListEdge) {
                                this.comboCount += 4;
                                // Moving past index 19 or onto a blocked cell also leaves the grid
                                // for the edge state.
                                if (this.comboCount > 19 || isBlockedAt(false)) {
                                    this.atListEdge = true;
                                    this.infoPanel = null;
                                }
                            } else if (canAdvanceRow(false)) {
                                closeListPanel();
                                return;
                            } else {
                                this.atListEdge = false;
                                this.comboCount = 0;
                            }
                            if (this.atListEdge) {
                                return;
                            }
                            showTip(this.player.animations.entries);
                            return;
                        }
                        return;
                    case 3:
                        this.infoPanel = null;
                        if (!this.bottomBarVisible) {
                            // Enters the grid at cell 0; moving on from the second group leaves
                            // the grid and returns to elementType 0.
                            switch (this.elementType) {
                                case 0:
                                    this.elementType = 1;
                                    this.gridCursor = 0;
                                    break;
                                case 1:
                                    this.gridCursor += 3;
                                    if (this.gridCursor > 5) {
                                        this.gridCursor = 0;
                                        this.elementType = 0;
                                        break;
                                    }
                                    break;
                            }
                            if (this.elementType == 1) {
                                buildGemTip();
                                return;
                            }
                            return;
                        }
                        return;
                    case 6:
                        this.dirDown = (byte) (this.dirDown + 1);
                        this.dirDown = this.dirDown > 3 ? 0 : this.dirDown;
                        break;
                    default:
                        return;
                }
            } else {
                this.menuCursor++;
                if (this.menuCursor > this.buttonCount2 - 1) {
                    this.menuCursor = 0;
                    return;
                }
                return;
            }
        } else if (KeyState.upPressed()) {
            if (this.confirmShown) {
                return;
            }
            switch (this.dirUp) {
                case 1:
                    switch (this.listMode) {
                        case 0:
                            this.dirRight--;
                            // Steps within the current group of three and wraps inside it: 0 goes
                            // to 2 and 3 goes to 5.
                            if (this.dirRight < 0 || this.dirRight == 2) {
                                this.dirRight += 3;
                            }
                            buildItemTip();
                            return;
                        case 1:
                            if (this.comboCount > 0) {
                                this.comboCount--;
                            }
                            if (this.comboCount == this.buttonIndex) {
                                this.comboCount = 0;
                            }
                            // keep the cursor inside a six-row window of the list
                            if (this.buttonIndex <= 6) {
                                this.buttonCount = 0;
                            } else if (this.comboCount < 3) {
                                this.buttonCount = 0;
                            } else if (this.comboCount >= this.buttonIndex - 3 - 1) {
                                this.buttonCount = this.buttonIndex - 6;
                            } else {
                                this.buttonCount = this.comboCount - 2;
                            }
                            showTip(this.bagItems);
                            return;
                        default:
                            return;
                    }
                case 2:
                    // While the amount confirm is shown, amountValue cycles 0..lastIndex.
                    if (this.confirmVisible) {
                        this.amountValue--;
                        if (this.amountValue < 0) {
                            this.amountValue = this.lastIndex;
                            return;
                        }
                        return;
                    } else if (!this.bottomBarVisible) {
                        if (!this.atListEdge) {
                            this.comboCount--;
                            // Java's % keeps the sign, so -1 % 4 is -1; the < 0 test catches
                            // stepping back from entry 0. Either case means the cursor left column
                            // 0 of its row, so it jumps to column 3 of the same row and then backs
                            // off past blocked cells. For example, 8 steps to 7, becomes 11, and
                            // drops to 10 or lower if 11 is blocked.
                            if (this.comboCount < 0 || this.comboCount % 4 == 3) {
                                this.comboCount += 4;
                                while (isBlockedAt(false)) {
                                    this.comboCount--;
                                }
                            }
                            showTip(this.player.animations.entries);
                            return;
                        }
                        // At the edge these keys cycle gridRow through 0..5, so at most six pages
                        // of 20 entries are reachable.
                        this.gridRow--;
                        if (this.gridRow < 0) {
                            this.gridRow = 5;
                            return;
                        }
                        return;
                    } else {
                        this.bottomCursor = (byte) (this.bottomCursor - 1);
                        if (this.bottomCursor < 0) {
                            this.bottomCursor = 3;
                            return;
                        }
                        return;
                    }
                case 3:
                    this.infoPanel = null;
                    if (this.bottomBarVisible) {
                        this.bottomCursor = (byte) (this.bottomCursor - 1);
                        if (this.bottomCursor < 0) {
                            this.bottomCursor = 3;
                            return;
                        }
                        return;
                    }
                    switch (this.elementType) {
                        case 0:
                            this.shieldValue--;
                            if (this.shieldValue < 0) {
                                this.shieldValue = 2;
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
                    if (this.elementType == 1) {
                        buildGemTip();
                        return;
                    }
                    return;
                case 4:
                    // detailMode is a three-level editor. Level 0 picks the bar (fadeAlpha 0 or 1,
                    // indexing skillBars), level 1 picks a slot (scrollY 0..choiceCount - 1), and
                    // level 2 picks a value (amountIndex 0..5).
                    switch (this.detailMode) {
                        case 0:
                            this.fadeAlpha--;
                            if (this.fadeAlpha < 0) {
                                this.fadeAlpha = 1;
                                return;
                            }
                            return;
                        case 1:
                            this.scrollY--;
                            if (this.scrollY < 0) {
                                this.scrollY = this.choiceCount - 1;
                                return;
                            }
                            return;
                        case 2:
                            this.amountIndex--;
                            if (this.amountIndex < 0) {
                                this.amountIndex = 5;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 5:
                    // Moving to another task resets hiScore and refreshes the reward tip; gold
                    // wraps over 0..taskCount - 1.
                    this.hiScore = 0;
                    this.gold--;
                    if (this.gold < 0) {
                        this.gold = this.taskCount - 1;
                    }
                    showRewardTip(this.slots[this.gold].enabled, this.slots[this.gold].count);
                    return;
                default:
                    return;
            }
        } else if (KeyState.downPressed()) {
            if (this.confirmShown) {
                return;
            }
            switch (this.dirUp) {
                case 1:
                    switch (this.listMode) {
                        case 0:
                            this.dirRight++;
                            // Forward step within the group: 2 goes to 0 and 5 goes to 3.
                            if (this.dirRight > 5 || this.dirRight == 3) {
                                this.dirRight = (byte) (this.dirRight - 3);
                            }
                            buildItemTip();
                            return;
                        case 1:
                            if (this.comboCount < this.buttonIndex - 1) {
                                this.comboCount++;
                            }
                            // keep the cursor inside a six-row window of the list
                            if (this.buttonIndex <= 6) {
                                this.buttonCount = 0;
                            } else if (this.comboCount < 3) {
                                this.buttonCount = 0;
                            } else if (this.comboCount >= this.buttonIndex - 3 - 1) {
                                this.buttonCount = this.buttonIndex - 6;
                            } else {
                                this.buttonCount = this.comboCount - 2;
                            }
                            showTip(this.bagItems);
                            return;
                        default:
                            return;
                    }
                case 2:
                    if (this.confirmVisible) {
                        this.amountValue++;
                        if (this.amountValue > this.lastIndex) {
                            this.amountValue = 0;
                            return;
                        }
                        return;
                    } else if (!this.bottomBarVisible) {
                        if (!this.atListEdge) {
                            this.comboCount++;
                            // Stepping forward from column 3 lands on a multiple of 4, so the
                            // cursor wraps to column 0 of the same row (7 goes to 8, back to 4).
                            // Landing on a blocked cell also sends it to column 0 of that row.
                            if (this.comboCount % 4 == 0) {
                                this.comboCount -= 4;
                            } else if (isBlockedAt(false)) {
                                this.comboCount -= this.comboCount % 4;
                            }
                            showTip(this.player.animations.entries);
                            return;
                        }
                        this.gridRow++;
                        if (this.gridRow > 5) {
                            this.gridRow = 0;
                            return;
                        }
                        return;
                    } else {
                        this.bottomCursor = (byte) (this.bottomCursor + 1);
                        if (this.bottomCursor > 3) {
                            this.bottomCursor = 0;
                            return;
                        }
                        return;
                    }
                case 3:
                    this.infoPanel = null;
                    if (this.bottomBarVisible) {
                        this.bottomCursor = (byte) (this.bottomCursor + 1);
                        if (this.bottomCursor > 3) {
                            this.bottomCursor = 0;
                            return;
                        }
                        return;
                    }
                    switch (this.elementType) {
                        case 0:
                            this.shieldValue++;
                            if (this.shieldValue > 2) {
                                this.shieldValue = 0;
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
                    if (this.elementType == 1) {
                        buildGemTip();
                        return;
                    }
                    return;
                case 4:
                    switch (this.detailMode) {
                        case 0:
                            this.fadeAlpha++;
                            if (this.fadeAlpha > 1) {
                                this.fadeAlpha = 0;
                                return;
                            }
                            return;
                        case 1:
                            this.scrollY++;
                            if (this.scrollY > this.choiceCount - 1) {
                                this.scrollY = 0;
                                return;
                            }
                            return;
                        case 2:
                            this.amountIndex++;
                            if (this.amountIndex > 5) {
                                this.amountIndex = 0;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 5:
                    this.hiScore = 0;
                    this.gold++;
                    if (this.gold > this.taskCount - 1) {
                        this.gold = 0;
                    }
                    showRewardTip(this.slots[this.gold].enabled, this.slots[this.gold].count);
                    return;
                default:
                    return;
            }
        } else if (KeyState.okPressed()) {
            switch (this.dirUp) {
                case 0:
                    // Spends one stat point on the attribute under actionIndex (0..3) and
                    // recomputes stats. With no points left, the key does nothing.
                    if (this.player.statPoints > 0) {
                        this.player.statPoints--;
                        switch (this.actionIndex) {
                            case 0:
                                this.player.strength++;
                                break;
                            case 1:
                                this.player.agility++;
                                break;
                            case 2:
                                this.player.vitality++;
                                break;
                            case 3:
                                this.player.intellect++;
                                break;
                        }
                        this.player.refreshStats(false);
                        return;
                    }
                    return;
                case 1:
                    switch (this.listMode) {
                        case 0:
                            if (this.confirmShown) {
                                // menuCursor 0 collects skill items and 1 unequips the current
                                // kind. Either way the confirm closes.
                                switch (this.menuCursor) {
                                    case 0:
                                        collectSkillItems();
                                        break;
                                    case 1:
                                        this.player.equip(currentKind(), null);
                                        buildItemTip();
                                        break;
                                }
                                this.confirmShown = false;
                                return;
                            }
                            openListMenu(null, (byte) 2);
                            return;
                        case 1:
                            // The chosen bag entry is equipped into the slot given by its template
                            // level. The list then returns to mode 0 with its cursors reset.
                            Buff buff = (Buff) this.bagItems.elementAt(this.comboCount);
                            this.player.equip(buff.template.level, buff);
                            buildItemTip();
                            this.listMode = 0;
                            this.buttonCount = 0;
                            this.comboCount = 0;
                            return;
                        default:
                            return;
                    }
                case 2:
                    if (!this.atListEdge) {
                        if (this.confirmVisible) {
                            this.confirmVisible = false;
                            // Entries are paged twenty at a time, so the flat index is gridRow *
                            // 20 + comboCount; entry 3 on page 1 is 23. The second argument passed
                            // is three times the chosen amount.
                            this.player.animations.select((Gem) this.player.animations.entries.elementAt((this.gridRow * 20) + this.comboCount), this.amountValue * 3, this.amountValue);
                            // The selection can shrink the list, so pull the cursor back until it
                            // points at an existing entry. With 20 entries left and the cursor on
                            // page 1, it reaches -1, which the next test turns into the first
                            // entry of page 0.
                            while ((this.gridRow * 20) + this.comboCount > this.player.animations.entries.size() - 1) {
                                this.comboCount--;
                            }
                            // A negative cursor means the current page is empty, so move to the
                            // previous page. When there is none, close the panel and the menu,
                            // with the page reset to 0.
                            if (this.comboCount < 0) {
                                this.comboCount = 0;
                                this.gridRow--;
                                if (this.gridRow < 0) {
                                    this.infoPanel = null;
                                    this.menuOpen = false;
                                    this.gridRow = 0;
                                    closeListPanel();
                                }
                            }
                            showTip(this.player.animations.entries);
                            return;
                        } else if (this.confirmShown) {
                            useListItem(this.player.animations.entries);
                            return;
                        } else if (this.bottomBarVisible) {
                            this.bottomBarVisible = false;
                            ItemStack stack = (ItemStack) this.player.animations.entries.elementAt((this.gridRow * 20) + this.comboCount);
                            // shortcut slot: cursor within the current page of four
                            int slotIndex = this.bottomCursor + (this.ammo << 2);
                            // The old slot contents are cleared before the new id is written. An
                            // item sets equipFlags to false, while a skill assigned on tab 3 sets
                            // it to true.
                            clearSlot(slotIndex);
                            this.player.equipIds[slotIndex] = stack.template.kind;
                            addItemCount(stack);
                            this.player.equipFlags[slotIndex] = false;
                            this.player.setSlotValue(slotIndex, stack.template.subKind);
                            this.player.refreshSlot(slotIndex);
                            return;
                        } else {
                            openListMenu(this.player.animations.entries, (byte) 3);
                            return;
                        }
                    }
                    return;
                case 3:
                    switch (this.elementType) {
                        case 0:
                            return;
                        case 1:
                            if (this.bottomBarVisible) {
                                // focusItems is read as rows of six, one row per shieldValue
                                // (0..2); row 2, cell 4 is entry 16.
                                int skillId = Player2.focusItems[(this.shieldValue * 6) + this.gridCursor].id;
                                int slotIndex2 = this.bottomCursor + (this.ammo << 2);
                                clearSlot(slotIndex2);
                                this.player.equipIds[slotIndex2] = skillId;
                                this.player.equipFlags[slotIndex2] = true;
                                this.player.setSlotId(slotIndex2, this.player.equipIds[slotIndex2]);
                                this.player.refreshSlot(slotIndex2);
                                this.bottomBarVisible = false;
                                buildGemTip();
                                return;
                            } else if (this.confirmShown) {
                                handleSkillMenu();
                                return;
                            } else {
                                selectSkillCell();
                                return;
                            }
                        default:
                            return;
                    }
                case 4:
                    switch (this.detailMode) {
                        case 0:
                            if (this.confirmShown) {
                                handleMenuAction();
                                return;
                            } else {
                                openUpgradeMenu();
                                return;
                            }
                        case 1:
                            this.detailMode = 2;
                            this.amountIndex = 0;
                            return;
                        case 2:
                            // Action slots must be filled from the front: slot n can be written
                            // only when slot n - 1 is non-zero, otherwise a dialog is shown and
                            // nothing changes. Slot 0 is always writable.
                            if (this.scrollY <= 0 || this.player.skillBars[this.fadeAlpha].actionSlots[this.scrollY - 1] != 0) {
                                // Stored values are offset by 5, so choices 0..5 become 5..10. The
                                // bar is committed against the active bar right away, and editing
                                // goes back to slot choice.
                                this.player.skillBars[this.fadeAlpha].actionSlots[this.scrollY] = 5 + this.amountIndex;
                                this.detailMode = 1;
                                this.player.skillBars[this.fadeAlpha].commit(this.player.activeBar);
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
                    switch (this.dirDown) {
                        case 0:
                            readRecordNames("ZS_recordTitle");
                            this.menuOpen = false;
                            // returnState keeps the screen to come back to, so it must be saved
                            // before screenState changes.
                            returnState = screenState;
                            screenState = 8;
                            this.saveSlot = 1;
                            return;
                        case 1:
                            this.dialog = new ScrollingText(" \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 取消：右软键\n攻击：数字键5\n\n技能及物品快捷键：1、3、7、9\n开启小地图：0\n切换攻击组合：*键\n切换技能页：#键", this.boardY - 20, this.boardSize - 40, this.font.getHeight() / 10, this.font.getHeight(), this.font);
                            returnState = screenState;
                            screenState = 1;
                            return;
                        case 2:
                            returnState = screenState;
                            screenState = 3;
                            return;
                        case 3:
                            this.menuOpen = false;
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
        } else if (KeyState.isPressed(10, true)) {
            // The back key unwinds the innermost open layer first (confirm, bottom bar or detail
            // level). It closes the menu only when nothing else is open.
            switch (this.dirUp) {
                case 0:
                    this.infoPanel = null;
                    this.actionIndex = 0;
                    this.menuOpen = false;
                    return;
                case 1:
                    switch (this.listMode) {
                        case 1:
                            this.comboCount = 0;
                            this.buttonCount = 0;
                            this.listMode = 0;
                            buildItemTip();
                            return;
                        default:
                            if (this.confirmShown) {
                                this.confirmShown = false;
                                return;
                            }
                            this.infoPanel = null;
                            this.menuOpen = false;
                            return;
                    }
                case 2:
                    if (this.confirmVisible) {
                        this.confirmVisible = false;
                        return;
                    }
                    if (this.confirmShown) {
                        this.confirmShown = false;
                        return;
                    }
                    if (this.bottomBarVisible) {
                        this.bottomBarVisible = false;
                        return;
                    }
                    this.infoPanel = null;
                    this.menuOpen = false;
                    this.comboCount = 0;
                    this.gridRow = 0;
                    return;
                case 3:
                    if (this.confirmShown) {
                        this.confirmShown = false;
                        return;
                    }
                    if (this.bottomBarVisible) {
                        this.bottomBarVisible = false;
                        buildGemTip();
                        return;
                    }
                    this.menuOpen = false;
                    this.infoPanel = null;
                    this.gridCursor = 0;
                    this.elementType = 0;
                    this.shieldValue = 0;
                    return;
                case 4:
                    this.infoPanel = null;
                    this.dataLoaded = false;
                    if (this.confirmShown) {
                        this.confirmShown = false;
                        this.menuCursor = 0;
                        return;
                    } else if (this.detailMode == 1) {
                        this.detailMode = 0;
                        this.scrollY = 0;
                        return;
                    } else if (this.detailMode == 2) {
                        this.detailMode = 1;
                        this.amountIndex = 0;
                        return;
                    } else {
                        this.menuOpen = false;
                        this.fadeAlpha = 0;
                        this.detailMode = 0;
                        return;
                    }
                case 5:
                    this.menuOpen = false;
                    this.gold = 0;
                    this.infoPanel = null;
                    this.hiScore = 0;
                    return;
                case 6:
                    this.dirDown = 0;
                    this.menuOpen = false;
                    return;
                default:
                    return;
            }
        } else if (KeyState.isPressed(21, true)) {
            // Flips the shortcut page ammo between 0 and 1, only on tabs 2 and 3, and puts the
            // bottom cursor back on the first slot of the page.
            if (this.dirUp == 3) {
                this.ammo++;
                if (this.ammo > 1) {
                    this.ammo = 0;
                }
                this.bottomCursor = 0;
            }
            if (this.dirUp == 2) {
                this.ammo++;
                if (this.ammo > 1) {
                    this.ammo = 0;
                }
                this.bottomCursor = 0;
            }
        }
    }

    /**
     * Builds the info panel for candidates entry lastScore, which must be an in-range Gem. Entries
     * below 10 are placed 130 below originY and the rest 80 below; the panel size is fixed at 136
     * by 44.
     */
    private void buildDetail() {
        this.detailWidth = 136;
        this.cooldown = 44;
        this.cursorX = this.originX + 22;
        if (this.lastScore < 10) {
            this.cursorY = this.originY + 130;
        } else {
            this.cursorY = this.originY + 80;
        }
        Gem item = (Gem) this.candidates.elementAt(this.lastScore);
        this.pendingName = item.name;
        this.infoPanel = new ScrollingText(this.pendingName + "\n" + item.description, this.detailWidth, this.cooldown, this.font.getHeight() / 10, this.font.getHeight(), this.font);
    }
}
