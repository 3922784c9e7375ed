/*
 * Drives one on-screen character from an ActionSet. Its animation is chosen by action and
 * direction, and update steps frames each tick. Looping actions repeat, while one-shot actions
 * fall back to action 0. move applies the current frame's speed and, when a countdown runs out,
 * turns the sprite in a random direction. paint draws the current pose relative to a view origin,
 * plus an emote taken from GameCanvas.hitActions while emoteIndex is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActorSprite extends SpriteBase
{
	SpriteInfo info;
	public int variant;
	/**
	 * Calls to move or moveBy left before a random direction change.
	 */
	private int turnTimer;

	/**
	 * loadActions must run first, since the lines below read actionSet's animations and size.
	 */
	public ActorSprite(final int sid, final SpriteInfo info, final int tx, final int ty)
	{
		this.active = true;
		this.id = sid;
		this.info = info;
		this.kind = info.kind;
		this.sortId = this.info.code;
		this.x = tx;
		this.y = ty;
		this.homeX = tx;
		this.homeY = ty;
		this.loadActions(this.info.actionName, this.info.imageNames, this.info.paletteNames);
		// Animation 0 only seeds the fields until resetState loads the frame for action 0 and the
		// current direction.
		this.animation = this.actionSet.animations[0];
		this.width = this.actionSet.width;
		this.height = this.actionSet.height;
		this.resetState();
		this.randomizeTimer();
	}

	private void randomizeTimer()
	{
		// 30 plus GameUtil.randomBelow(15, true), so the sprite keeps a direction for roughly 30
		// to 45 moves.
		this.turnTimer = GameUtil.randomBelow(15, true) + 30;
	}
 
	public final void release()
	{
		if (this.actionSet != null)
		{
			// Dropping the images lets them be collected; paint skips drawing once actionSet is
			// null.
			this.actionSet.images = null;
			this.actionSet = null;
		}
	}
	
	/**
	 * Unfreezing also flags the canvas for a refresh. A sprite with a custom animation keeps it
	 * and is only moved to its last frame.
	 */
	public final void resetState()
	{
		if (this.frozen)
		{
			this.frozen = false;
			GameCanvas.instance.refreshNeeded = true;
		}
		if (!this.customAnimation)
		{
			this.frameIndex = 0;
			this.actionId = 0;
			this.actionState = 0;
			this.loadFrame();
			return;
		}
		this.frameIndex = this.animation.frameCount - 1;
	}
	
	/**
	 * Each call decrements turnTimer; at zero, setDirection picks one of 4 directions and rearms
	 * the timer.
	 */
	public final void move()
	{
		this.x += this.speedX;
		this.y += this.speedY;

		if (--this.turnTimer <= 0) {
			this.setDirection(GameUtil.randomBelow(4, true));
		}
	}
	
	/**
	 * Same turn countdown as move, but with an explicit offset instead of the frame speed.
	 */
	public final void moveBy(final int dx, final int dy)
	{
		this.x += dx;
		this.y += dy;
		if (--this.turnTimer <= 0)
		{
			this.setDirection(GameUtil.randomBelow(4, true));
		}
	}

	public final void setDirection(final int dir)
	{
		this.direction = dir;
		this.randomizeTimer();
	}
	
	/**
	 * Selects animation actionId*4+direction: action 2 facing 3 uses animation 11. The pose and
	 * speeds come from frameIndex. An out-of-range index is caught and the sprite's state is
	 * printed.
	 */
	private void loadFrame()
	{
		try
		{
			// four directions per action
			this.animation = this.actionSet.animations[(this.actionId << 2) + this.direction];
			this.pose = this.actionSet.poses[this.animation.poseIndices[this.frameIndex]];
			this.speedX = this.animation.speedX[this.frameIndex];
			// The current frame's speedX and speedY become the per-tick movement applied by
			// step.
			this.speedY = this.animation.speedY[this.frameIndex];
		}
		catch (Exception ex)
		{
			System.out.println("ID=" + this.id);
			System.out.println("sortID=" + this.sortId);
			System.out.println("actID=" + this.actionId);
			System.out.println("curDir=" + this.direction);
			System.out.println("curFrameIndex=" + this.frameIndex);
			System.out.println("frameNum=" + this.animation.frameCount);
			ex.printStackTrace();
		}
	}

	public final void update()
	{
		if (this.stopped)
		{
			return;
		}
		// The emote timer drops by 100 per call: 250 becomes 150, then 50, and the next call
		// clears the emote.
		if (this.emoteIndex >= 0 && this.emoteTimer >= 0)
		{
			if (this.emoteTimer >= 100)
			{
				this.emoteTimer -= 100;
			}
			else
			{
				this.emoteTimer = 0;
				this.emoteIndex = -1;
			}
		}
		// While frozen the emote still counts down, but frames don't advance.
		if (this.frozen)
		{
			return;
		}
		// The frame at frameIndex is loaded before the increment, so each call shows the current
		// frame and then points to the next.
		if (this.frameIndex < this.animation.frameCount - 1)
		{
			if (this.customAnimation)
			{
				this.animation = this.actionSet.animations[this.animIndex];
				this.pose = this.actionSet.poses[this.animation.poseIndices[this.frameIndex]];
			}
			else
			{
				this.loadFrame();
			}
			++this.frameIndex;
			return;
		}
		// The last frame is shown before a loop wraps to frame 0.
		if (this.customAnimation)
		{
			this.animation = this.actionSet.animations[this.animIndex];
			this.pose = this.actionSet.poses[this.animation.poseIndices[this.frameIndex]];
			// With holdLastFrame set, the sprite stays on the last frame instead of looping.
			if (!this.holdLastFrame)
			{
				this.frameIndex = 0;
			}
			return;
		}
		// One-shot actions end by falling back to action 0 through resetState.
		if (this.actionState != 0)
		{
			this.resetState();
			return;
		}
		this.loadFrame();
		this.frameIndex = 0;
		// A kind-12 sprite facing direction 2 turns to direction 1 and stops after one full loop;
		// later updates then return at once.
		if (this.kind == 12 && this.direction == 2)
		{
			this.direction = 1;
			this.stopped = true;
		}
	}
	
	/**
	 * Setting the current action again is ignored, so the animation doesn't restart. Actions 0 and
	 * 1 loop; any other action plays once.
	 */
	public final void setAction(final int action)
	{
		if (this.actionId == action)
		{
			return;
		}
		this.actionId = action;
		this.frameIndex = 0;
		if (this.actionId == 0 || this.actionId == 1)
		{
			this.actionState = 0;
		}
		else
		{
			this.actionState = 1;
		}
		this.loadFrame();
	}

	/**
	 * Screen position is world position minus view origin plus offset: x 100, ox 40, dx 8 draws at
	 * 68.
	 */
	public final void paint(final Graphics g, final int ox, final int oy, final int dx, final int dy)
	{
		if (this.actionSet == null)
		{
			return;
		}
		final int px = this.x - ox + dx;
		final int py = this.y - oy + dy;
		try {
			this.actionSet.drawPose(g, this.pose, px, py);
		} catch (Exception ex) { ex.printStackTrace(); System.out.println(this.info.actionName); System.out.println(this.info.imageNames[0]); }
		if (this.emoteIndex >= 0)
		{
			// The emote is drawn above the pose's top edge, raised by twice the emote set's
			// height.
			final int ty = py + this.pose.bounds.top - (GameCanvas.hitActions.height << 1);
			// The emote frame follows the global tick count, not the sprite's own frameIndex.
			GameCanvas.hitActions.drawAnimationFrame(g, this.emoteIndex, GameUtil.tickCount, px, ty);
		}
	}
	
	/**
	 * Tests the current pose's bounds, shifted to the sprite's position, against the given
	 * rectangle.
	 */
	public final boolean isInsideView(final int rx, final int ry, final int rw, final int rh)
	{
		final int cx = this.x + this.pose.bounds.left;
		final int cy = this.y + this.pose.bounds.top;
		return GameUtil.rectsOverlap(cx, cy, this.pose.bounds.width, this.pose.bounds.height, rx, ry, rw, rh);
	}
}
