package unnamed;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that paints the character pages and the shop. Painting also moves cursorX and
 * cursorY, which the info panel and menus read later in the same frame.
 */
public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {
    public static GameCanvas instance;
    private final Font font = Resources.font;
    private final int fontHeight = font.getHeight();
    /**
     * Width of one CJK glyph, measured on a single sample ideograph.
     */
    private final int chineseCharWidth = font.charWidth('\u4f60');
    private byte phase;
    private String gameUrl = "http://wap.portal.example/games/game.jsp";
    private boolean paused;
    private int frameCount;
    private int waitCount;
    private byte dirUp;
    private byte dirDown;
    private byte actionIndex;
    private byte dirRight;
    private int comboCount;
    private boolean atListEdge;
    private int pageRow;
    private int craftTab;
    private byte gridCursor;
    private byte elementType;
    private int gold;
    private int menuCursor;
    private int shopCursor;
    private int shopTab;
    private int cursorX;
    private int cursorY;
    private int detailWidth;
    private int cooldown;
    private Image[] arrowImages;
    private boolean confirmShown;
    private boolean menuOpen;
    private boolean bottomBarVisible;
    private Image equipImage;
    private Image numberFont;
    private ActionSet mainPanel;
    private byte listMode;
    private ScrollingText infoPanel;
    private ItemData[] slots;
    private int taskCount;
    private final int originX;
    private final int originY;
    private int menuButtonWidth;
    private String[] menuLabels = {"", "", "", ""};
    private byte buttonCount2;
    private byte bottomCursor;
    private boolean inventoryMode;
    private int unitPrice;
    static ItemDescriptor[] equipTemplates;
    static ItemName[] bossTypes;
    public PlayerRole player;
    private Image missionImage;
    private Image cursorImage;
    private Image cashBarImage2;
    private Image bossIcon;
    private int listOffset;
    private int listSize;
    private int pageSize = 11;
    private int gridScroll;
    private int columnScroll;
    private boolean confirmVisible;
    private final byte[][] buttonPositions = {{6, 57}, {34, 43}, {62, 57}, {6, 94}, {34, 110}, {62, 94}};
    private int slotScroll;
    private boolean awaitingConfirm;
    private int amountValue;
    private int scrollY;
    private int fadeAlpha;
    private int choiceIndex;
    private int pendingSlot;
    private int amountIndex;
    private int detailMode;
    private boolean dataLoaded;
    private int choiceCount;
    private Image attackImage;
    private int quantity;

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
     * dirUp selects the page, 0 to 6. Nothing is drawn until mainPanel exists.
     */
    private void paintPage(Graphics g) {
        if (mainPanel == null) {
            return;
        }
        fillBackdrop(g, originX + 3, originY + 24);
        int idx;
        // Each page owns two poses, 2*dirUp and 2*dirUp+1. For dirUp 2 these are 4 and 5. They
        // alternate with bit 1 of halfTickCount. While confirmShown is set, the odd pose stays up.
        if (((GameUtil.halfTickCount & 2) == 0) && !confirmShown) {
            idx = (dirUp << 1);
        } else {
            idx = (dirUp << 1) + 1;
        }
        mainPanel.drawPoseIndex(g, idx, 115, 160);
        // The player sprite appears only on pages 0 to 2.
        if (dirUp < 3) {
            player.sprite.drawFrame(g, 1, GameUtil.halfTickCount, originX + 42, originY + 100);
        }
        // Undoes the 170x170 clip left by fillBackdrop so the 240x320 screen can be drawn on.
        GameUtil.resetClip(g, 240, 320);
        switch(dirUp) {
            case 0:
                int sx_3, sy_3;
                drawNumber(g, numberFont, player.level, originX + 70, originY + 56, 2, 2, 0);
                sx_3 = originX + 142;
                sy_3 = originY + 55;
                drawNumber(g, numberFont, player.attack, sx_3, sy_3, 4, 2, 0);
                drawNumber(g, numberFont, player.defense, sx_3, sy_3 + 15, 4, 2, 0);
                drawNumber(g, numberFont, player.agility, sx_3, sy_3 + 30, 4, 2, 0);
                drawNumber(g, numberFont, player.luck, sx_3, sy_3 + 45, 4, 2, 0);
                drawNumber(g, numberFont, player.statPoints, sx_3 + 7, sy_3 + 75 - 12, 4, 2, 0);
                if (confirmShown) {
                    GameUtil.resetClip(g, 240, 320);
                    int ix = originX + 157;
                    int iy = originY + 54;
                    // The marker steps 15 px per actionIndex, matching the 15 px spacing of the
                    // four stat rows above.
                    g.drawImage(bossIcon, ix, iy + 15 * actionIndex, 0);
                }
                sx_3 = originX + 62;
                sy_3 = originY + 151;
                drawNumber(g, numberFont, player.getHealth(), sx_3, sy_3, 5, 0, 0);
                drawNumber(g, numberFont, player.getMana(), sx_3 + 72, sy_3, 5, 0, 0);
                // Integer division, so 12345 experience shows as 123.
                drawNumber(g, numberFont, player.experience / 100, sx_3, sy_3 + 20, 5, 0, 0);
                drawNumber(g, numberFont, player.nextLevelExperience / 100, sx_3 + 72, sy_3 + 20, 5, 0, 0);
                if (confirmShown) {
                    // The box is the detail area grown by 3 px on every side. cooldown serves as
                    // the area's height.
                    drawRegion(g, cursorX - 3, cursorY - 3, detailWidth + 6, cooldown + 6);
                }
                if (infoPanel != null) {
                    infoPanel.paint(g, cursorX, cursorY);
                }
                break;
            case 1:
                int panelX = originX + 144;
                int panelY = originY + 67;
                drawNumber(g, numberFont, player.getHealth(), panelX, panelY, 5, 2, 0);
                drawNumber(g, numberFont, player.getMana(), panelX, panelY + 20, 5, 2, 0);
                drawNumber(g, numberFont, player.experience / 100, panelX, panelY + 40, 5, 2, 0);
                drawNumber(g, numberFont, player.nextLevelExperience / 100, panelX, panelY + 60, 5, 2, 0);
                GameUtil.resetClip(g, 240, 320);
                if (confirmShown) {
                    // dirRight indexes buttonPositions, so it must stay within 0 to 5.
                    int ix = originX + this.buttonPositions[dirRight][0];
                    int iy = originY + this.buttonPositions[dirRight][1];
                    g.drawImage(cursorImage, ix, iy, 0);
                }
                drawStatusBar(g);
                if (confirmShown) {
                    switch(listMode) {
                        case 0:
                            // An empty equipment slot gets no detail box.
                            if (player.equipment[currentSlotIndex()] == null) {
                                break;
                            }
                            drawRegion(g, cursorX - 3, cursorY - 3, detailWidth + 6, cooldown + 6);
                            break;
                        case 1:
                            GameUtil.resetClip(g, 240, 320);
                            // Slots are 24 px apart. Subtracting slotScroll gives the visible
                            // column.
                            int arrowX = originX + 16 + 24 * (comboCount - slotScroll);
                            int arrowY = originY + 160;
                            g.drawImage(cursorImage, arrowX, arrowY, 0);
                            drawCursorBox(g);
                            drawRegion(g, cursorX - 3, cursorY - 3, detailWidth + 6, cooldown + 6);
                            break;
                        case 2:
                            drawRegion(g, cursorX - 3, cursorY - 3, detailWidth + 6, cooldown + 6);
                            break;
                        default:
                            break;
                    }
                    if (menuOpen) {
                        int tipX = cursorX + detailWidth + 6;
                        // The menu flips to the left of the detail box when it would run past the
                        // 240 px screen edge.
                        if (tipX > 240 - menuButtonWidth - 6) {
                            tipX = cursorX - menuButtonWidth - 6;
                        }
                        // The shift applies to the whole difference, which centres the rows on the
                        // box. With cooldown 60, row height 20 and 2 buttons, the offset is (60 -
                        // 40) >> 1 = 10.
                        int tipY = cursorY + (cooldown - (4 + fontHeight) * buttonCount2 >> 1);
                        drawTipRows(g, menuButtonWidth, 4 + fontHeight, tipX, tipY, menuCursor, 16739328, -1, 0);
                    }
                }
                if (infoPanel != null) {
                    infoPanel.paint(g, cursorX, cursorY);
                }
                break;
            case 2:
                drawHeader(g, originX + 56, originY + 146);
                panelX = originX + 86;
                panelY = originY + 46;
                drawStatusBar(g);
                drawGrid(g, panelX + 5, panelY + 5);
                GameUtil.resetClip(g, 240, 320);
                if (confirmShown) {
                    if (!atListEdge) {
                        // The pointer is stored during painting so the detail box and info panel
                        // below use the same position.
                        cursorX = originX + 3;
                        cursorY = originY + 160 - 34;
                        // The grid is 4 columns of 19 px by rows of 20 px. For comboCount 6, that
                        // is column 2, row 1.
                        g.drawImage(cursorImage, panelX + comboCount % 4 * 19, panelY + comboCount / 4 * 20, 0);
                        drawRegion(g, cursorX - 3, cursorY - 3, detailWidth + 6, cooldown + 6);
                    } else {
                        int arrowY = originY + 160;
                        panelX = originX + 16;
                        g.drawImage(cursorImage, panelX + pageRow * 24, arrowY, 0);
                    }
                }
                if (menuOpen) {
                    int tipX = panelX + 6;
                    int tipY = cursorY - 16;
                    drawTipRows(g, menuButtonWidth, 4 + fontHeight, tipX, tipY, menuCursor, 16739328, -1, 0);
                }
                GameUtil.resetClip(g, 240, 320);
                if (awaitingConfirm) {
                    g.setColor(0);
                    g.fillRect(originX + 22, originY + 54, 134, 64);
                    g.setColor(-1);
                    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the two labels sit in
                    // opposite corners of the box.
                    g.drawString("确定", originX + 22, originY + 115, 36);
                    g.drawString("取消", originX + 156, originY + 115, 40);
                    GameUtil.drawCenteredText(g, "宝石合成数量", 240, originY + 58, -1, font);
                    mainPanel.drawAnimationFrame(g, 13, GameUtil.halfTickCount, 114, originY + 80);
                    drawNumber(g, numberFont, amountValue, 120, originY + 94, 4, 2, 0);
                }
                if (infoPanel != null) {
                    infoPanel.paint(g, cursorX, cursorY);
                }
                break;
            case 3:
                int sx = originX + 156;
                int sy = originY + 54;
                drawNumber(g, numberFont, player.craftLevel, sx, sy, 2, 2, 0);
                panelX = originX + 35;
                panelY = originY + 81;
                for (int i = 0; i < 6; i++) {
                    // craftTab picks a page of 6 materials laid out 3 by 2. Icons are 16 px wide
                    // in the strip. For tab 1 and i = 4, itemIdx is 10 and the source x is 160.
                    int itemIdx = craftTab * 6 + i;
                    int lx = panelX + i % 3 * 46;
                    int ly = panelY + i / 3 * 36;
                    drawClippedImage(g, player.materialIcons, lx, ly, itemIdx << 4, 0, 16, 16);
                    drawNumber(g, numberFont, PlayerRole.materials[itemIdx].count, lx + 8 - 1, ly + 16 + 6, 2, 2, 0);
                }
                drawQuickSlots(g, false, 24, originX + 44, originY + 163);
                GameUtil.resetClip(g, 240, 320);
                if (confirmShown) {
                    switch(elementType) {
                        case 0:
                            sx = originX + 4;
                            sy = originY + 43;
                            g.drawImage(cashBarImage2, sx + craftTab * 36, sy, 0);
                            break;
                        case 1:
                            sx = originX + 30;
                            sy = originY + 76;
                            // Uses the same 3 by 2 layout as the materials, drawn 5 px up and left
                            // of the icons.
                            g.drawImage(cursorImage, sx + gridCursor % 3 * 46, sy + gridCursor / 3 * 36, 0);
                            if (!bottomBarVisible) {
                                drawRegion(g, cursorX - 3, cursorY - 3, detailWidth + 6, cooldown + 6);
                            } else {
                                g.drawImage(cursorImage, originX + 39 + bottomCursor * 24, originY + 159, 0);
                            }
                            break;
                    }
                    if (menuOpen) {
                        int tipX = cursorX + detailWidth + 3;
                        int tipY = cursorY - 16;
                        drawTipRows(g, menuButtonWidth, 4 + fontHeight, tipX, tipY, menuCursor, 16739328, -1, 0);
                    }
                }
                if (infoPanel != null) {
                    infoPanel.paint(g, cursorX, cursorY);
                }
                break;
            case 4:
                panelX = originX + 26;
                panelY = originY + 180;
                // The 6-wide window keeps scrollY in the third position when it can and clamps at
                // the end. For choiceCount 10 and scrollY 7, start 5 is clamped to 4. When
                // choiceCount is at most 6, the window starts at 0.
                int startIdx = 0;
                if (choiceCount > 6) {
                    if (scrollY > 2) {
                        startIdx = scrollY - 2;
                    }
                    if (startIdx + 6 > choiceCount) {
                        startIdx = choiceCount - 6;
                    }
                }
                int end = startIdx + 6;
                for (int i = startIdx; i < end; i++) {
                    drawNumber(g, numberFont, i, panelX + (i - startIdx) * 24, panelY, 1, 0, 0);
                    // A move code maps to icon column moves[i] - 5.
                    drawClippedImage(g, attackImage, panelX + (i - startIdx) * 24 - 5, panelY - 19, (player.combos[fadeAlpha].moves[i] - 5) << 4, 0, 16, 16);
                }
                sx = originX + 85;
                sy = originY + 100;
                if (dataLoaded) {
                    // Each move's frames start at code * 4 + 1. When drawFrame reports the last
                    // frame, playback moves to the next move only on even ticks. After the final
                    // move it stops and rewinds to move 0.
                    boolean isLast = player.sprite.drawFrame(g, (player.combos[choiceIndex].moves[pendingSlot] << 2) + 1, GameUtil.halfTickCount, sx, sy);
                    if (((GameUtil.tickCount & 1) == 0) && isLast) {
                        pendingSlot++;
                        if (pendingSlot > choiceCount - 1) {
                            dataLoaded = false;
                            pendingSlot = 0;
                        }
                    }
                } else {
                    player.sprite.drawFrame(g, 1, GameUtil.halfTickCount, sx, sy);
                }
                GameUtil.resetClip(g, 240, 320);
                int valueLevel = player.combos[fadeAlpha].requiredPoints();
                sx = originX + 167;
                sy = originY + 49;
                g.setColor(-1);
                // "/points" is right-aligned at sx (anchor 24 is TOP|RIGHT). The required value is
                // then drawn just to its left.
                int levelWidth = font.stringWidth(new StringBuffer().append("/").append(player.comboPoints).toString());
                g.drawString(new StringBuffer().append("/").append(player.comboPoints).toString(), sx, sy, 24);
                if (player.comboPoints >= valueLevel) {
                    g.drawString(new StringBuffer().append("").append(valueLevel).toString(), sx - levelWidth, sy, 24);
                } else {
                    // The required value turns red when the player's points fall short of it.
                    g.setColor(16711680);
                    g.drawString(new StringBuffer().append("").append(valueLevel).toString(), sx - levelWidth, sy, 24);
                }
                if (confirmShown) {
                    switch(detailMode) {
                        case 0:
                            sx = originX + 34;
                            sy = originY + 132;
                            // Combo tabs are 66 px apart.
                            g.drawImage(cashBarImage2, sx + fadeAlpha * 66, sy, 0);
                            if (menuOpen) {
                                int tipX = sx + 32 + fadeAlpha * 66;
                                int tipY = sy - 32;
                                drawTipRows(g, menuButtonWidth, 4 + fontHeight, tipX, tipY, menuCursor, 16739328, -1, 0);
                            }
                            break;
                        case 1:
                            sx = originX + 16;
                            sy = originY + 160 - 4;
                            g.drawImage(cursorImage, sx + (scrollY - startIdx) * 24, sy, 0);
                            break;
                        case 2:
                            g.setColor(0);
                            g.fillRect(originX + 8, originY + 24, 162, 161);
                            int ix = originX + 16 + 6;
                            int iy = originY + 51;
                            int pose = ((GameUtil.halfTickCount & 2) == 0) ? 14 : 15;
                            mainPanel.drawPoseIndex(g, pose, 115, 160);
                            for (int i = 0; i < 6; i++) {
                                drawClippedImage(g, attackImage, ix + i * 24 - 1, iy - 1, i << 4, 0, 16, 16);
                            }
                            GameUtil.resetClip(g, 240, 320);
                            int lx = originX + 16 + amountIndex * 24;
                            int ly = originY + 160 - 116;
                            g.drawImage(cursorImage, lx, ly, 0);
                            GameUtil.drawCenteredText(g, this.moveTexts[amountIndex][0], 240, originY + 160 - 88, 16776960, font);
                            // 170 / fontHeight is the number of text lines that fit the 170 px
                            // panel.
                            GameUtil.drawTextGrid(g, this.moveTexts[amountIndex][1], 240, 320, 170 / fontHeight, originY + 160 - 58, -1, font);
                            break;
                    }
                }
                break;
            case 5:
                if (taskCount > 0) {
                    sx = originX + 4;
                    sy = originY + 62;
                    if (confirmShown) {
                        // gold is the selected task index here. gold << 5 moves 32 px per task,
                        // the same spacing as the mission icons.
                        g.drawImage(cashBarImage2, sx + (gold << 5), sy, 0);
                    }
                    for (int i = 0; i < taskCount; i++) {
                        g.drawImage(missionImage, sx + 8 + 4 + i * 32, sy + 8, 0);
                    }
                    if (confirmShown) {
                        // gold must be below taskCount, or slots[gold] is read out of range.
                        if (!slots[gold].completed) {
                            drawWrappedText(g, "奖励：" + slots[gold].reward, sx + 8, originY + 160 + 4, 16776960, 154, font);
                        } else {
                            GameUtil.drawCenteredText(g, "完成", 240, originY + 160 + 4, 16776960, font);
                        }
                    }
                }
                if (infoPanel != null) {
                    infoPanel.paint(g, cursorX, cursorY);
                }
                break;
            case 6:
                panelY = originY + 160 - 90;
                if (confirmShown) {
                    g.setColor(-1);
                    // The rows are 33 px apart, and the 26 px box sits centred on the row dirDown
                    // selects.
                    g.drawRect(50, panelY + dirDown * 33 - 13, 143, 26);
                }
                break;
        }
        // Bottom bar slots are 36 px wide. On page 2 the selected item flashes, shown 5 of every 8
        // half ticks. Items run 20 per page: pageRow 1 with comboCount 3 is item 23.
        if (bottomBarVisible) {
            drawQuickSlots(g, true, 36, originX + 45 - 1, 320 - 22);
            int bx = originX + 45 - 18 + bottomCursor * 36;
            if ((GameUtil.halfTickCount % 8 < 5) && dirUp == 2) {
                ItemStack s = (ItemStack) (player.inventory.items.elementAt(comboCount + pageRow * 20));
                drawClippedImage(g, player.itemIcons, bx, 320 - 21, s.kind.iconIndex << 4, 0, 16, 16);
            }
        }
    }
    /**
     * Rows step by h - 2, so adjacent boxes overlap by 2 px. The selected row's label uses col1
     * and the others use white (-1). The clip is left on the last row.
     */
    private void drawTipRows(Graphics g, int w, int h, int x, int y, int selected, int col1, int col2, int flags) {
        for (int i = 0; i < buttonCount2; i++) {
            drawRegion(g, x, y + i * (h - 2), w, h);

            g.setClip(x, y + i * (h - 2), w, h);
            // The shifts apply to the differences, centring the label in the row both ways.
            GameUtil.drawShadowText(g, menuLabels[i], x + (w - font.stringWidth(menuLabels[i]) >> 1), y + i * (h - 2) + (h - font.getHeight() >> 1), selected == i ? col1 : -1, flags);


        }

    }
    /**
     * While confirmVisible is set, only the menu is drawn.
     */
    private void paintShop(Graphics g) {
        if (!confirmVisible) {
            fillBackdrop(g, originX + 3, originY + 24);
            if (!inventoryMode) {
                if (shopTab == 0) {
                    mainPanel.drawPoseIndex(g, 16, 114, 160);
                    GameUtil.resetClip(g, 240, 320);
                    int gx = originX + 20;
                    int gy = originY + 49;
                    // The cursor moves over 6 columns, 24 px apart and 20 px down, drawn 5 px up
                    // and left of the icon.
                    g.drawImage(cursorImage, gx + shopCursor % 6 * 24 - 5, gy + shopCursor / 6 * 20 - 5, 0);
                    // first column scrolls on its own
                    for (int row = this.columnScroll; row < this.columnScroll + 4; row++) {
                        drawClippedImage(g, equipImage, gx, gy + 20 * (row - this.columnScroll), equipTemplates[row].iconIndex << 4, 0, 16, 16);
                    }
                    gx += 24;
                    for (int row = gridScroll; row < gridScroll + 4; row++) {
                        for (int col = 0; col < 4; col++) {
                            // Each of the four middle columns holds 16 templates, starting at
                            // entry 12. Row 2, column 1 is entry 2 + 16 + 12 = 30.
                            drawClippedImage(g, equipImage, gx + col * 24, gy + 20 * (row - gridScroll), equipTemplates[row + (col << 4) + 12].iconIndex << 4, 0,
                                    16, 16);
                        }
                        // row - gridScroll runs 0 to 3, so the last column always shows entries 76
                        // to 79, whatever the scroll.
                        drawClippedImage(g, equipImage, gx + 96, gy + 20 * (row - gridScroll), equipTemplates[row - gridScroll + 64 + 12].iconIndex << 4, 0, 16, 16);
                    }
                } else {
                    mainPanel.drawPoseIndex(g, 23, 114, 160);
                    GameUtil.resetClip(g, 240, 320);
                    int gx = originX + 24 + 8;
                    int gy = originY + 51;
                    // The column step is 24 << 1 = 48 px, matching the icon columns below.
                    g.drawImage(cursorImage, gx + (shopCursor % 3 * 24 << 1) - 5, gy + shopCursor / 3 * 24 - 5, 0);
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 3; col++) {
                            drawClippedImage(g, player.itemIcons, gx + col * 48, gy + row * 23, bossTypes[row * 3 + col].iconIndex << 4, 0, 16, 16);
                        }
                    }
                }
                drawHeader(g, 120, originY + 174);
                if (menuOpen) {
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
                    drawTipRows(g, menuButtonWidth + 16, rowH, 240 - menuButtonWidth - 10 >> 1, boxY + (rowH << 1) + 5, menuCursor, 16711680, -1, -1);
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
                if (infoPanel != null) {
                    infoPanel.paint(g, cursorX, cursorY);
                    return;
                }
            } else {
                int pose;
                if ((GameUtil.halfTickCount & 2) == 0) {
                    pose = 4;
                } else {
                    pose = 5;
                }
                mainPanel.drawPoseIndex(g, pose, 115, 160);
                int gx = originX + 91;
                int gy = originY + 51;
                drawStatusBar(g);
                drawGrid(g, gx, gy);
                drawHeader(g, originX + 56, originY + 146);
                player.sprite.drawFrame(g, 1, GameUtil.halfTickCount, originX + 42, originY + 100);
                GameUtil.resetClip(g, 240, 320);
                // The cursor and detail box are drawn only when the inventory has items.
                if (player.inventory.items.size() > 0) {
                    if (!atListEdge) {
                        gx = originX + 86;
                        int cy = originY + 46;
                        cursorX = originX + 3;
                        cursorY = originY + 40;
                        g.drawImage(cursorImage, gx + comboCount % 4 * 19, cy + comboCount / 4 * 20, 0);
                        drawRegion(g, cursorX - 3, cursorY - 3, detailWidth + 6, cooldown + 6);
                    } else {
                        int cy = originY + 160;
                        gx = originX + 16;
                        g.drawImage(cursorImage, gx + pageRow * 24, cy, 0);
                    }
                }
                if (menuOpen) {
                    drawTipRows(g, menuButtonWidth, 4 + fontHeight, gx + 6, cursorY - 16, menuCursor, 16739328, -1, 0);
                }
                if (infoPanel != null) {
                    infoPanel.paint(g, cursorX, cursorY);
                }
            }
            // Skips the tail, which is meant only for the confirmVisible case.
            return;
        }
        if (menuOpen) {
            drawTipRows(g, menuButtonWidth, 4 + fontHeight, cursorX, cursorY, menuCursor, 16739328, -1, 0);
        }
    }
}
