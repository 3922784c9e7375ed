package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose layout is fixed to a 240 by 320 screen; screenState picks what paint
 * draws and returnState names the screen shown beneath an overlay or dialog.
 */
public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {
    private int rowHeight = 11;
    private int[][] gridBuffer;

    public static GameCanvas instance;
    private Thread thread;
    private final Font font = Resources.font;
    private final int fontHeight = font.getHeight();
    /**
     * Width of one Chinese glyph, used to count characters per wrapped line.
     */
    private final int chineseCharWidth = font.charWidth('你');
    public static byte screenState;
    public static byte returnState;
    private ActionSet menu;
    private int frameCounter;
    private Image backgroundImage;
    private byte mode;
    private Image filledStar;
    private Image bgImage2;

    private static MusicPlayer musicPlayer;
    private String currentMusic = "/cover.mid";
    private byte phase;
    /**
     * Volume percent for each music phase; phase 0 never reaches the player.
     */
    private final byte[] levelPercents = new byte[]{0, 25, 50, 75, 100};
    private ScrollingText dialog;
    private int saveSlot;
    private final String[] saveSlotNames = new String[]{"自动存档", "玩家存档", "玩家存档"};
    private String[] saveSlotInfo = new String[]{"", "", ""};
    /**
     * -1 marks an empty slot; paint then shows the empty label instead of the slot info.
     */
    private int[] saveSlotIds = new int[]{-1, -1, -1};
    private boolean paused;
    private boolean cursorMoved;
    private int loadProgress;

    private TileMap map;

    private int cameraX2;
    private int cameraY;
    private int columnCount;
    private int cameraShift;
    private int pageIndex;
    private int agility;
    private ScrollingText[] buttons = new ScrollingText[3];
    private Vector animQueue = new Vector(5);
    private static String picPath = "/pic/";
    private static String actionPath = "/action/";
    public static Image logoImage;
    public static Image bgImage;
    public static ActionSet attackMenu;
    private Image[] arrowImages;
    private boolean confirmShown;
    private boolean menuOpen;
    private boolean bottomBarVisible;
    private Image equipImage;
    private Image numberFont;
    private static Image[] dialogImages;
    private ActionSet mainPanel;
    private String pendingName;
    private ScrollingText infoPanel;
    private final int originX;
    private final int originY;
    private final int boardY;
    private Vector bagItems;
    private Vector actorList = new Vector(100, 20);
    private Vector spriteList = new Vector(20, 5);
    public Vector effectList = new Vector(10, 2);
    private Vector messageList = new Vector(5, 1);
    private Vector effects = new Vector(10, 5);
    public PlayerRole player;
    public static ActionSet sharedPanel;
    private Image missionImage;
    private Image cursorImage;
    private Image cashBarImage2;
    private Image bossIcon;
    private Image coinIcon;
    private Image heartIcon;
    private boolean isHidden;

    private Thread loadingThread;
    private boolean isRunning;
    private Image logoImage2;
    private boolean exitDialog;
    private int gridSize;
    private final int emptyLabelWidth = font.stringWidth("暂无存档");
    private int gridRows;
    private boolean isLocked;
    private long flashCounter;
    private Image backgroundImage2;
    private Image attackImage;
    private Image coinImage;
    private Image bagImage;
    private Image ringImage3;
    private Image markerImage;
    private Image bowImage;
    private Image gemImage2;
    private Image lockImage;
    private int animFrames;
    private int mapOffset;
    private byte fadeCounter;


    protected final void paint(Graphics d) {
        // alternate white and red fills while the flash counter runs down
        if (flashCounter > 0) {
            // The counter is decremented before the parity test, so each paint flips the colour
            // and the final flash frame, at 0, is white.
            flashCounter = flashCounter - 1;
            if ((flashCounter & 0x1) == 0) {
                d.setColor(0xFFFFFF);
            } else {
                d.setColor(0xFF0000);
            }
            d.fillRect(0, 0, 240, 320);
            // While flashing, every other screen and the closing overlay are skipped.
            return;
        }

        d.setFont(font);
        // While hidden only the pause text and soft keys are drawn.
        if (isHidden) {
            Resources.fillBackground(d, 0);
            Resources.resetClip(d);
            Util.drawCenteredText(d, "暂停", 240, 160, -1, font);
            drawSoftKeys(d);
            return;
        }
        try {
            Resources.resetClip(d);
            switch (screenState) {
                case 0:
                    d.setColor(0xFFFFFF);
                    d.fillRect(0, 0, 240, 320);
                    if (logoImage2 != null)
                        d.drawImage(logoImage2, 120, 160,
                                Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 1:
                case 2:
                    // Over the title (returnState 5) the menu picture is redrawn behind the dialog
                    // frame.
                    if (returnState == 5) {
                        d.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    Util.drawFrame(d, originX, originY, 176, 208, true, 0);
                    drawSoftKeys(d);
                    dialog.draw(d, originX + 10, originY + 20);
                    break;
                case 3:
                    if (returnState == 5) {
                        d.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    drawOptionsScreen(d);
                    break;
                case 4: // music config
                {
                    String string = "开启音乐？";
                    Resources.fillBackground(d, 0);
                    d.setColor(0xFFFFFF);
                    d.drawString(string, (240 - font.stringWidth(string)) >> 1, 128,
                            Graphics.TOP | Graphics.LEFT);
                    d.drawString("是", 5, 320 - font.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
                    d.drawString("否", 240 - font.stringWidth("否") - 5, 320 - font.getHeight() - 5,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
                case 5:
                    d.setColor(0x000000);
                    d.fillRect(0, 0, 240, 320);
                    d.setColor(0xffffff);
                    if (exitDialog) {
                        d.drawString("是否退出游戏", 120, 160,
                                Graphics.HCENTER | Graphics.TOP);
                        d.drawString("确定", 0, 318, Graphics.LEFT | Graphics.BOTTOM);
                        d.drawString("取消", 240, 318,
                                Graphics.RIGHT | Graphics.BOTTOM);
                    } else {
                        d.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                        switch (mapOffset) {
                            case 0:
                                System.out.println("111111111111111111111111");
                                // The prompt blinks, visible for 6 of every 10 ticks.
                                if ((Util.tick % 10) < 6) {
                                    Util.drawCenteredText(d, "按任意键继续", 240, 290, -1, font);
                                }
                                menu.drawAnimationFrame(d, 0, frameCounter, 120, 130);
                                break;
                            case 1:
                                System.out.println("222222222222222222222222222");
                                menu.drawAnimationFrame(d, 1, frameCounter, 120, 130);
                                break;
                            case 2:
                                System.out.println("33333333333333333333333333333");
                                menu.drawAnimationFrame(d, 1, Util.tick, 120, 160);
                                menu.drawAnimationFrame(d, 2, frameCounter, 120, 160);
                                break;
                            case 3:
                                System.out.println("4444444444444444444444444444");
                                menu.drawAnimationFrame(d, 1, Util.tick, 120, 160);
                                menu.drawPoseIndex(d, 16, 120, 160);
                                menu.drawAnimationFrame(d, 3, frameCounter, 120, 160);
                                break;
                            case 4:
                                System.out.println("5555555555555555555555555555");
                                menu.drawAnimationFrame(d, 1, Util.tick, 120, 160);
                                // advance the frame index until it reaches the last frame for the current mode
                                menu.drawPoseFlipped(d, menu.poses[menu.animations[5].frames[animFrames < ((mode + 1) * 5 - 1) ? animFrames++
                                        : ((mode + 1) * 5 - 1)]], 120, 160, false);
                                // The marker moves down 21 pixels per mode, so mode 2 draws it at
                                // y 202.
                                menu.drawAnimationFrame(d, 4, Util.tick, 120, 160 + mode * 21);
                                break;
                        }
                    }
                    break;
                case 7:
                case 8:
                {
                    if (returnState == 5) {
                        if (backgroundImage != null)
                            d.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    } else if (returnState == 18) {
                        drawGameScene(d);
                    }

                    int dx = originX + 3;
                    int dy = originY + 6;
                    drawPanelBackground(d, dx, dy);
                    drawPanelBackground(d, dx, dy + 30);

                    Util.drawOverlay(d, 240, 320);
                    Util.drawFrame(d, dx, dy, 170, 200, false, 0);
                    int textX = originX + 33;
                    // The shift binds after the subtraction, so this is (16 - fontHeight) / 2,
                    // which centres text in a 16-pixel row; with a 12-pixel font it is 2.
                    int ddy = 16 - fontHeight >> 1;
                    for (int i = 0; i < saveSlotNames.length; i++) {
                        // Slots are 58 pixels apart, matching the 64-pixel highlight frame drawn 4
                        // pixels above.
                        int drawY = originY + 17 + i * 58 + ddy;
                        if (i == saveSlot) {
                            Util.drawFrame(d, dx + 8, drawY - 4, 154, 64, false, 0);
                        }
                        // Slot 0, the autosave, is always drawn in red.
                        Util.drawOutlinedText(d, saveSlotNames[i], textX + 10, drawY, (i == 0) ? 0xFF0000 : -1, 0x000000);
                        if (saveSlotIds[i] != -1) {
                            Util.drawOutlinedText(d, "存档点：", textX + ((138 - font.stringWidth(saveSlotNames[i])) >> 1), drawY + 16,
                                    0x00FF00, -1);
                            Util.drawOutlinedText(d, saveSlotInfo[i], textX + ((138 - font.stringWidth(saveSlotNames[i])) >> 1), drawY + 32,
                                    0xFFFF00, -1);
                        } else {
                            Util.drawOutlinedText(d, "暂无存档", textX + ((138 - emptyLabelWidth) >> 1), drawY + 16,
                                    0x00FF00, -1);
                        }
                    }
                    drawSoftKeys(d);
                    break;
                }
                case 9: {
                    Resources.fillBackground(d, 0);
                    d.setColor(0xFFFFFF);
                    // gridRows holds the random hint index picked in startLoading; the line length
                    // is the whole Chinese characters that fit in 240 pixels minus one, so a
                    // 12-pixel glyph gives 19.
                    Util.drawWrappedText(d, hintMessages[gridRows], 240, 320, 240 / chineseCharWidth - 1, 40,
                            -1, font);
                    d.drawString("载入中...", (240 - font.stringWidth("加载中") - 10) >> 1, 210, 0);
                    d.drawRect(40, 270, 160, 7);
                    // Progress runs 0 to 80 and maps onto a 154-pixel bar inside the 160-pixel
                    // outline, so 40 gives 77 pixels; the product is taken before the integer
                    // division, so small values are not rounded to zero.
                    d.fillRect(43, 273, loadProgress * 154 / 80, 2);
                }
                break;
                case 10:
                    drawGameScene(d);
                    drawHud(d);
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
                    drawGameScene(d);
                    // All of these states draw the map first and then overlay the panel chosen by
                    // screenState.
                    if (screenState == 18) {
                        paintPage(d);
                    } else if (screenState == 15) {
                        paintShopOrDialog(d);
                    } else if (screenState == 14) {
                        drawStatusPanel(d);
                    } else if (screenState == 17) {
                        // State 17 redraws the panel named by returnState underneath and then
                        // draws the popup over it.
                        if (returnState == 18) {
                            paintPage(d);
                        } else if (returnState == 15) {
                            paintShopOrDialog(d);
                        } else if (returnState == 25) {
                            drawSkillPanel(d);
                        } else if (returnState == 26) {
                            drawItemPanel(d);
                        } else if (returnState == 27) {
                            drawTaskPanel(d);
                        }
                        drawPopup(d);
                    } else if (screenState == 22) {
                        drawLines(d);
                    } else if (screenState == 19) {
                        // State 19 redraws only the underlying panel with no popup; each break
                        // leaves the outer switch.
                        if (returnState == 18) {
                            paintPage(d);
                            break;
                        }
                        if (returnState == 15) {
                            paintShopOrDialog(d);
                            break;
                        }
                        if (returnState == 25) {
                            drawSkillPanel(d);
                            break;
                        }
                        if (returnState == 26) {
                            drawItemPanel(d);
                            break;
                        }
                        break;
                    } else if (screenState == 25) {
                        drawSkillPanel(d);
                    } else if (screenState == 26) {
                        drawItemPanel(d);
                    } else if (screenState == 27) {
                        drawTaskPanel(d);
                    }
                    break;
                case 21:
                    drawMinimap(d);
                    break;
                case 23:
                    d.setColor(0x000000);
                    d.fillRect(0, 0, 240, 320);
                    if (backgroundImage2 != null)
                        d.drawImage(backgroundImage2, 120, 160,
                                Graphics.HCENTER | Graphics.VCENTER);
                    // The continue prompt only appears once fadeCounter reaches 10.
                    if (fadeCounter >= 10)
                        Util.drawCenteredText(d, "任意键继续", 240, 280, -1, font);
                    break;
                case 24: {
                    drawDialog(d);
                    break;
                }
                case 28:
                    d.setColor(0);
                    d.fillRect(0, 0, 240, 320);
                    d.setColor(0xffffff);
                    d.drawString("更多劲爆免费游戏", 120, 160 - font.getHeight(),
                            Graphics.HCENTER | Graphics.TOP);
                    d.drawString("应用请确认进入", 120, 160,
                            Graphics.HCENTER | Graphics.TOP);
                    d.drawString("确定", 0, 318, Graphics.LEFT | Graphics.BOTTOM);
                    d.drawString("取消", 240, 318, Graphics.RIGHT | Graphics.BOTTOM);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        d.drawString("可用内存：" + Runtime.getRuntime().freeMemory(), 0, -50, 0);
        Util.drawOverlay(d, 240, 320);
    }

    private void loadMenuAssets() {
        // 4 is the last frame for mode 0, matching the cap used in paint.
        animFrames = 4;
        // Coming back from the music question (state 4) starts the title at its "press any key"
        // step; any other return plays the menu music and jumps straight to step 4.
        if (returnState != 4) {
            if (musicPlayer == null) {
                playMusic(currentMusic);
            } else
                playMusic("/cover.mid");
            mapOffset = 4;
        } else {
            mapOffset = 0;
        }
        if (gridBuffer == null)
            gridBuffer = new int[15][3];
        if (backgroundImage == null)
            backgroundImage = Util.loadImage(new StringBuffer().append(picPath).append("menu.p").toString());
        if (menu == null) {
            menu = ActionSet.loadFromResource(new StringBuffer(actionPath).append("ui-kaishi.n").toString(),
                    new Image[] { Util.loadImage(new StringBuffer().append(actionPath).append("ui-kaishi-00.p").toString()),
                            Util.loadImage(new StringBuffer().append(actionPath).append("ui-kaishi-01.p").toString()),
                            Util.loadImage(new StringBuffer().append(actionPath).append("cg-1.p").toString()),
                            Util.loadImage(new StringBuffer().append(actionPath).append("cg-2.p").toString()) });
        }
        // filledStar and bgImage2 load together, so only filledStar is checked.
        if (filledStar == null) {
            filledStar = Util.loadImage(new StringBuffer().append(picPath).append("menu_music.p").toString());
            bgImage2 = Util.loadImage(new StringBuffer().append(picPath).append("menu_music_bg.p").toString());
        }
        if (arrowImages == null) {
            arrowImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                arrowImages[i] = Util.loadImage(
                        new StringBuffer().append(picPath).append("arrow_").append(i).append(".p").toString());
            }
        }
        mode = 0;
        // The state changes only after every asset is in place, so paint never sees a half-loaded
        // menu.
        screenState = 5;
    }

    /**
     * Each null check makes this safe to call again; releaseAssets nulls missionImage, so that
     * batch and the menu sprites reload, but coinIcon's batch is never released and loads only
     * once.
     */
    private void loadGameAssets() {
        frameCounter = 0;
        mode = 0;
        if (coinIcon == null) {
            coinIcon = Util.loadImage(new StringBuffer().append(picPath).append("qiehuan.p").toString());
            heartIcon = Util.loadImage(new StringBuffer().append(picPath).append("qiehuan1.p").toString());
            for (int i = 0; i < 3; i++) {
                buttons[i] = new ScrollingText("", 240, 1, font, font.getHeight() + 2);
            }
            cursorImage = Util.loadImage(new StringBuffer().append(picPath).append("liangkuang1.p").toString());
            cashBarImage2 = Util.loadImage(new StringBuffer().append(picPath).append("liangkuang3.p").toString());
            bossIcon = Util.loadImage(new StringBuffer().append(picPath).append("jiahao.p").toString());
        }
        if (missionImage == null) {
            missionImage = Util.loadImage(new StringBuffer().append(picPath).append("mission.p").toString());
            bagImage = Util.loadImage(new StringBuffer().append(picPath).append("bao.p").toString());
            ringImage3 = Util.loadImage(new StringBuffer().append(picPath).append("yingzi0.p").toString());
            coinImage = Util.loadImage(new StringBuffer().append(picPath).append("qian.p").toString());
            markerImage = Util.loadImage(new StringBuffer().append(picPath).append("jinengkuang.p").toString());
            bowImage = Util.loadImage(new StringBuffer().append(picPath).append("baoshi.p").toString());
            gemImage2 = Util.loadImage(new StringBuffer().append(picPath).append("baoshi0.p").toString());
            lockImage = Util.loadImage(new StringBuffer().append(picPath).append("renwu.p").toString());
            loadMenuSprites();
        }
        if (numberFont == null) {
            numberFont = Util.loadImage(new StringBuffer().append(picPath).append("ui_shuzi2.p").toString());
        }
        if (dialogImages == null) {
            dialogImages = new Image[3];
            for (int i = 0; i < dialogImages.length; i++) {
                dialogImages[i] = Util.loadImage(
                        new StringBuffer().append(picPath).append("ui_").append(i + 3).append(".p").toString());
            }
        }
        if (equipImage == null) // 装备界面
            equipImage = Util.loadImage(new StringBuffer().append(picPath).append("zhuangbei.p").toString());

        if (attackImage == null) // 攻击图标
            attackImage = Util.loadImage(new StringBuffer().append(picPath).append("gongji01.p").toString());

        if (sharedPanel == null) {
            sharedPanel = ActionSet.loadFromResource(new StringBuffer().append(actionPath).append("biaoqing.n").toString(),
                    new Image[] { Util.loadImage(new StringBuffer().append(actionPath).append("biaoqing.p").toString()) });
        }
    }

    private void releaseAssets() {
        missionImage = null;
        bagImage = null;
        ringImage3 = null;
        coinImage = null;
        markerImage = null;
        bowImage = null;
        gemImage2 = null;
        lockImage = null;
        releaseMenuSprites();
        equipImage = null;
        numberFont = null;
        dialogImages = null;
        // map and player are dereferenced unguarded, so this must only run after loadGameAssets
        // and a map load have set them.
        map.tileImages = null;
        map = null;
        logoImage = null;
        bgImage = null;
        if (attackMenu != null) {
            attackMenu.images = null;
            attackMenu = null;
        }
        if (sharedPanel != null) {
            sharedPanel.images = null;
            sharedPanel = null;
        }
        player.dispose();
        // Actors get onFrameEnd before the list is emptied; clearing first would skip them.
        for (int i = 0; i < actorList.size(); i++) {
            SpriteBase m;
            if ((m = (SpriteBase) actorList.elementAt(i)) != null) {
                m.onFrameEnd();
            }
        }
        animQueue.removeAllElements();
        spriteList.removeAllElements();
        effectList.removeAllElements();
        messageList.removeAllElements();
        effects.removeAllElements();
        actorList.removeAllElements();
        // The cache is cleared last, after every holder of images has dropped its references, so
        // the images can be collected.
        Resources.imageCache.clear();
    }

    private void loadMenuSprites() {
        if (mainPanel == null) {
            mainPanel = ActionSet.loadFromResource(new StringBuffer().append(actionPath).append("ui_menu1.n").toString(),
                    new Image[] { Resources.loadImage(new StringBuffer().append(actionPath).append("ui_menu1.p").toString()),
                            Resources.loadImage(new StringBuffer().append(actionPath).append("ui_menu1_1.p").toString()),
                            Resources.loadImage(new StringBuffer().append(actionPath).append("ui_menu1_2.p").toString()),
                            Resources.loadImage(new StringBuffer().append(actionPath).append("ui_menu1_3.p").toString()),
                            Resources.loadImage(new StringBuffer().append(actionPath).append("ui_menu1_4.p").toString()) });
        }
    }

    /**
     * The cache is cleared and a collection is requested only when the panel was actually loaded.
     */
    private void releaseMenuSprites() {
        if (mainPanel != null) {
            mainPanel.images = null;
            mainPanel = null;
            Resources.imageCache.clear();
            System.gc();
        }
    }

    /**
     * Returns to state 12 with every overlay flag cleared and the bag list emptied but kept.
     */
    private void resetState() {
        screenState = 12;
        confirmShown = false;
        menuOpen = false;
        bottomBarVisible = false;
        infoPanel = null;
        pendingName = null;
        if (bagItems != null)
            bagItems.removeAllElements();
    }

    /**
     * phase 0 means music off and returns before any player is made; otherwise phase indexes
     * levelPercents, so it must stay within 0 to 4.
     */
    private void playMusic(String path) {
        if (phase == 0) {
            return;
        }
        // A new path releases the old player so a fresh one is made below; the same path reuses
        // the player and just calls play again.
        if (!path.equals(currentMusic)) {
            currentMusic = path;
            if (phase > 0) {
                if (musicPlayer != null) {
                    musicPlayer.release();
                    musicPlayer = null;
                }
            }
        }
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer(-1);
        }
        musicPlayer.setVolume(levelPercents[phase]);
        musicPlayer.play();
    }

    /**
     * The check keeps a second call during loading from starting another loader thread.
     */
    private void startLoading() {
        if (screenState != 9) {
            isRunning = false;
            // State is reset before the thread starts, so it always begins from zero progress with
            // a new hint.
            loadProgress = 0;
            gridRows = Util.randomInt(hintMessages.length, true);
            screenState = 9;
            isLocked = false;
            loadingThread = null;
            loadingThread = new GameLoop(this);
            loadingThread.start();
            // serviceRepaints blocks until the loading screen has been painted, so it shows before
            // this method returns.
            repaint();
            serviceRepaints();
        }
    }
}
