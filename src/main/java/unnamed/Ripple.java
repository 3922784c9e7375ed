/*
 * Shows a marker that hops upward on its first ten draws and then rests, with a shadow kept at its
 * starting height. It counts as near a point only once it has settled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ripple
{
	/**
	 * Used from the end, one per draw: y first drops by 20, rising on screen, then falls back. The
	 * offsets sum to 0, so the marker ends at baseY.
	 */
	private static final byte[] BOB_OFFSETS = new byte[] { -20, -14, -9, -5, -1, 1, 5, 9, 14, 20 };
	private int kind;
	private int index;
	private int x;
	private int y;
	private int baseY;
	private int dx;
	private int bobFrames;
	private int level;

	public Ripple(final int type, final int idx, final int lvl, final int x, final int y)
	{
		this.kind = type;
		this.index = idx;
		this.level = lvl;
		this.x = x;
		this.y = y;
		this.baseY = this.y;
		// Horizontal drift per hop, applied only while it is hopping.
		this.dx = GameUtil.randomInRange(-2, 2);
		this.bobFrames = Ripple.BOB_OFFSETS.length;
	}
	
	public final void draw(final Graphics g, final Image filledImage, final Image shadowImage, final Image emptyImage, final int tx, final int ty)
	{
		if (this.bobFrames > 0)
		{
			--this.bobFrames;
			this.x += this.dx;
			this.y -= Ripple.BOB_OFFSETS[this.bobFrames];
		}
		// Anchor 3 centres the images. The shadow stays 4 pixels below the starting height while
		// the marker moves.
		g.drawImage(shadowImage, this.x - tx, this.baseY - ty + 4, 3);
		if (this.kind == 0)
		{
			g.drawImage(emptyImage, this.x - tx, this.y - ty, 3);
		}
		else
		{
			g.drawImage(filledImage, this.x - tx, this.y - ty, 3);
		}
	}
	
	public final int getKind()
	{
		return this.kind;
	}
	
	public final int getIndex()
	{
		return this.index;
	}
	
	public final boolean isNear(final int px, final int py)
	{
		if (this.bobFrames > 0)
		{
			return false;
		}
		final int dx = Math.abs(this.x - px);
		final int dy = Math.abs(this.y - py);
		// A squared distance below 257 means within 16 pixels, since 16 squared is 256.
		return dx * dx + dy * dy < 257;
	}
	
	public final int getLevel()
	{
		return this.level;
	}
}
