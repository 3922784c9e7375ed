/*
 * Parses a compressed binary animation set and draws its poses and animations onto a Graphics.
 * Loading goes loadFromResource, then loadCompressed, then read: the raw bytes are read fully,
 * decompressed and parsed, and any exception is printed and turned into a null result. The stream
 * holds, in order: per-image frame rectangles, poses made of positioned image parts with optional
 * hit and attack boxes, the set's width and height, and animations listing pose indices with
 * per-frame speeds and flags. The drawing methods then index poses, frame rectangles and the
 * caller's images by these parsed numbers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionSet
{
	/**
	 * Must equal the number of images passed in, because each pose part picks its image by index
	 * into that array.
	 */
	private byte imageCount;
	private short[] frameCounts;
	/**
	 * Per image, the source rectangles of its frames, indexed by frame number; frameCounts holds
	 * each row's length.
	 */
	private Bounds[][] frameRects;
	private short poseCount;
	public Pose[] poses;
	public short animCount;
	public TextPager[] animations;
	public int width;
	public int height;
	public Image[] images;
	
	private ActionSet()
	{
		super();
	}
	
	/**
	 * The whole buffer is decompressed before parsing; any failure is printed and gives null.
	 */
	private static ActionSet loadCompressed(byte[] src, final Image[] imgs)
	{
		try
		{
			src = Decompressor.decompress(src);
			final ByteArrayInputStream bin = new ByteArrayInputStream(src);
			final ActionSet ret = read(bin, imgs);
			return ret;	
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null if the resource can't be read or parsed, so callers must check the result.
	 */
	public static ActionSet loadFromResource(final String f, final Image[] i)
	{
		try
		{
			System.out.println("loading actionFile = " + f);
			final InputStream in = "".getClass().getResourceAsStream(f);
			byte[] b = GameUtil.readAllBytes(in);
			return loadCompressed(b, i);
		} catch (Exception ex) { ex.printStackTrace(); }
		return null;
	}
	
	private static ActionSet read(final InputStream in, final Image[] imgs)
	{
		try
		{
			final ActionSet ret = new ActionSet();
			final DataInputStream din = new DataInputStream(in);
			ret.imageCount = din.readByte();
			// A count mismatch is thrown here and caught below, so read returns null rather than a
			// set whose image indexes point past imgs.
			if (ret.imageCount != imgs.length)
			{
				throw new Exception("Action Image Num Error");
			}
			ret.frameCounts = new short[ret.imageCount];
			ret.frameRects = new Bounds[ret.imageCount][];
			for (int i = 0; i < ret.imageCount; ++i)
			{
				ret.frameCounts[i] = din.readShort();
				ret.frameRects[i] = new Bounds[ret.frameCounts[i]];
				for (int j = 0; j < ret.frameCounts[i]; ++j)
				{
					ret.frameRects[i][j] = new Bounds();
					ret.frameRects[i][j].left = din.readShort();
					ret.frameRects[i][j].top = din.readShort();
					// Frame width and height are unsigned bytes (0 to 255), while left and top are
					// signed shorts.
					ret.frameRects[i][j].width = (din.readByte() & 0xFF);
					ret.frameRects[i][j].height = (din.readByte() & 0xFF);
				}
			}
			ret.poseCount = din.readShort();
			ret.poses = new Pose[ret.poseCount];
			for (int i = 0; i < ret.poseCount; ++i)
			{
				// Unsigned byte, so a pose has 0 to 255 parts.
				final short partCount = (short)(din.readByte() & 0xFF);
				ret.poses[i] = new Pose(partCount);
				final Pose p = ret.poses[i];
				for (int j = 0; j < p.partCount; ++j)
				{
					// Each part record is 7 bytes: image byte, frame short, transform byte, then x
					// and y offset shorts.
					p.imageIndexes[j] = din.readByte();
					p.frameIndexes[j] = din.readShort();
					p.transforms[j] = din.readByte();
					p.offsetsX[j] = din.readShort();
					p.offsetsY[j] = din.readShort();
				}
				// A true flag means a box list follows: an int count, then four shorts per box.
				// Without the flag the array has one null entry.
				if (din.readBoolean())
				{
					final int count = din.readInt();
					p.hitBoxes = new Bounds[count];
					for (int j = 0; j < count; ++j)
					{
						p.hitBoxes[j] = new Bounds();
						p.hitBoxes[j].left = din.readShort();
						p.hitBoxes[j].top = din.readShort();
						p.hitBoxes[j].width = din.readShort();
						p.hitBoxes[j].height = din.readShort();
					}
				}
				else
				{
					p.hitBoxes = new Bounds[1];
				}
				if (din.readBoolean())
				{
					final int count = din.readInt();
					p.attackBoxes = new Bounds[count];
					for (int j = 0; j < count; ++j)
					{
						p.attackBoxes[j] = new Bounds();
						p.attackBoxes[j].left = din.readShort();
						p.attackBoxes[j].top = din.readShort();
						p.attackBoxes[j].width = din.readShort();
						p.attackBoxes[j].height = din.readShort();
					}
				}
				else
				{
					p.attackBoxes = new Bounds[1];
				}
				// The overall bounds are always present and are what ActorSprite uses for culling
				// and emote placement.
				p.bounds.left = din.readShort();
				p.bounds.top = din.readShort();
				p.bounds.width = din.readShort();
				p.bounds.height = din.readShort();
			}
			// The set's width and height are unsigned bytes.
			ret.width = (din.readByte() & 0xFF);
			ret.height = (din.readByte() & 0xFF);
			ret.animCount = din.readShort();
			ret.animations = new TextPager[ret.animCount];
			for (int i = 0; i < ret.animCount; ++i)
			{
				// The frame count is an unsigned byte; the TextPager constructor sizes the
				// per-frame arrays that the loop below fills.
				ret.animations[i] = new TextPager((short)(din.readByte() & 0xFF));
				final TextPager t = ret.animations[i];
				for (int j = 0; j < t.frameCount; ++j)
				{
					// Each frame record is a pose index, x and y speed shorts, and two boolean
					// flags.
					t.poseIndices[j] = din.readShort();
					t.speedX[j] = din.readShort();
					t.speedY[j] = din.readShort();
					t.canAttack[j] = din.readBoolean();
					t.canStrike[j] = din.readBoolean();
				}
			}
			din.close();
			// The images are not in the stream; they are attached after a successful parse.
			ret.images = imgs;
			return ret;
		} catch (Exception ex) { ex.printStackTrace(); }
		return null;
	}

	/**
	 * No range check: idx must be a valid pose index.
	 */
	public final void drawPoseIndex(final Graphics g, final int idx, final int x, final int y)
	{
		this.drawPose(g, this.poses[idx], x, y);
	}
	
	public final void drawPose(final Graphics g, final Pose p, final int x, final int y)
	{
		if (p == null) {
			return;
		}
		for (int i = 0; i < p.partCount; ++i) {
			final byte img = p.imageIndexes[i];
			final short frm;
			// Parts whose frame index is past that image's frame count are skipped, as are parts
			// whose image is null.
			if ((frm = p.frameIndexes[i]) < this.frameCounts[img])
			{
				final Bounds r = this.frameRects[img][frm];
				if (this.images[img] != null)
				{
					GameUtil.drawRotatedRegion(g, this.images[img], r.left, r.top, r.width, r.height, p.transforms[i], x + p.offsetsX[i], y + p.offsetsY[i]);
				}
			}
		}
	}

	/**
	 * Returns true when the drawn frame is the animation's last, so callers can tell a loop has
	 * finished.
	 */
	public final boolean drawAnimationFrame(final Graphics g, int anim, final int tFrame, final int x, final int y)
	{
		if (anim < 0)
		{
			anim = 0;
		} 
		else if (anim >= this.animations.length)
		{
			anim = this.animations.length - 1;
		}
		final int count = this.animations[anim].poseIndices.length;
		// The tick wraps around the animation: with 4 frames, tFrame 6 draws frame 2 (false) and
		// tFrame 7 draws frame 3 (true).
		final int t = Math.abs(tFrame) % count;
		this.drawPose(g, this.poses[this.animations[anim].poseIndices[t]], x, y);
		if (t == count - 1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike drawPose, this also skips parts whose image index is past imageCount.
	 */
	public final void drawPoseFlipped(final Graphics g, final Pose p, final int x, final int y, final boolean flipX)
	{
		if (p == null)
		{
			return;
		}
		for (int i = 0; i < p.partCount; ++i)
		{
			final byte img = p.imageIndexes[i];
			final short frm = p.frameIndexes[i];
			if (img >= this.imageCount)
			{
				continue;
			}
			if (frm >= this.frameCounts[img])
			{
				continue;
			}
			final Bounds r = this.frameRects[img][frm];
			int dx = p.offsetsX[i];
			int transform = p.transforms[i];
			if (flipX)
			{
				// mirror the part within the set's width
				dx = -p.offsetsX[i] - r.width + this.width;
				transform = GameUtil.mirrorTransform(p.transforms[i]);
			}
			if (this.images[img] != null)
			{
				GameUtil.drawRotatedRegion(g, this.images[img], r.left, r.top, r.width, r.height, transform, x + dx, y + p.offsetsY[i]);
			}
		}
	}
	
	/**
	 * Both indexes are clamped, not wrapped: frame 9 of a 4-frame animation draws frame 3.
	 */
	public final void drawAnimationAt(final Graphics g, int anim, int frame, final int x, final int y, final boolean mirror)
	{
		if (anim < 0)
		{
			anim = 0;
		} 
		else if (anim >= this.animations.length)
		{
			anim = this.animations.length - 1;
		}
		if (frame < 0)
		{
			frame = 0;
		} 
		else if (frame >= this.animations[anim].poseIndices.length)
		{
			frame = this.animations[anim].poseIndices.length - 1;
		}
		this.drawPoseFlipped(g, this.poses[this.animations[anim].poseIndices[frame]], x, y, mirror);
	}
}
