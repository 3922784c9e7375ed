/*
 * Holds the layout, key-flag and label state of a menu panel and draws its backdrop. setState
 * picks the two labels from the mode. keyToFlag turns key codes into the bits that isKeyPressed
 * tests against heldKeys. startSending hands this object to a new WorkerThread, and sendDone and
 * sendSucceeded are cleared by the constructor and reset.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuPanelState
{
	final Font font;
	final int lineHeight;
	final int rowHeight;
	byte state;
	int pendingPressedKeys;
	int heldKeys;
	byte remainingCount;
	private String title;
	String leftLabel;
	String rightLabel;
	int width;
	int height;
	int pendingReleasedKeys;
	private byte pendingMode;
	int pressedKeys;
	int releasedKeys;
	int contentHeight;
	ScrollingText textBox;
	boolean sendDone;
	boolean sendSucceeded;
	Updatable listener;
	private final int sampleCharWidth;
    
    public MenuPanelState(final int width, final int height, final Updatable host, final MIDlet midlet) {
        super();
        // Row height is the font height plus 10 pixels; for a 16-pixel font, rows are 26 pixels
        // high.
        this.font = Font.getFont(32, 0, 8);
        this.sampleCharWidth = this.font.charWidth('\u4f60');
        this.lineHeight = this.font.getHeight();
        this.width = 240;
        this.height = 320;
        this.rowHeight = this.lineHeight + 10;
        this.title = "";
        this.leftLabel = "";
        this.rightLabel = "";
        this.sendDone = false;
        this.sendSucceeded = false;
        this.listener = null;
		// contentHeight below depends on these values, so they must be set first: with 26-pixel
		// rows it is 320 - 52 - 4 = 264.
		this.width = 240;
		this.height = 320;
        // The height minus the two bars and 4 pixels.
        this.contentHeight = this.height - (this.rowHeight << 1) - 4;
		this.listener = host;
    }
    
    public final void reset()
    {
    	this.setState((byte)0);
    	this.remainingCount = 0;
    	this.pendingMode = 0;
    	this.sendDone = false;
    }
    
    /**
     * Modes 0 and 1 set both labels, 3 and 4 only the left one, and 2 clears both; any other mode
     * leaves the labels unchanged.
     */
    void setState(final byte m)
    {
    	this.state = m;
    	switch (this.state)
    	{
    		case 3:
    		case 4:
    		{
    			this.setLabels("\u786e\u5b9a", "");
    			break;
    		}
    		case 0:
    		{
    			this.setLabels("\u786e\u5b9a", "\u53d6\u6d88");
    			break;
    		}
    		case 1:
    		{
    			this.setLabels("\u786e\u5b9a", "\u53d6\u6d88");
    			break;
    		}
    		case 2:
    		{
    			this.setLabels("", "");
    			break;
    		}
    	}
    }
    
    static int keyToFlag(final int key)
    {
    	// Negative codes use their magnitude, so -6 and 6 both map to 4; unlisted keys give 0,
    	// which isKeyPressed never matches.
    	final int kn = (key > 0) ? key : (-key);
    	switch (kn)
    	{
    		// Keys 1, 2, 6 and 7 map to the single bits 1, 2, 4 and 8 tested by isKeyPressed.
    		case 6:
    		{
    			return 4;
    		}
    		case 7:
    		{
    			return 8;
    		}
    		case 1:
    		{
    			return 1;
    		}
    		case 2:
    		{
    			return 2;
    		}
    		default:
    		{
    			return 0;
    		}
    	}
    }
    
    final boolean isKeyPressed(final int f)
    {
    	return (this.heldKeys & f) != 0x0;
    }

    /**
     * Fills the whole panel, then draws bars of rowHeight at top and bottom, each with a dividing
     * line.
     */
    void drawBackground(final Graphics g)
    {
    	g.setColor(26367);
        g.fillRect(0, 0, this.width, this.height);
    	g.setColor(16750848);
        g.fillRect(0, 0, this.width, this.rowHeight);
        g.setColor(-1);
        g.drawLine(0, this.rowHeight, this.width, this.rowHeight);
        g.setColor(16750848);
        g.fillRect(0, this.height - this.rowHeight, this.width, this.rowHeight);
        g.setColor(-1);
        g.drawLine(0, this.height - this.rowHeight, this.width, this.height - this.rowHeight);
    }
    
    void drawHeader(final Graphics g)
    {
        this.drawBackground(g);
    	g.setColor(26367);
    	// The y value parses as (rowHeight - lineHeight) >> 1, which centres the text in the top
    	// bar: a 10-pixel gap gives y 5. Anchor 17 is HCENTER|TOP.
    	g.drawString(this.title, this.width >> 1, this.rowHeight - this.lineHeight >> 1, 17);
    }
    
    private void setLabels(final String l, final String r)
    {
        this.leftLabel = l;
        this.rightLabel = r;
    }

    void startSending()
    {
        // Each call starts a new thread.
        new WorkerThread(this).start();
    }
    
    /**
     * The arguments aren't read; each call increments remainingCount and returns true.
     */
    boolean handleAction(final String s, final String s2)
    {
    	++this.remainingCount;
    	return true;
    }
    
}
