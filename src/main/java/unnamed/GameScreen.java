package unnamed;

import com.fenroto.client.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for the paid-item purchase flow: paint() draws the current game.state, and run() polls
 * keys every 100 ms and advances that state until stopRequested is set.
 */
public final class GameScreen extends Canvas implements ResultListener,
        Updatable, Runnable {
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL);
    private MenuPanelState game = null;
    private OrderScreen dialog;
    static final String messages[] = {
        "精彩的剧情、丰富的任务、神兵利器尽在后续剧情，开启立即赠送10000金币和随身商店功能。",
        "经验双倍获取，使您体验飞速升级的感觉。",
        "连升5级并赠送1个天界石和1个全属性+20宝石。",
        "钱不够花？立即获得20000金币并赠送1个全属性+20宝石",
        "装备不够强力？立即获得3个高级彩色宝石全属性+20宝石并赠送1个天界石。",
        "想学到更多的技能吗？立即获得10点技能点数并赠送1个天界石和1个全属性+20宝石。"
    };

    private byte phase;

    private static boolean stopRequested;

    /**
     * heldKeys/pressed/released mirror the pending pair below; key events write only into
     * game.pendingPressedKeys and game.pendingReleasedKeys, so these stay zero here.
     */
    private int heldKeys;// 按住
    private int pressed;// 按下
    private int released;// 释放

    private int pendingPressed;// 按下
    private int pendingReleased;// 释放


    protected final synchronized void keyPressed(int code) {
        // Key presses are OR-ed into game.pendingPressedKeys as flag bits; run() copies and clears
        // them once per tick, so a press between two ticks is seen exactly once.
        int keyFlag = MenuPanelState.keyToFlag(code);
        game.pendingPressedKeys = game.pendingPressedKeys | keyFlag;
    }

    protected final synchronized void keyReleased(int code) {
        // Releases accumulate in game.pendingReleasedKeys the same way and are folded into
        // game.heldKeys on the next tick.
        int keyFlag = MenuPanelState.keyToFlag(code);
        game.pendingReleasedKeys = game.pendingReleasedKeys | keyFlag;
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(0x000000);
        // The fill and the soft-key clip use a fixed 240x320, which matches the size passed to
        // MenuPanelState in the constructor.
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(font);
        // The font set on the line above is replaced at once, so text is drawn in game.font.
        graphics.setFont(game.font);
        switch (game.state) {
            case 0: {
                int top = game.rowHeight + 2;
                game.drawBackground(graphics);
                game.drawHeader(graphics);
                // The clip keeps the scrolling text below the header bar; it is widened again
                // before the soft keys are drawn.
                graphics.setClip(0, top, game.width, game.contentHeight);
                if (game.textBox != null) {
                    // The text box is advanced from paint, so its scrolling runs at the repaint
                    // rate (about 10 per second).
                    game.textBox.updateScroll();
                    game.textBox.paint(graphics, 1, top);
                }
                break;
            }
            case 1: {
                int top = game.rowHeight + 2;
                game.drawBackground(graphics);
                game.drawHeader(graphics);
                graphics.setClip(0, top, game.width, game.contentHeight);
                break;
            }
            case 2:
                game.drawBackground(graphics);
                graphics.setColor(0xF5E78C);
                graphics.drawString("发送中请稍候", game.width >> 1, game.height >> 1,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            case 3: {
                game.drawBackground(graphics);
                graphics.setColor(0xF5E78C);
                // The three lines are spaced one lineHeight apart around the vertical middle, so
                // the middle line sits at height/2.
                int middle = game.height >> 1;
                graphics.drawString("购买成功！", game.width >> 1, middle - game.lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("请及时进行保存！", game.width >> 1, middle,
                        Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("继续游戏！", game.width >> 1, middle + game.lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 4:
                game.drawBackground(graphics);
                graphics.setColor(0xF5E78C);
                graphics.drawString("购买失败！", game.width >> 1, game.height >> 1,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
        // soft key labels
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x0066FF);
        int bottom = game.height - 2;
        graphics.drawString(game.leftLabel, 5, bottom, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(game.rightLabel, game.width - 5, bottom, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void reset() {
        render();
    }

    public final void render() {
        game.reset();
        // stopRequested is static, so this ends whichever run() loop is active on its next tick.
        stopRequested = true;
    }

    public final void update() {
        stopRequested = true;
        GameCanvas.instance.applyPurchase();
        game.reset();
    }

    public final void run() {
        while (true) {
            try {
                while (true) {
                    // Return control to the main canvas and unpause it; the loop thread ends here.
                    if (stopRequested) {
                        stopRequested = false;
                        GameMidlet.display.setCurrent(GameMidlet.canvas);
                        GameCanvas.smsPending = false;
                        return;
                    }
                    // Copy and clear the pending bits in one step so each press counts for a
                    // single tick.
                    pressed = pendingPressed;
                    released = pendingReleased;
                    heldKeys = heldKeys | pressed;
                    heldKeys = heldKeys & ~released;
                    pendingPressed = 0;
                    pendingReleased = 0;

                    // The menu state's pending pressed and released bits are copied and cleared
                    // under the lock the key events take.
                    synchronized (this) {
                        game.pressedKeys = game.pendingPressedKeys;
                        game.releasedKeys = game.pendingReleasedKeys;
                        game.heldKeys |= game.pressedKeys;
                        game.heldKeys &= ~game.releasedKeys;
                        game.pendingPressedKeys = 0;
                        game.pendingReleasedKeys = 0;
                    }

                    switch (game.state) {
                        case 0:
                        case 1:
                            // Key flag 4 confirms and starts sending; flag 8 hands back to the
                            // listener.
                            if (game.isKeyPressed(4)) {
                                game.startSending();
                                game.setState((byte) 2);
                                break;
                            }
                            if (game.isKeyPressed(8)) {
                                game.listener.reset();
                            }
                            break;
                        case 2:
                            // Wait until sending finishes, then show the success (3) or failure
                            // (4) screen.
                            if (game.sendDone) {
                                if (game.sendSucceeded) {
                                    game.setState((byte) 3);
                                    break;
                                }
                                game.setState((byte) 4);
                            }
                            break;
                        case 3:
                            if (game.isKeyPressed(4)) {
                                // A negative remainingCount means another message is needed: go
                                // back to state 0 with a fresh text showing purchaseCount = 1 and
                                // grant the reward for the message already sent.
                                if (game.remainingCount < 0) {
                                    game.setState((byte) 0);
                                    GameCanvas.purchaseCount = 1;
                                    GameCanvas.instance.applyPurchase();
                                    String text = messages[0];
                                    // Content height is the screen minus the top and bottom bars
                                    // (rowHeight each) and a 4 px margin.
                                    game.contentHeight = game.height - (game.rowHeight << 1) - 4;
                                    String content;
                                    if (GameCanvas.smsResult == 0) {
                                        content = text
                                                + "只需信息费4元，需发送2条短信，2元/条（不含通信费）。已发送"
                                                + GameCanvas.purchaseCount
                                                + "条\n资费说明：您将选择使用由示例服务商提供的精品彩信点播业务，信息费2元/条，继续点击点播开始享受服务，返回则不扣费，客服电话：01000000001";
                                    } else {
                                        content = text
                                                + "只需信息费2元，需发送1条短信，2元/条（不含通信费）。\n资费说明：您将选择使用由示例服务商提供的精品彩信点播业务，信息费2元/条，继续点击点播开始享受服务，返回则不扣费，客服电话：01000000001";
                                    }
                                    game.textBox = null;
                                    game.textBox = new ScrollingText(content, game.width - 2,
                                            game.contentHeight, 3, game.lineHeight, game.font);
                                    break;
                                }
                                game.listener.update();
                            }
                            break;
                        case 4:
                            if (game.isKeyPressed(4)) {
                                game.listener.render();
                            }
                            break;
                        default:
                            break;
                    }

                    this.repaint();
                    // A 100 ms tick gives about 10 logic updates and repaints per second.
                    Thread.sleep(100L);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public GameScreen() {
        setFullScreenMode(true);
        game = new MenuPanelState(240, 320, this, GameMidlet.midletInstance);
    }

    /**
     * Shows the order screen for the current GameCanvas.smsResult (0 to 5) and starts the polling
     * thread; any other stage starts the thread without showing a dialog.
     */
    public final void startStage() {

        phase = 0;

        switch (GameCanvas.smsResult) {
            case 0:
                /* 后续剧情，开启立即赠送10000金币和随身商店功能 */

                dialog = new OrderScreen(GameMidlet.midletInstance,
                        GameMidlet.canvas, "136", "005", "03", "107", 4, "后续剧情，开启立即赠送10000金币", "后续剧情，开启立即赠送10000金币", "01000000000");
                dialog.setListener(this);
                Display.getDisplay(GameMidlet.midletInstance).setCurrent(dialog);
                break;

            case 1:
                /* 经验双倍获取，使您体验飞速升级的感觉。 */
                dialog = new OrderScreen(GameMidlet.midletInstance,
                        GameMidlet.canvas, "136", "005", "03", "107", 2, "经验双倍获取", "经验双倍获取", "01000000000");
                dialog.setListener(this);
                Display.getDisplay(GameMidlet.midletInstance).setCurrent(dialog);
                break;

            case 2:
                /* 连升5级并赠送1个天界石和1个全属性+20宝石。 */
                dialog = new OrderScreen(GameMidlet.midletInstance,
                        GameMidlet.canvas, "136", "005", "01", "107", 2, "立即得到连升5级的效果", "立即得到连升5级的效果", "01000000000");
                dialog.setListener(this);
                Display.getDisplay(GameMidlet.midletInstance).setCurrent(dialog);
                break;

            case 3:
                /* 钱不够花？立即获得20000金币并赠送1个全属性+20宝石 */
                dialog = new OrderScreen(GameMidlet.midletInstance,
                        GameMidlet.canvas, "136", "005", "01", "107", 2, "获得200000金币", "获得200000金币", "01000000000");
                dialog.setListener(this);
                Display.getDisplay(GameMidlet.midletInstance).setCurrent(dialog);


                // Only stage 3 saves and moves the game to state 12 when a reward is pending.
                if (GameCanvas.soundEnabled) {
                    GameCanvas.soundEnabled = false;
                    GameCanvas.saveSettings();
                    GameCanvas.screenState = 12;
                }

                break;

            case 4:
                /* 装备不够强力？立即获得3个高级彩色宝石全属性+20宝石并赠送1个天界石。 */
                dialog = new OrderScreen(GameMidlet.midletInstance,
                        GameMidlet.canvas, "136", "005", "01", "107", 2, "获得2个高级彩色宝石全属性+20宝石并赠送10个天界石", "获得2个高级彩色宝石全属性+20宝石并赠送10个天界石", "01000000000");
                dialog.setListener(this);
                Display.getDisplay(GameMidlet.midletInstance).setCurrent(dialog);

                break;

            case 5:
                /* 想学到更多的技能吗？立即获得10点技能点数并赠送1个天界石和1个全属性+20宝石。 */
                dialog = new OrderScreen(GameMidlet.midletInstance,
                        GameMidlet.canvas, "136", "005", "01", "107", 2, "获得10点技能点数", "获得10点技能点数", "01000000000");
                dialog.setListener(this);
                Display.getDisplay(GameMidlet.midletInstance).setCurrent(dialog);
                break;
        }

        // A new thread is started on each call, so calls must not overlap, or two loops share the
        // same key state.
        new Thread(this).start();
    }


    public final void onResult(boolean success) {
        System.out.println("arg0 =" + success);
        if (success) {
            dialog = null;
            GameCanvas.instance.applyPurchase();
            // The value from returnState is overwritten on the next line, so both branches end in
            // state 27.
            GameCanvas.screenState =  GameCanvas.returnState;
            GameCanvas.screenState = 27;
            GameCanvas.smsPending = false;
        } else {
            dialog = null;
            GameCanvas.screenState =  GameCanvas.returnState;
            GameCanvas.screenState = 27;
            GameCanvas.smsPending = false;
        }
        
    }


}
