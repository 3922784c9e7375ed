/*
 * Stand-in for the order dialog of the SMS billing SDK, which is not part of this project and is
 * not rebuilt here. It shows the product, price and texts with OK/Cancel soft keys, and on either
 * key returns the display to the screen it was given and reports unpaid to its listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class OrderScreen extends Canvas {
    private final MIDlet midlet;
    private final Displayable returnTo;
    private final int price;
    private final String productName;
    private final String description;
    private final String servicePhone;
    private ResultListener listener;
    private boolean paid;

    public OrderScreen(MIDlet midlet, Displayable returnTo, String cpId, String gameId,
            String actionId, String modelId, int price, String productName, String description,
            String servicePhone) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.returnTo = returnTo;
        this.price = price;
        this.productName = productName;
        this.description = description;
        this.servicePhone = servicePhone;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /** For tests only: makes the OK key answer paid. Nothing in the game calls it. */
    void setPaid(boolean paid) {
        this.paid = paid;
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        int y = 4;
        String[] lines = {productName, "价格：" + price + "元", description, "客服电话：" + servicePhone};
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight() + 4;
        }
        g.drawString("确定", 4, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("取消", getWidth() - 4, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int code) {
        // Left soft key (flag 4) is OK, right soft key (flag 8) is Cancel.
        int flag = MenuPanelState.keyToFlag(code);
        if (flag == 4 || flag == 8) {
            Display.getDisplay(midlet).setCurrent(returnTo);
            if (listener != null) {
                listener.onResult(flag == 4 && paid);
            }
        }
    }
}
