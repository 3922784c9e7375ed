package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {
    public static GameCanvas instance;

    private final Font font = KeyState.defaultFont;
    private final int fontHeight = font.getHeight();
    public static byte screenState;
    private byte mode;
    private byte phase;
    private String gameUrl = "http://wap.portal.example/mbox/game.jsp";
    private boolean paused;

    public static boolean soundOn;

    private int cameraX2;
    private int pageIndex;
    private int bossX;
    private int bossY;
    private int bossHp;
    private int shieldValue;
    private byte dirRight;
    private int comboCount;
    private int listRow;
    private int skillPage;
    private byte gridCursor;

    private int ammo;
    private int gold;
    private int menuCursor;
    private int craftCursor;
    private int shopTab;

    private byte itemTabMode = 1;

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
    private int menuButtonWidth;
    /**
     * Four slots. buttonCount2 says how many are in use, and labels beyond it keep earlier text.
     */
    private String[] menuLabels = {"", "", "", ""};
    private byte buttonCount2;
    private Vector bagItems;
    private byte bottomCursor;
    private boolean sellMode;
    private int autoTimer;
    static ItemDescriptor[] equipTemplates;
    static ShopItem[] bossTypes;

    public PlayerRole player;

    /**
     * Hex RGB strings used inside <c=...> markup. Index 5 colors the resale label.
     */
    public static final String[] colorCodes = {"ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"};
    private byte gridCols;
    private int offsetX;
    private int offsetY;
    private int stepSize = 11;
    private int frameLimit = 60;
    private int bagOffset;
    private int equipOffset;
    private static boolean confirmFailed;

    private byte wolfKills;
    private byte armorLevel;
    /**
     * Six x, y offsets from originX, originY, indexed by dirRight.
     */
    private final byte[][] buttonPositions = {{6, 57}, {34, 43}, {62, 57}, {6, 94}, {34, 110}, {62, 94}};
    private boolean confirmVisible;
    private int lastIndex;
    private int amountValue;
    private int matchingPower;
    private int scrollY;
    private int fadeAlpha;
    private int choiceIndex;
    private int pendingSlot;
    private int detailMode;

    private boolean dataLoaded;
    private int dialogSpeed;
    private ItemDescriptor currentMonster;
    private ShopItem currentBoss;
    private int animationStep;
    private int lastScore;

    private void buildItemTip() {
        byte slot = currentSlot();
        // The tip is anchored 28 and 16 pixels from the button for dirRight. dirRight must stay
        // within the 6 entries of buttonPositions.
        cursorX = originX + buttonPositions[dirRight][0] + 28;
        cursorY = originY + buttonPositions[dirRight][1] + 16;
        if (player.equipped[slot] != null) {
            detailWidth = 96;
            cooldown = 96;
            byte level = player.equipped[slot].level;
            // The "+level" suffix is added only when level is above 0.
            infoPanel = new ScrollingText(new StringBuffer().append(player.equipped[slot].template.describe()).append(level > 0 ? new StringBuffer().append("+").append(level).toString() : "").append("\n").append(player.equipped[slot].describe()).toString(), detailWidth, cooldown, font.getHeight() / 10, font.getHeight(), font);
        } else {
            detailWidth = 0;
            cooldown = 0;
            infoPanel = null;
        }
    }

    private void buildEquipTip() {
        String text = "";
        if (shopTab == 0) {
            detailWidth = 136;
            cooldown = 34;
            cursorX = originX + 20;
            cursorY = originY + 134;
            this.currentMonster = null;
            if (craftCursor % gridCols == 0) {
                // The first column indexes equipTemplates from equipOffset by row. The last column
                // uses the fixed base 64 + 12 = 76 plus the row.
                this.currentMonster = equipTemplates[equipOffset + craftCursor / gridCols];
            } else if (craftCursor % gridCols == gridCols - 1) {
                this.currentMonster = equipTemplates[craftCursor / gridCols + 64 + 12];
            } else {
                // Middle columns map to blocks of 16 templates: bagOffset + 16 * (column - 1) + 12
                // + row. For example, with gridCols 4 and craftCursor 6 (row 1, column 2) this is
                // bagOffset + 16 + 12 + 1 = bagOffset + 29.
                this.currentMonster = equipTemplates[bagOffset + ((craftCursor - 1) % gridCols << 4) + 12 + craftCursor / gridCols];
            }

            pendingName = this.currentMonster.describe();
            ItemDescriptor item = this.currentMonster;
            StringBuffer buffer = new StringBuffer(item.iconPath);
            if (item.statThree > 0) {
                buffer.append(new StringBuffer().append("攻击+").append(item.statThree).toString());
            }
            if (item.statFour > 0) {
                buffer.append(new StringBuffer().append("防御+").append(item.statFour).toString());
            }
            if (item.statOne > 0) {
                buffer.append(new StringBuffer().append(",生命+").append(item.statOne).toString());
            }
            if (item.statTwo > 0) {
                buffer.append(new StringBuffer().append(",魔法+").append(item.statTwo).toString());
            }
            if (item.statSix > 0) {
                buffer.append(new StringBuffer().append(",力量+").append(item.statSix).toString());
            }
            if (item.statEight > 0) {
                buffer.append(new StringBuffer().append(",敏捷+").append(item.statEight).toString());
            }
            if (item.statSeven > 0) {
                buffer.append(new StringBuffer().append(",智慧+").append(item.statSeven).toString());
            }
            if (item.statFive > 0) {
                buffer.append(new StringBuffer().append(",耐力+").append(item.statFive).toString());
            }
            if (item.statNine > 0) {
                buffer.append(new StringBuffer().append(",暴击+").append(item.statNine).toString());
            }
            if (item.statTen > 0) {
                buffer.append(new StringBuffer().append(",命中+").append(item.statTen).toString());
            }
            if (item.statEleven > 0) {
                buffer.append(new StringBuffer().append(",闪避+").append(item.statEleven).toString());
            }
            buffer.append(".");
            // item.rarity is shown as the required level.
            buffer.append(new StringBuffer().append("\n需要等级:").append(item.rarity).append("\n").append("价格:").append(item.price).toString());
            text = buffer.toString();
        } else if (shopTab == itemTabMode) {
            detailWidth = 136;
            cooldown = 40;
            cursorX = originX + 24;
            cursorY = originY + 126;
            currentBoss = null;
            currentBoss = bossTypes[craftCursor];
            pendingName = currentBoss.describeColored();
            text = new StringBuffer().append(currentBoss.description).append("\n").append("价格:").append(currentBoss.value).toString();
        }
        // If shopTab is neither 0 nor itemTabMode, the panel reuses the previous pendingName with
        // empty text.
        infoPanel = new ScrollingText(new StringBuffer().append(pendingName).append("\n").append(text).toString(), detailWidth, cooldown, font.getHeight() / 10, font.getHeight(), font);
    }

    private void buildInfoTip() {
        detailWidth = 138;
        cooldown = 40;
        cursorX = originX + 20;
        cursorY = originY + 150;
        pendingName = ItemCount.STONE_NAMES[lastScore];
        String text = ItemCount.STONE_DESCS[lastScore];
        infoPanel = new ScrollingText(new StringBuffer().append(pendingName).append("\n").append(text).toString(), detailWidth, cooldown, font.getHeight() / 10, font.getHeight(), font);
    }

    private void showTip(Vector vector) {
        if (vector.size() > 0) {
            detailWidth = 84;
            cooldown = 64;
            cursorX = originX + 40;
            cursorY = originY + 60;
            // Entries are paged 20 at a time. comboCount + listRow * 20 must be below
            // vector.size(), or elementAt throws.
            Object item = vector.elementAt(comboCount + listRow * 20);
            String text = "";
            if (item instanceof ItemStack) {
                pendingName = ((ItemStack) item).template.describeColored();
                text = ((ItemStack) item).template.description;
                if (sellMode) {
                    // The resale line shown in the tip is template.value / 5. Buffs use price / 5,
                    // Gem and ItemCount show a flat 100, and Resource shows no resale line.
                    text = new StringBuffer().append(text).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(((ItemStack) item).template.value / 5).append("。").toString();
                }
            } else if (item instanceof Buff) {
                byte level = ((Buff) item).level;
                pendingName = new StringBuffer().append(((Buff) item).template.describe()).append(level > 0 ? new StringBuffer().append("+").append(level).toString() : "").toString();
                text = ((Buff) item).describe();
                if (sellMode) {
                    text = new StringBuffer().append(text).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(((Buff) item).template.price / 5).append("。").toString();
                }
            } else if (item instanceof Gem) {
                pendingName = ((Gem) item).name;
                text = ((Gem) item).description;
                if (sellMode) {
                    text = new StringBuffer().append(text).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(100).append("。").toString();
                }
            } else if (item instanceof ItemCount) {
                pendingName = ((ItemCount) item).name;
                text = ((ItemCount) item).description;
                if (sellMode) {
                    text = new StringBuffer().append(text).append("\n<c=").append(colorCodes[5]).append(",-1,1>回收价</c>").append(100).append("。").toString();
                }
            } else if (item instanceof Resource) {
                pendingName = ((Resource) item).materialName;
                text = ((Resource) item).description;
            }

            infoPanel = new ScrollingText(new StringBuffer().append(pendingName).append("\n").append(text).toString(), detailWidth, cooldown, font.getHeight() / 10, font.getHeight(), font);
        } else {
            infoPanel = null;
        }
    }

    private void buildGemTip() {
        cursorX = originX + 8;
        // Cursors 3 to 5 put the tip near the top, and 0 to 2 near the bottom. Skills are indexed
        // skillPage * 6 + gridCursor, six per page.
        if (gridCursor > 2) {
            cursorY = originY + 10;
        } else {
            cursorY = originY + 116;
        }

        detailWidth = 160;
        cooldown = 70;
        pendingName = PlayerRole.skills[skillPage * 6 + gridCursor].name;
        infoPanel = new ScrollingText(new StringBuffer().append("<c=00ff00,0,1>").append(pendingName).append("</c>\n").append(PlayerRole.skills[skillPage * 6 + gridCursor].label).toString(), detailWidth, cooldown, font.getHeight() / 10, font.getHeight(), font);
    }

    private void showRewardTip(boolean fromSource, int option) {
        cursorX = originX + 12;
        cursorY = originY + 90;
        detailWidth = 154;
        cooldown = 60;
        String text = null;
        // With no tasks (taskCount 0 or less), no panel is shown.
        if (taskCount > 0) {
            if (!fromSource) {
                switch (option) {
                    case 0:
                        // Most options read the bag count for option + 1. Option 0 reads id 2, and
                        // options 3 and 8 read the wolfKills and armorLevel counters instead.
                        int count = player.bag.countOf(2);
                        text = new StringBuffer().append("得到兽骨").append(count).toString();
                        break;
                    case 2:
                        count = player.bag.countOf(4);
                        text = new StringBuffer().append("已得到魔精").append(count).toString();
                        break;
                    case 3:
                        byte wolfKills = this.wolfKills;
                        text = new StringBuffer().append("已杀死狼").append(wolfKills).toString();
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
                        byte kills = armorLevel;
                        text = new StringBuffer().append("已杀死恶魔").append(kills).toString();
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
                switch (option) {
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

            // gold serves as an index into slots here. If option matches no case, text stays null
            // and only the slot's code and title are shown.
            infoPanel = new ScrollingText(new StringBuffer().append(slots[gold].code).append("\n").append(slots[gold].title).append(text == null ? "" : new StringBuffer().append("\n").append(text).toString()).toString(), detailWidth, cooldown, this.font.getHeight() / 10, this.font.getHeight(), this.font);
        } else {
            infoPanel = null;
        }
    }

    private void openBindMenu() {
        menuOpen = true;
        menuCursor = 0;
        menuLabels[0] = "绑定";
        menuLabels[1] = "预览";
        menuLabels[2] = "撤销";
        menuLabels[3] = "取消";
        buttonCount2 = 4;
        menuButtonWidth = font.stringWidth(menuLabels[0]) + 6;
    }

    private void handleMenuAction() {
        menuOpen = false;
        // The cursor values follow the openBindMenu label order. Index 3 (cancel) only closes the
        // menu.
        if (menuCursor == 0) {
            detailMode = 1;
            scrollY = 0;
        } else if (menuCursor == 1) {
            GameUtil.halfTickCount = 0;
            dataLoaded = true;
            // The preview starts from the selected button fadeAlpha at pendingSlot 0.
            choiceIndex = fadeAlpha;
            pendingSlot = 0;
        } else if (menuCursor == 2) {
            // Undo releases button fadeAlpha and then sets its state to player.selectedIndex.
            player.buttons[fadeAlpha].release();
            player.buttons[fadeAlpha].setState(player.selectedIndex);
        }
    }

    private void openUpgradeMenu() {
        menuOpen = true;
        menuCursor = 0;
        // Bind is offered only when the skill's dead flag is set and its level is above 0.
        // Otherwise the menu has just two entries.
        if (PlayerRole.skills[skillPage * 6 + gridCursor].dead && PlayerRole.skills[skillPage * 6 + gridCursor].level > 0) {
            menuLabels[0] = "升级";
            menuLabels[1] = "绑定";
            menuLabels[2] = "取消";
            buttonCount2 = 3;
        } else {
            menuLabels[0] = "升级";
            menuLabels[1] = "取消";
            buttonCount2 = 2;
        }

        menuButtonWidth = font.stringWidth(menuLabels[0]) + 6;
    }

    private void confirmMenuAction() {
        if (menuOpen) {
            menuOpen = false;
            if (menuCursor == 0) {
                if (player.skillPoints > 0) {
                    UnitStats skill;
                    // The order of checks decides the message: points first, then canAdvance, then
                    // levelUp. A skill point is spent only when levelUp returns true.
                    if ((skill = PlayerRole.skills[skillPage * 6 + gridCursor]).canAdvance()) {
                        if (skill.levelUp()) {
                            player.setDirty(false);
                            player.skillPoints--;
                            // Only the skill at flat index 9 triggers this pass. It runs over the
                            // 8 slots whose arrowImages flag is set and whose equipImage is not
                            // negative.
                            if (skillPage * 6 + gridCursor == 9) {
                                int index = 0;
                                while (index < 8) {
                                    if (player.arrowImages[index] && player.equipImage[index] >= 0) {
                                        player.setSlotImage(index, player.equipImage[index]);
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
            if (buttonCount2 > 2 && menuCursor == 1) {
                infoPanel = null;
                bottomBarVisible = true;
                bottomCursor = 0;
            }
        }
    }

    private void collectSkillItems() {
        if (bagItems == null) {
            bagItems = new Vector(5);
        }

        bagItems.removeAllElements();
        int index = 0;
        Bag bag;
        for (; index < (bag = player.bag).items.size(); ++index) {
            Buff buff;
            // A Buff's template.level serves as the slot it fits. The same value is passed to
            // equip and stored in dirRight.
            if (player.bag.items.elementAt(index) instanceof Buff && (buff = (Buff) player.bag.items.elementAt(index)).template.level == currentSlot()) {
                bagItems.addElement(buff);
            }
        }

        // An empty result closes the menu. Otherwise the list opens on its first entry with its
        // tip shown.
        if (bagItems.size() <= 0) {
            clearMenu();
        } else {
            listMode = 1;
            comboCount = 0;
            showTip(bagItems);
        }
    }

    private void useListItem(Vector vector) {
        // This uses the same paged index as showTip, so the action applies to the entry whose tip
        // is on screen.
        Object item = vector.elementAt(20 * listRow + comboCount);
        menuOpen = false;
        if (item instanceof Buff) {
            Buff buff = (Buff) item;
            if (menuCursor == 0) {
                player.equip(buff.template.level, buff);
                dirRight = buff.template.level;
                listMode = 0;
                buildItemTip();
            } else if (menuCursor == 1) {
                player.bag.removeEntry(buff);
            }
        } else if (item instanceof ItemStack) {
            ItemStack stack = (ItemStack) item;
            if (menuCursor == 0) {
                applyItem(stack);
                player.bag.addStack(stack, 1);
                showTemplateInfo(stack.template, 1, false);
            } else if (menuCursor == 1) {
                player.bag.removeStack(stack);
                // stack.level is passed as the count shown for the discarded stack.
                showTemplateInfo(stack.template, stack.level, false);
            } else if (menuCursor == 2) {
                bottomBarVisible = true;
                bottomCursor = 0;
            }
        } else if (item instanceof Gem) {
            Gem gem = (Gem) item;
            Effect effect = (Effect) gem;
            // Gems of quality 3 get the default menu in openListMenu, so cursor 0 discards them
            // here rather than combining.
            if (gem.getQuality() == 3) {
                if (menuCursor == 0) {
                    player.bag.removeEntry(effect);
                }
            } else if (menuCursor == 0) {
                Bag bag = player.bag;
                Effect entry = (Effect) effect;
                Bag bag2 = bag;
                int total = 0;
                int size = bag2.items.size();
                Gem gemCopy = (Gem) entry;
                byte kind = entry.type;
                // Every bag entry is cast to Effect here, so the bag must hold only Effects. The
                // sum also counts the selected gem itself. It skips type 0 and only adds entries
                // with the same type and value.
                for (int idx = 0; idx < size; idx++) {
                    Effect other = (Effect) bag2.items.elementAt(idx);
                    Effect otherCopy = other;
                    if (kind == other.type) {
                        switch (kind) {
                            case 0:
                                break;
                            default:
                                if (entry.value == other.value) {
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
                lastIndex = matchingPower / 3;
                if (lastIndex > 0) {
                    confirmVisible = true;
                    amountValue = lastIndex;
                } else {
                    confirmVisible = false;
                    lastIndex = 0;
                    showDialog("宝石数量不足", 1000, (byte) 1);
                }
            } else if (menuCursor == 1) {
                player.bag.removeEntry(effect);
            }
        } else if (item instanceof Resource) {
        } else if (menuCursor == 0) {
            player.bag.removeAt(comboCount);
        }

        // Removing an entry can leave the flat index listRow * 20 + comboCount past the end of the
        // vector, so comboCount steps back until it lands on a valid entry. On an empty vector it
        // goes negative, which the check below turns into a move to the previous page.
        do {
            if (listRow * 20 + comboCount <= vector.size() - 1) {
                break;
            }
            comboCount--;


        } while (true);
        // A negative comboCount means the current page of 20 ran out: the cursor goes back to
        // entry 0 of the previous page. If there is no previous page, the tip and the list menu
        // are closed.
        if (comboCount < 0) {
            comboCount = 0;
            listRow--;
            if (listRow < 0) {
                infoPanel = null;
                confirmShown = false;
                listRow = 0;
                clearMenu();
            }
        }

        showTip(vector);
    }

    private void handleBuyAction() {
        if (KeyState.isOkPressed()) {
            Bag bag;
            // Costs 5000 from bag.amount. A shortfall shows a dialog and sets confirmFailed
            // instead.
            if ((bag = player.bag).amount >= 5000) {
                player.bag.addAmount(-5000);
                soundOn = false;
                player.resetState();
                screenState = 12;
            } else {
                showDialog("金钱不足", 0, (byte) 1);
                confirmFailed = true;
            }
        } else if (KeyState.isKeyPressed(10, true)) {
            player.resetGame();
            KeyState.clearKeys();
            releaseAssets();
            loadMenuAssets();
            mode = 1;
            // Derived from mode. With mode 1 this is (1 + 1) * 5 - 1 = 9.
            animationStep = (mode + 1) * 5 - 1;
        }
    }

    private void openListMenu(Vector vector, byte listType) {
        // A null vector still opens the menu; the listType 2 branch does not read the vector. An
        // empty vector opens nothing.
        if (vector == null || vector.size() != 0) {
            menuOpen = true;
            menuCursor = 0;
            if (listType == 3) {
                if (sellMode) {
                    Effect effect = (Effect) vector.elementAt(listRow * 20 + comboCount);
                    Effect entry = effect;
                    Effect copy = effect;
                    switch (effect.type) {
                        case 0:
                            menuLabels[0] = "出售";
                            menuLabels[1] = "取消";
                            buttonCount2 = 2;
                            autoTimer = ((Buff) entry).template.price / 5;
                            break;
                        case 3:
                            menuLabels[0] = "出售";
                            menuLabels[1] = "取消";
                            buttonCount2 = 2;
                            ItemStack stack;
                            // Integer division happens before the multiply. For example, value 23
                            // with level 3 gives 23 / 5 * 3 = 4 * 3 = 12.
                            autoTimer = ((ItemStack) entry).template.value / 5 * (stack = (ItemStack) entry).level;
                            dialogSpeed = entry.getPower();
                            break;
                        case 4:
                            // Type 4 entries cannot be sold, so the menu stays closed.
                            menuOpen = false;
                            break;
                        default:
                            menuLabels[0] = "出售";
                            menuLabels[1] = "取消";
                            buttonCount2 = 2;
                            // Types other than 0, 3 and 4 sell for 100 per unit of power.
                            autoTimer = entry.getPower() * 100;
                            dialogSpeed = entry.getPower();
                            break;
                    }
                } else {
                    Object item;
                    if ((item = vector.elementAt(listRow * 20 + comboCount)) instanceof Buff) {
                        menuLabels[0] = "装备";
                        menuLabels[1] = "丢弃";
                        menuLabels[2] = "取消";
                        buttonCount2 = 3;
                    } else if (item instanceof ItemStack) {
                        // Grades below 3 get the four-button menu. In useListItem, cursor 0 uses
                        // the item, 1 discards it and 2 opens the bottom bar.
                        if (((ItemStack) item).template.grade < 3) {
                            menuLabels[0] = "食用";
                            menuLabels[1] = "丢弃";
                            menuLabels[2] = "快键";
                            menuLabels[3] = "取消";
                            buttonCount2 = 4;
                        } else {
                            setDefaultMenu();
                        }
                    } else if (item instanceof Gem) {
                        if (((Gem) item).getQuality() < 3) {
                            menuLabels[0] = "合成";
                            menuLabels[1] = "丢弃";
                            menuLabels[2] = "取消";
                            buttonCount2 = 3;
                        } else {
                            setDefaultMenu();
                        }
                    } else {
                        Effect effect;
                        // Type 4 entries get no menu outside sell mode either.
                        if ((effect = (Effect) item).type != 4) {
                            setDefaultMenu();
                        } else {
                            menuOpen = false;
                        }
                    }
                }
            } else if (listType == 2) {
                // The labels depend on whether the current slot already holds an item: equip for
                // an empty slot, swap or remove otherwise.
                if (player.equipped[currentSlot()] == null) {
                    menuLabels[0] = "装备";
                    menuLabels[1] = "取消";
                    buttonCount2 = 2;
                } else {
                    menuLabels[0] = "换装";
                    menuLabels[1] = "取下";
                    menuLabels[2] = "取消";
                    buttonCount2 = 3;
                }
            }

            // The button width comes from the first label only, plus 6 pixels. The other labels
            // are assumed to fit.
            menuButtonWidth = font.stringWidth(menuLabels[0]) + 6;
        }
    }

}
