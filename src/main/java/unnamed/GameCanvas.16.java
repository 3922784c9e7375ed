package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Also serves as the host callback and the game-loop Runnable; the static instance lets static
 * code reach the running canvas.
 */
public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {
    public static GameCanvas instance;

    private Thread thread;

    private final Font font = KeyState.defaultFont;

    private final int fontHeight = font.getHeight();

    /**
     * Width of one full-width CJK glyph; the shop category buttons are sized as five of these.
     */
    private final int chineseCharWidth = font.charWidth('你');

    public static byte screenState;

    public static byte returnState;

    private ActionSet menu;

    private Image backgroundImage;

    private byte phase;

    private Image logoImage;

    private String coverMusicPath = "/cover.mid";

    private byte mode;

    private String homeUrl = "http://wap.publisher.example/mbox/game.jsp";

    private String[] saveSlotNames2 = { "zsdhhAuto", "zsdhh0", "zsdhh1" };

    private boolean paused;

    private boolean loaded;

    private int frameCount;

    private TileMap map;

    private int cameraX;

    private int[] minimapData;

    private ScriptInterpreter interpreter;

    private int cameraY;

    private int viewWidth;

    private int viewHeight;

    private int scrollX;

    private int scrollY;

    private Actor[] actors;

    private ScrollingText activeDialog;

    private byte dirRight;

    private int comboCount;

    private int listPage;

    private int menuCursor;

    private int craftCursor;

    private int cursorX;

    private int cursorY;

    private int detailWidth;

    private int cooldown;

    private Image arrowImages[];

    private boolean menuOpen;

    private Image equipImage;

    private Image numberFont;

    private ActionSet mainPanel;

    private String pendingName;

    private ScrollingText infoPanel;

    private ItemData[] slots;

    private int taskCount;

    private final int originX;

    private final int originY;

    private int menuButtonWidth;

    private String[] menuLabels = { "", "", "", "" };

    private byte buttonCount2;

    private Vector bagItems;

    private int autoTimer;

    static ObjectDef[] objectDefs;

    static ItemName[] bossTypes;

    private int agility;

    public PlayerRole player;

    static final String[] eventKeys = { "event", "stageID" };

    private Image cursorImage;

    private boolean isRunning;

    private int listOffset;

    private int listCursor;

    private final int emptyLabelWidth = font.stringWidth("暂无存档");

    private int slotCursor;

    private int lineCount = 11;

    private int panelTop = 60;

    private int scrollOffset;

    private static boolean confirmFailed;

    private boolean awaitingConfirm;

    /**
     * Offsets from (originX, originY) of the six equipment slot frames; drawEquipSlots picks the
     * row for each equipment index.
     */
    private final byte[][] buttonPositions = { { 6, 57 }, { 34, 43 },
            { 62, 57 }, { 6, 94 }, { 34, 110 }, { 62, 94 } };

    private int buttonIndex;

    private int buttonCount;

    private int dialogIndex;

    private int quantity;

    private ItemName currentBoss;

    private Image bowImage;

    private Image gemImage2;

    private Image lockImage;

    private int[][] gridBuffer;

    private int mapEventCount;

    private int hiScore;

    public static int globalScore;

    private static boolean hasSaveRecord;

    public static byte soundVolume;

    static boolean isMusicOn;

    private int toastTimer;

    public static boolean isMuted;

    private boolean isSaveNeeded;

    private GameScreen saveStore;

    /**
     * Converts dirRight (0..5) to another direction code; any other value yields -1.
     */
    private byte directionCode() {
        switch (dirRight) {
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
     * Equipment index i is drawn in slot frame pos, e.g. equipment[0] goes to buttonPositions[3] =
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
                byte icon = player.equipment[i].template.icon;
                // Icons are 16 px cells in one strip, so icon << 4 is the source x, e.g. icon 3
                // starts at x 48.
                drawClippedImage(graphics, equipImage, originX
                        + buttonPositions[pos][0] + 5, originY
                        + buttonPositions[pos][1] + 5, icon << 4, 0, 16, 16);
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
        int x = originX + 22;
        int y = originY + 165;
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
            byte icon = ((Buff) entry).template.icon;
            drawClippedImage(graphics, equipImage, baseX, baseY, icon << 4, 0,
                    16, 16);
            return;
        case 1:
            int key = ((Gem) entry).getKey();
            drawClippedImage(graphics, bowImage, baseX, baseY, key << 4, 0, 16,
                    16);
            break;
        case 2:
            int kind = ((ItemCount) entry).getKind();
            drawClippedImage(graphics, gemImage2, baseX, baseY, kind << 4, 0,
                    16, 16);
            break;
        case 3:
            byte icon2 = ((ItemStack) entry).template.icon;
            drawClippedImage(graphics, player.itemIcons, baseX, baseY,
                    icon2 << 4, 0, 16, 16);
            break;
        case 4:
            int iconIndex = 0;
            // Several resource kinds share one icon cell. Kinds not listed keep cell 0, the same
            // as kind 5.
            switch (((Resource) entry).kind) {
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
            int lockIcon = iconIndex;
            drawClippedImage(graphics, lockImage, baseX, baseY, lockIcon << 4,
                    0, 16, 16);
            // Resources only show a count when stacked
            if (((Resource) entry).maxStack > 1)
                break;
            else
                return;
        default:
            break;
        }
        drawNumber(graphics, numberFont, entry.getPower(), baseX + 16, baseY,
                2, 1, -1);
    }

    /**
     * Shows at most six entries starting at buttonCount. With six or more items the window is
     * buttonCount..buttonCount + 5, so buttonCount must stay at or below size - 6 or elementAt
     * throws. Also leaves the item count in buttonIndex.
     */
    private void drawBagRow(Graphics graphics) {
        buttonIndex = bagItems.size();
        if (buttonIndex == 0)
            return;
        int x = originX + 21;
        int y = originY + 165;
        int end;
        if (buttonIndex < 6) {
            end = buttonIndex;
        } else {
            end = buttonCount + 6;
        }
        for (int idx = buttonCount; idx < end; idx++) {
            drawClippedImage(graphics, equipImage, x + 24 * (idx - buttonCount),
                    y, ((Buff) bagItems.elementAt(idx)).template.icon << 4, 0, 16,
                    16);
        }
    }

    /**
     * True when comboCount is a positive multiple of 20, or when page offset plus comboCount is
     * past the last item of the chosen list.
     */
    private boolean isLastPage(boolean withBag) {
        if (comboCount > 0 && comboCount % 20 == 0)
            return true;
        if (withBag) {
            if (listPage * 20 + comboCount > bagItems.size() - 1)
                return true;
        } else {
            if (listPage * 20 + comboCount > player.bag.items.size() - 1)
                return true;
        }
        return false;
    }

    private boolean isPageEmpty(boolean withBag) {
        if (!withBag) {
            if (listPage * 20 > player.bag.items.size() - 1)
                return true;
        } else {
            if (listPage * 20 > bagItems.size() - 1)
                return true;
        }
        return false;
    }

    private void showNoEquip() {
        showDialog("背包中没有装备", 0, (byte) 1);
    }

    private void setDiscardLabels() {
        menuLabels[0] = "丢弃";
        menuLabels[1] = "取消";
        buttonCount2 = 2;
    }

    /**
     * Counts only the leading non-null slots; entries after the first null are ignored. The result
     * is cached in taskCount.
     */
    private final int countTasks() {
        int length = slots.length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (slots[i] == null)
                break;
            count++;
        }
        taskCount = count;
        return count;
    }

    /**
     * Only x is stored, with column 1 reset to 0 and tag 102 in column 2. An existing row with the
     * same x and tag 102 is reused instead of adding a duplicate. gridBuffer must have a free row
     * at mapEventCount.
     */
    private void setGridEntry(int x, int y, int z) {
        for (int i = 0; i < mapEventCount; i++) {
            if (gridBuffer[i][0] == x && gridBuffer[i][2] == 102) {
                gridBuffer[i][1] = 0;
                return;
            }
        }
        gridBuffer[mapEventCount][0] = x;
        gridBuffer[mapEventCount][1] = 0;
        gridBuffer[mapEventCount][2] = 102;
        mapEventCount++;
    }

    /**
     * Applies only rows whose tag equals the current value of the stageID global.
     */
    private void applyGridEvents() {
        IntValue intValue;
        for (int i = 0; i < mapEventCount; i++) {
            if (gridBuffer[i][2] == (intValue = (ScriptInterpreter
                    .getGlobal(eventKeys[1]))).value)
                setActorOffset(gridBuffer[i][0], gridBuffer[i][1], -1);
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
                stream.writeInt(gridBuffer[i][0]);
                stream.writeInt(gridBuffer[i][1]);
                stream.writeInt(gridBuffer[i][2]);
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
                gridBuffer[i][0] = stream.readInt();
                gridBuffer[i][1] = stream.readInt();
                gridBuffer[i][2] = stream.readInt();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * hiScore serves as the marquee offset and advances 1 px per call. Once the text has fully
     * left the 154 px clip it jumps to -154, so the text re-enters from the right edge.
     */
    private void drawScrollingText(Graphics graphics, String text, int x, int y,
            int pad1, int pad2, Font font) {
        int stringWidth = font.stringWidth(text);
        graphics.setColor(16776960);
        graphics.setClip(x, y, 154, font.getHeight());
        hiScore++;
        if (hiScore > stringWidth)
            hiScore = -154;
        graphics.drawString(text, x - hiScore, y, 0);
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
            (out = new DataOutputStream(stream)).writeBoolean(hasSaveRecord);
            out.writeBoolean(isMusicOn);
            out.writeByte(soundVolume);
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
     * With the quantity box closed, isSaveNeeded selects the item grid; otherwise the category
     * list is active. In the grid, cells 0..9 form 4 columns. Moves that leave the grid or wrap
     * across a row are undone, e.g. 8 down gives 12, which is reverted, and 9 right gives 10,
     * which is reverted. The panel is rebuilt only after a real move.
     */
    private void handleInput() {
        if (!menuOpen) {
            if (KeyState.up()) {
                if (isSaveNeeded) {
                    craftCursor -= 4;
                    if (craftCursor < 0) {
                        craftCursor += 4;
                    } else {
                        buildInfoPanel();
                    }
                } else {
                    toastTimer--;
                    if (toastTimer < 0) {
                        // The category list wraps at both ends.
                        toastTimer = shopCategories.length - 1;
                    }
                }
            } else if (KeyState.down()) {
                if (isSaveNeeded) {
                    craftCursor += 4;
                    if (craftCursor >= 10) {
                        craftCursor -= 4;
                    } else {
                        buildInfoPanel();
                    }
                } else {
                    toastTimer++;
                    if (toastTimer > shopCategories.length - 1) {
                        toastTimer = 0;
                    }
                }
            } else if (KeyState.left()) {
                if (isSaveNeeded) {
                    if (craftCursor % 4 != 0) {
                        craftCursor--;
                        buildInfoPanel();
                    }
                }
            } else if (KeyState.right()) {
                if (isSaveNeeded) {
                    craftCursor++;
                    if (craftCursor % 4 == 0 || craftCursor > 9) {
                        craftCursor--;
                    } else {
                        buildInfoPanel();
                    }
                }
            } else if (KeyState.fire()) {
                if (isSaveNeeded) {
                    switch (toastTimer) {
                    case 0:
                        menuOpen = true;
                        menuCursor = 0;
                        // Cells 0..8 take their price from bossTypes, and cell 9 has a fixed price
                        // of 10000. The price is used as a divisor below, so it must not be 0.
                        // dialogIndex is how many the player can afford.
                        if (craftCursor < 9) {
                            currentBoss = null;
                            currentBoss = bossTypes[craftCursor];
                            autoTimer = currentBoss.value;
                        } else {
                            autoTimer = 10000;
                        }
                        quantity = 1;
                        dialogIndex = player.bag.amount / autoTimer;
                        menuLabels[0] = "购买";
                        menuLabels[1] = "取消";
                        buttonCount2 = 2;
                        menuButtonWidth = font.stringWidth(menuLabels[0]) + 6;
                        break;
                    }

                } else {
                    switch (toastTimer) {
                    case 0:
                        menuOpen = false;
                        isSaveNeeded = true;
                        craftCursor = 0;
                        buildInfoPanel();
                        quantity = 1;
                        break;
                    case 1:
                        if (isMusicOn) {
                            showDialog("已经购买", 1000, (byte) 1);
                        } else {
                            // Paid categories store the choice in globalScore; applyPurchase later
                            // reads it to grant the reward.
                            globalScore = toastTimer;
                            openSaveScreen();
                        }
                        break;
                    case 2:
                        // Level purchase is refused from level 95 up.
                        if (player.level < 95) {
                            globalScore = toastTimer;
                            openSaveScreen();
                        } else {
                            showDialog("大侠你已经很强力了，购买失败。", 0, (byte) 1);
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        globalScore = toastTimer;
                        openSaveScreen();
                        break;
                    }
                }
            } else if (KeyState.isPressed(10, true)) {
                if (!isSaveNeeded) {
                    loadMenuSprites();
                    screenState = 12;
                    toastTimer = 0;
                } else {
                    isSaveNeeded = false;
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
                // Quantity never drops below 1 and has no upper bound.
                quantity--;
                if (quantity <= 0)
                    quantity = 1;
            } else if (KeyState.right()) {
                quantity++;
            } else if (KeyState.fire()) {
                menuOpen = false;
                if (menuCursor == 0) {
                    if (quantity > 0) {
                        // E.g. price 500 and quantity 3 give a total of 1500. Money is deducted
                        // only if the bag accepted the stack.
                        int total = autoTimer * quantity;
                        if (player.bag.amount >= total) {
                            if (player.bag.addStack(currentBoss, quantity)) {
                                player.bag.addAmount(-total);
                                adjustSlotCount(currentBoss, quantity, true);
                            }

                        } else {
                            showDialog("金钱不足", 0, (byte) 1);
                            confirmFailed = true;
                        }
                    }
                }
            } else if (KeyState.isPressed(10, true)) {
                if (awaitingConfirm) {
                    awaitingConfirm = false;
                    screenState = returnState;
                    menuCursor = 0;
                }
                menuOpen = false;
            }
        }
    }

    private void openSaveScreen() {
        saveStore.startStage();
        isMuted = true;
    }

    /**
     * Grants the reward chosen by globalScore, then restarts the cover music.
     */
    public final void applyPurchase() {
        switch (globalScore) {
        case 0:
            hasSaveRecord = true;
            player.bag.addAmount(10000);
            saveSettings();
            break;
        case 1:
            isMusicOn = true;
            saveSettings();
            break;
        case 2:
            PlayerRole player = this.player;
            player.level += 5;
            player.money += 5;
            player.exp += 25;
            // At the cap no level text is shown and attrPoints is left as it is.
            if (player.level >= 99) {
                player.level = 99;
                player.recalcStats();
                player.refresh(true);
            } else {
                player.recalcStats();
                player.refresh(true);
                StringBuffer buffer = new StringBuffer("等级提升为");
                buffer.append(player.level);
                instance.showText(buffer.toString());
                player.dirty = true;
                player.attrPoints = 0;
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
            this.player.money += 10;
            break;
        }
        playMusic(coverMusicPath);
    }

    private void drawShop(Graphics graphics) {
        GameUtil.resetClip(graphics, 240, 320);
        GameUtil.drawPanel(graphics, 32, 60, 176, 208);
        if (isSaveNeeded) {
            graphics.setColor(0);
            graphics.fillRect(0, 320 - 2 * fontHeight, 240, fontHeight << 1);
            graphics.setColor(-1);
            graphics.drawString("购买", 0, 317, 36);
            graphics.drawString("返回", 240, 317, 40);
            mainPanel.drawPoseIndex(graphics, 24, 114, 160);
            GameUtil.resetClip(graphics, 240, 320);
            int baseX = originX + 32;
            int baseY = originY + 52;
            // Shift binds looser than +, so i % 4 << 5 is column * 32 and i >> 2 is the row, e.g.
            // i = 6 lands at +64, +25. Cell 9 below sits at column 1, row 2, matching craftCursor
            // 9 in handleInput.
            for (int i = 0; i < 9; i++) {
                drawClippedImage(graphics, player.itemIcons, baseX
                        + (i % 4 << 5), baseY + 25 * (i >> 2),
                        bossTypes[i].subType << 4, 0, 16, 16);
            }
            drawClippedImage(graphics, gemImage2, baseX + 32, baseY + 50, 1, 0,
                    16, 16);
            drawFooter(graphics, 120, originY + 174);
            if (infoPanel != null)
                infoPanel.paint(graphics, cursorX, cursorY);
            GameUtil.resetClip(graphics, 240, 320);
            graphics.drawImage(cursorImage, baseX + (craftCursor % 4 << 5) - 5,
                    baseY + craftCursor / 4 * 25 - 5, 0);
            if (menuOpen) {
                // boxLines is one row height. The price/count box is two rows tall, and boxY
                // centres a four-row block that also covers the buttons below it. In "240 - w >>
                // 1" the subtraction happens first, so the result is a centred x.
                int boxLines = 4 + fontHeight;
                String priceText = new StringBuffer().append("总价：").append(
                        autoTimer * quantity).toString();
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
                drawTipRows(graphics, menuButtonWidth + 16, boxLines, 240
                        - menuButtonWidth - 10 >> 1, boxY + (boxLines << 1) + 5,
                        menuCursor, 16711680, -1, -1);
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
            int rowGap = 208 / (shopCategories.length + 1);
            int btnX = 240 - btnWidth >> 1;
            int firstY = rowGap + 56;
            int length = shopCategories.length;
            for (int i = 0; i < length; i++) {
                GameUtil.drawPanel(graphics, btnX, firstY + rowGap * i,
                        btnWidth, btnHeight);
                graphics.setColor(toastTimer == i ? 3651049 : -1);
                graphics.drawString(shopCategories[i], 120, firstY + rowGap * i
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
        cooldown = 40;
        cursorX = originX + 24;
        cursorY = originY + 126;
        String detail;
        if (craftCursor < 9) {
            currentBoss = null;
            currentBoss = bossTypes[craftCursor];
            pendingName = currentBoss.describeColored();
            detail = new StringBuffer().append(currentBoss.description).append(
                    "\n").append("价格:").append(currentBoss.value).toString();
        } else {
            pendingName = ItemCount.STONE_NAMES[1];
            detail = new StringBuffer().append(
                    ItemCount.STONE_DESCS[1]).append("\n").append("价格:")
                    .append(10000).toString();
        }

        infoPanel = new ScrollingText(
                new StringBuffer().append(pendingName).append("\n").append(
                        detail).toString(), detailWidth, cooldown, font
                        .getHeight()
                        / 10, font.getHeight(), font);
    }
}
