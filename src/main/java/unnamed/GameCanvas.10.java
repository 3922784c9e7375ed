package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game main canvas
public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {

	private Thread thread;
	public static GameCanvas instance;
	private final Font font = KeyState.gameFont;
	private final int fontHeight = font.getHeight();
	private final int chineseCharWidth = font.charWidth('\u4f60');
	public static byte screenState;
	private Image overlayImage;
	private byte subState;
	private Image filledStar;
	private Image bgImage2;
	private byte phase;

	private final byte[] levelPercents = {0, 25, 50, 75, 100};
	private final String[] volumeLabels = {"\u97f3\u91cf\u8bbe\u7f6e", "\u5f00", "\u5173"};
	private String shopUrl = "http://wap.games.example/game.jsp";
	private final String[] saveSlotNames = {"\u81ea\u52a8\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863"};
	private int[] saveSlotIds = {-1, -1, -1};
	private int scrollX = 0;
	private int scrollY2 = 0;
	public static boolean soundOn;

	private TileMap map;
	private int cameraX2;
	private int cameraY;
	private int[] minimapData;
	private int dead;
	private int columnCount;
	private boolean autoBattle;
	private String currentScript;
	byte displayMode;
	private int cameraX3;
	private int agility;
	private SpriteBase[] sprites;
	private boolean attackPending;
	private String errorMessage;
	private int menuWidth;
	private int menuHeight;
	private int hudTop = font.getHeight();
	private int panelHeight = 182;
	private byte bannerTimer;
	private final int barHeight = font.getHeight() + 10;
	private int bannerOffset;
	private String bannerText;
	private ScrollingText[] buttons = new ScrollingText[3];
	private int[][] counters = new int[2][3];
	private int charPixelsShown = 0;
	private int lineIndex = 0;
	private String titleText;
	private int killCount;
	private int selectedRow;
	private int ammo;
	private int gold;
	private int craftCursor;
	private Image[] arrowImages;
	private boolean bottomBarVisible;
	private Image numberFont;
	private static Image[] dialogImages;
	private final int originX;
	private final int originY;
	private final int boardY;
	private final int boardSize;
	private Vector actorList = new Vector<>(100, 20);
	private Vector spriteList = new Vector<>(20, 5);
	private Vector actionList = new Vector<>(5, 1);
	private int cameraX;
	private byte animOffset;
	public Player2 player;
	private boolean animating;
	static final String[] eventKeys = {"event", "stageID"};
	private Image coinIcon;
	private Image heartIcon;
	private int gridSize;
	private int hpBarWidth = 100, rowHeight = 11, barWidth = 80, iconSize = 11, cardTimeout = 60, mapLevel = 2;
	private Image coinImage, bagImage, ringImage3, markerImage;
	private Image bannerImage;

	private void drawVolumeMenu(Graphics graphics) {
		drawRegion(graphics, originX, originY, boardY, boardSize);
		graphics.setClip(originX, originY, boardY, boardSize);
		graphics.setColor(0x884022);
		KeyState.prepareGraphics(graphics);
		GameUtil.drawCenteredText(graphics, volumeLabels[0], 240, originY + 10, -1, font);
		if (phase > 0) {
			GameUtil.drawCenteredText(graphics, volumeLabels[1], 240, originY + 140, -1, font);
		} else {
			GameUtil.drawCenteredText(graphics, volumeLabels[2], 240, originY + 140, -1, font);
		}
		// Shift binds looser than subtraction, so this is (boardY - 69) / 2. The four bars sit 20
		// px apart and are 9 px wide, so the row spans 3*20 + 9 = 69 px. boardY acts as the board
		// width here.
		int startX = originX + (boardY - 60 - 9 >> 1);
		int centerY = originY + (boardSize >> 1);

		for (int i = 0; i < 4; i++) {
			drawClippedImage(graphics, bgImage2, startX + i * 20, centerY, i * 9, 0, 9, 14);
			// phase runs from 0 to 4, bounded by levelPercents.length - 1, and fills that many of
			// the four bars.
			if (i < phase) {
				drawClippedImage(graphics, filledStar, startX + i * 20, centerY, i * 9, 0, 9, 14);
			}
		}

		// The clip is restored here because the bar loop left it narrowed to the last bar.
		graphics.setClip(originX, originY, boardY, boardSize);
		if (phase > 0) {
			// The left arrow appears only above phase 0, and the right arrow only below the top
			// level. halfTickCount % 3 nudges each arrow 0 to 2 px outward to make it twitch. The
			// vertical term centres the arrow on the 14 px bar.
			GameUtil.drawRotatedRegion(graphics, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 0,
					startX - 15 - arrowImages[1].getWidth() - GameUtil.halfTickCount % 3, centerY + (14 - arrowImages[1].getHeight() >> 1));
		}

		if (phase < levelPercents.length - 1) {
			GameUtil.drawRotatedRegion(graphics, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 2,
					startX + 24 + 60 + GameUtil.halfTickCount % 3, centerY + (14 - arrowImages[1].getHeight() >> 1));
		}

		drawBanner(graphics);
	}

	private void drawWorld(Graphics graphics) {
		int currentStage;
		if (map != null) {
			TileMap tileMap = map;
			int tmpX = 0;
			int tmpY = 0;
			Graphics clipGfx = graphics;
			TileMap tiles = tileMap;
			clipGfx.setClip(0, 0, tiles.viewWidth, tiles.viewHeight);
			short scrollX = tiles.scrollX;
			short scrollY = tiles.scrollY;
			int baseX = scrollX + tiles.offsetX;
			int baseY = scrollY + tiles.offsetY;
			// When mapType is 1 the map is a list of placed tile images, with the high nibble of
			// each type picking the image. Any other type is filled with the mapFlags colour and
			// then drawn with the back layer.
			if (tiles.mapType == 1) {
				for (int i = 0; i < tiles.animTypes.length; i++) {
					Image image = tiles.tileImages[TileMap.highNibble((int) tiles.animTypes[i])];
					if (GameUtil.rectsOverlap(baseX, baseY, tiles.viewWidth, tiles.viewHeight,
							tiles.animX[i], tiles.animY[i], image.getWidth(), image.getHeight())) {
						GameUtil.drawRotatedImage(clipGfx, image,
								tmpX + (tiles.animX[i] - baseX),
								tmpY + (tiles.animY[i] - baseY),
								TileMap.tileTransform(tiles.animTypes[i]));
					}
				}
			} else {
				clipGfx.setColor(tiles.mapFlags);
				clipGfx.fillRect(0, 0, tiles.viewWidth, tiles.viewHeight);
				tiles.draw(clipGfx, 0, 0, false);
			}

			Graphics spriteGfx = graphics;
			GameCanvas self = this;
			SpriteBase swapBuf;

			int bottom;
			int spriteIndex;
			int i;
			// Kinds 4 and 5 are painted before the ripples and the depth-sorted sprites, so those
			// draw over them.
			for (spriteIndex = 0; spriteIndex < this.spriteList.size(); spriteIndex++) {
				if ((swapBuf = (SpriteBase) this.spriteList.elementAt(spriteIndex)) != null && !swapBuf.dead
						&& (swapBuf.spriteKind == 4 || swapBuf.spriteKind == 5)) {
					i = self.cameraX2;
					bottom = self.cameraY;
					swapBuf.paint(spriteGfx, i, bottom, this.map.getOffsetX(), this.map
							.getOffsetY());
				}
			}

			Graphics rippleGfx = spriteGfx;
			GameUtil.resetClip(rippleGfx, 240, 320);

			Ripple ripple;
			for (int bottom2 = 0; bottom2 < this.actionList.size(); bottom2++) {
				(ripple = (Ripple) this.actionList.elementAt(bottom2)).draw(rippleGfx, this.bagImage, this.ringImage3,
						this.coinImage,
						this.cameraX2 + this.map.getOffsetX(),
						this.cameraY + this.map.getOffsetY());
				if (ripple.isNear(this.player.posX + 6, this.player.posY + 3)) {
					this.player.collect(ripple);
					// The index is stepped back after the removal so the element that shifts into
					// this slot is not skipped. A ripple is collected when it is near a point
					// offset (+6, +3) from the player's position.
					this.actionList.removeElementAt(bottom2);
					--bottom2;
				}
			}

			SpriteBase sprite;
			int bottom3;
			int key;
			SpriteBase swap;
			for (spriteIndex = 0; spriteIndex < this.spriteList.size(); spriteIndex++) {
				if ((sprite = (SpriteBase) this.spriteList.elementAt(spriteIndex)) != null && !sprite.dead
						&& sprite.spriteKind != 3
						&& sprite.spriteKind != 12
						&& sprite.spriteKind != 4
						&& sprite.spriteKind != 5) {
					// move the remaining sprite with the smallest bottom edge here so lower sprites are drawn on top
					i = sprite.posY + sprite.frameTotal;
					bottom = spriteIndex;
					if (spriteIndex < this.spriteList.size() - 1) {
						for (bottom3 = spriteIndex + 1; bottom3 < this.spriteList.size(); bottom3++) {
							if ((swap = (SpriteBase) this.spriteList.elementAt(bottom3)) != null && !swap.dead
									&& swap.spriteKind != 3
									&& swap.spriteKind != 12
									&& swap.spriteKind != 4
									&& swap.spriteKind != 5
									&& (key = swap.posY + swap.frameTotal) < i) {
								i = key;
								bottom = bottom3;
							}
						}

						if (bottom != spriteIndex) {
							Object swapBuf2 = this.spriteList.elementAt(bottom);
							this.spriteList.setElementAt(swapBuf2, spriteIndex);
							this.spriteList.setElementAt(sprite, bottom);
						}
					}

					sprite = (SpriteBase) this.spriteList.elementAt(spriteIndex);
					bottom = self.cameraX2;
					i = self.cameraY;
					sprite.paint(spriteGfx, bottom, i, this.map.getOffsetX(), this.map.getOffsetY());
				}
			}

			// Kinds 3 and 12 are painted after the sorted sprites and so always appear on top of
			// them.
			for (spriteIndex = 0; spriteIndex < this.spriteList.size(); spriteIndex++) {
				if ((sprite = (SpriteBase) this.spriteList.elementAt(spriteIndex)) != null && !sprite.dead
						&& (sprite.spriteKind == 3 || sprite.spriteKind == 12)) {
					bottom = self.cameraX2;
					i = self.cameraY;
					sprite.paint(spriteGfx, bottom, i, this.map.getOffsetX(), this.map.getOffsetY());
				}
			}

			tileMap = this.map;
			tmpX = 0;
			tmpY = 0;
			TileMap rippleTiles = tileMap;
			if (tileMap.mapType == 1) {
				for (i = 0; i < rippleTiles.effectTypes.length; i++) {
					Image image = rippleTiles.tileImages[TileMap.highNibble((int) rippleTiles.effectTypes[i])];
					if (GameUtil.rectsOverlap(rippleTiles.scrollX, rippleTiles.scrollY, rippleTiles.viewWidth, rippleTiles.viewHeight,
							rippleTiles.effectX[i], rippleTiles.effectY[i], image.getWidth(), image.getHeight())) {
						GameUtil.drawRotatedImage(rippleGfx, image,
								tmpX + (rippleTiles.effectX[i] - rippleTiles.scrollX) + rippleTiles.offsetX,
								tmpY + (rippleTiles.effectY[i] - rippleTiles.scrollY) + rippleTiles.offsetY,
								TileMap.tileTransform(rippleTiles.effectTypes[i]));
					}
				}
			} else {
				// The foreground layer goes over all sprites.
				rippleTiles.draw(rippleGfx, 0, 0, true);
			}

			// The loop stops at the first entry whose counter in counters[1] is not positive, so
			// later entries are not drawn.
			for (spriteIndex = 0; spriteIndex < 3 && this.counters[1][spriteIndex] > 0; spriteIndex++) {
				this.buttons[spriteIndex].paint(graphics, this.counters[0][spriteIndex], 320 - (spriteIndex + 1) * this.font.getHeight() - 24);
			}

			KeyState.prepareGraphics(graphics);
			if (this.bannerTimer > 0) {
				graphics.setClip(113, 3, 118, this.barHeight);
				GameUtil.drawShadowText(graphics, this.bannerText, 235 - this.bannerOffset,
						3 + (this.barHeight - this.font.getHeight() >> 1), -1, 0);
			} else {
				int hpBarTop;
				int y;
				if (this.attackPending) {
					if (this.displayMode == 0 && !this.player.dead) {
						GameUtil.drawShadowText(graphics, this.errorMessage, 240 - this.font.stringWidth(this.errorMessage), 1, 0, 16777215);
						graphics.setClip(this.panelHeight, this.hudTop, 57, 9);
						graphics.setColor(4013368);
						graphics.fillRect(this.panelHeight + 1, this.hudTop + 1, 55, 7);
						graphics.setColor(16776960);
						// Fill width is menuHeight scaled to 55 px, so menuWidth must not be zero.
						// For example, 30 of 60 gives 27 px.
						graphics.fillRect(this.panelHeight + 1, this.hudTop + 1, this.menuHeight * 55 / this.menuWidth, 7);
						graphics.setColor(15976556);
						graphics.drawLine(this.panelHeight + 1, this.hudTop + 1, this.panelHeight + this.menuHeight * 55 / this.menuWidth, this.hudTop + 1);
						graphics.drawLine(this.panelHeight + 1, this.hudTop + 8 - 1, this.panelHeight + this.menuHeight * 55 / this.menuWidth, this.hudTop + 8 - 1);
						graphics.setColor(15960172);
						graphics.drawLine(this.panelHeight + 1, this.hudTop, this.panelHeight + 56 - 1, this.hudTop);
						graphics.drawLine(this.panelHeight + 1, this.hudTop + 8, this.panelHeight + 56 - 1, this.hudTop + 8);
						graphics.drawLine(this.panelHeight, this.hudTop + 1, this.panelHeight, this.hudTop + 8 - 1);
						graphics.drawLine(this.panelHeight + 56, this.hudTop + 1, this.panelHeight + 56, this.hudTop + 8 - 1);
					}
				} else {
					y = 240 + this.killCount;
					hpBarTop = 0;
					GameUtil.drawShadowText(graphics, this.titleText, y, hpBarTop, 0, 16777215);
				}
			}

			if (this.autoBattle) {
				this.drawMinimap(graphics);
			}

			this.drawStatusBars(graphics);
			if (this.animating) {
				// While animating, animOffset climbs by 4 and falls back to 40 once it reaches 50,
				// so it cycles between 40 and 52. Otherwise it sinks by 2 down to 0. The value
				// pushes the quick-slot bar down from y 298.
				if (this.animOffset < 50) {
					this.animOffset += 4;
				} else {
					this.animOffset = 40;
				}
			} else if (this.animOffset > 0) {
				this.animOffset -= 2;
			} else {
				this.animOffset = 0;
			}

			if (!this.bottomBarVisible) {
				this.drawQuickSlots(graphics, true, 36, this.originX + 44, 298 + this.animOffset);
			}

			GameUtil.resetClip(graphics, 240, 320);
			i = this.bannerImage.getWidth();
			bottom = this.bannerImage.getHeight() >> 1;
			// On stages 100, 701 and 702 the shop label, the corner icons and the bottom banner
			// are all skipped.
			if ((currentStage = ScriptInterpreter.getGlobal(eventKeys[1]).asInt()) != 100 && currentStage != 701 && currentStage != 702) {
				graphics.setColor(-1);
				// The label's right edge sits two CJK character widths plus 2 px in from the right
				// screen edge.
				GameUtil.drawOutlinedText(graphics, "\u5546\u5e97", 240 - this.chineseCharWidth - this.chineseCharWidth - 2,
						296 - this.fontHeight, -1, 0, (byte) 1);
				if (screenState != 18 && screenState != 26 && screenState != 25 && screenState != 15) {
					if (screenState != 22) {
						// Anchor 40 is BOTTOM|RIGHT and anchor 36 is BOTTOM|LEFT, both measured
						// from the bottom-right screen corner.
						graphics.drawImage(this.coinIcon, 240, 320, 40);
						if (this.ammo > 0) {
							graphics.drawImage(this.heartIcon, 240 - this.coinIcon.getWidth(), 320, 36);
						}
					}
				} else {
					this.drawBanner(graphics);
				}

				if (screenState != 22) {
					// Only the top half of bannerImage is shown, pinned to the screen bottom.
					drawClippedImage(graphics, this.bannerImage, 0, 320 - bottom,
							0, 0, i, bottom);
				}
			}
		}
	}

	private void drawMinimap(Graphics graphics) {
		// this.dead serves as the minimap width and columnCount as its height. By default the
		// minimap is centred on the 240x320 screen.
		int offX = 240 - this.dead >> 1;
		int offY = 320 - this.columnCount >> 1;
		int shift;
		// A map wider than 225 px is shifted so the player's scaled position sits at the centre.
		// Its left edge is then kept at most 15 px from the screen edge. The vertical block does
		// the same above 305 px.
		if (this.dead > 225) {
			int pixelLimit = 15;
			// Map coordinates are scaled by minimap size / map pixel size, so map.pixelWidth and
			// map.pixelHeight must be nonzero.
			shift = this.player.posX * this.dead / this.map.pixelWidth;
			int shift2 = shift - (this.dead >> 1);
			offX -= shift2;
			if (offX > pixelLimit) {
				offX = pixelLimit;
			} else if (this.dead - 240 + offX < pixelLimit) {
				offX = 240 - this.dead - pixelLimit;
			}
		}

		if (this.columnCount > 305) {
			int pixelLimit = 15;
			shift = this.player.posY * this.columnCount / this.map.pixelHeight;
			int shift2 = shift - (this.columnCount >> 1);
			offY -= shift2;
			if (offY > pixelLimit) {
				offY = pixelLimit;
			} else if (320 - offY - this.columnCount > pixelLimit) {
				offY = 320 - this.columnCount - pixelLimit;
			}
		}

		KeyState.prepareGraphics(graphics);
		GameUtil.drawPixels(graphics, this.minimapData, offX, offY, this.dead, this.columnCount, 0, true);
		graphics.setColor(16776960);
		int playerX = offX + this.player.posX * this.dead / this.map.pixelWidth;
		int playerY = offY + this.player.posY * this.columnCount / this.map.pixelHeight;
		// The player marker cycles through three ring sizes every 6 half-ticks.
		if (GameUtil.halfTickCount % 6 < 2) {
			graphics.drawRoundRect(playerX - 1, playerY - 1, 2, 2, 1, 1);
		} else if (GameUtil.halfTickCount % 6 < 4) {
			graphics.drawRoundRect(playerX - 2, playerY - 2, 4, 4, 2, 2);
		} else if (GameUtil.halfTickCount % 6 < 6) {
			graphics.drawRoundRect(playerX - 3, playerY - 3, 6, 6, 4, 4);
		}

		SpriteBase actor;
		int actorX;
		int actorY;
		for (shift = 0; shift < this.actorList.size(); shift++) {
			actor = (SpriteBase) this.actorList.elementAt(shift);
			actorX = actor.posX * this.dead / this.map.pixelWidth;
			actorY = actor.posY * this.columnCount / this.map.pixelHeight;
			if (!actor.dead) {
				// Kinds 9 and 10 show as red dots, 7 as black, 6 and 8 as larger squares, and 5 as
				// a ring that blinks every 8 half-ticks. Any other kind gets no marker.
				if (actor.spriteKind != 10 && actor.spriteKind != 9) {
					if (actor.spriteKind == 7) {
						graphics.setColor(0);
						graphics.fillRect(offX + actorX - 1, offY + actorY - 1, 3, 3);
					} else if (actor.spriteKind == 6) {
						graphics.setColor(7095536);
						graphics.fillRect(offX + actorX - 2, offY + actorY - 2, 4, 4);
					} else if (actor.spriteKind == 8) {
						graphics.setColor(0xffffff);
						graphics.fillRect(offX + actorX - 2, offY + actorY - 2, 4, 4);
					} else if (actor.spriteKind == 5) {
						graphics.setColor(-1);
						if (GameUtil.halfTickCount % 8 < 4) {
							graphics.drawRoundRect(offX + actorX - 2, offY + actorY - 2, 4, 4, 2, 2);
						} else {
							graphics.drawRoundRect(offX + actorX - 3, offY + actorY - 3, 6, 6, 3, 3);
						}
					}
				} else {
					graphics.setColor(16711680);
					graphics.fillRect(offX + actorX - 1, offY + actorY - 1, 3, 3);
				}
			}
		}

	}

	private static void drawClippedImage(Graphics graphics, Image image,
										 int x, int y, int srcX, int srcY, int w, int h) {
		// The clip is narrowed to the destination rectangle, and the image is shifted so that the
		// source region (srcX, srcY) lands at (x, y). The clip is left narrowed, so callers must
		// reset it before drawing anything else.
		graphics.setClip(x, y, w, h);
		graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	static int drawNumber(Graphics graphics, Image image, int value,
						  int x, int y, int digits, int align, int spacing) {
		int startX = 0;
		if (value < 0) {
			value = 0;
		}

		int digitW = image.getWidth() / 10;
		int digitH = image.getHeight();
		int digitCount = 1;

		long[] parts;
		(parts = new long[2])[0] = value;
		parts[1] = 1;

		// After this loop, parts[0] holds the leading digit and parts[1] holds 10^(digitCount-1).
		// For 357 that gives digitCount 3, parts[0] 3 and parts[1] 100.
		while (parts[0] > 9L) {
			digitCount++;
			parts[0] /= 10L;
			parts[1] *= 10L;
		}

		// A value with more digits than allowed is drawn as four copies of dialogImages[2] instead
		// of digits.
		if (digitCount > digits) {
			for (int d = 0; d < 4; d++) {
				drawDigitSprite(graphics, dialogImages[2], x + d * digitW, y - 1, 1, 0, align);
			}
		} else {
			for (int i = 0; i < digitCount; i++) {
				if (i == 0) {
					switch (align) {
						case 0:
							startX = x;
							break;
						case 1:
							startX = x - (digitW + spacing) * digitCount;
							break;
						case 2:
							startX = x - ((digitW + spacing) * digitCount >> 1);
							break;
					}

					drawClippedImage(graphics, image, startX, y, (int) (parts[0] * digitW), 0, digitW, digitH);
				} else {
					parts[1] /= 10L;
					switch (align) {
						case 0:
							startX = x + (digitW + spacing) * i;
							break;
						case 1:
							startX = x + (digitW + spacing) * (i - digitCount);
							break;
						case 2:
							startX = x - ((digitW + spacing) * digitCount >> 1) + (digitW + spacing) * i;
							break;
					}

					// parts[1] steps down through 10 and 1, so 357 yields the glyphs 5 and then 7.
					// The image must be a strip of ten equal glyphs, 0 to 9.
					drawClippedImage(graphics, image, startX, y, (int) (value / parts[1] % 10L * digitW), 0, digitW, digitH);
				}
			}
		}

		int total;
		// The width returned counts one pixel per digit and ignores spacing. drawStatPair depends
		// on this when it places the slash and the second number.
		return total = digitCount * (digitW + 1);
	}

	private static int drawDigitSprite(Graphics graphics, Image image, int x, int y, int frames, int pad, int align) {
		int frameW = image.getWidth() / frames;
		int frameH = image.getHeight();
		int startX = 0;
		switch (align) {
			case 0:
				startX = x;
				break;
			case 1:
				startX = x - frameW;
				break;
			case 2:
				startX = x - (frameW >> 1);
		}

		// Only frame 0 is ever drawn. frames is used solely to work out the frame width.
		drawClippedImage(graphics, image, startX, y, frameW * 0, 0, frameW, frameH);
		return frameW;
	}

	private static void drawStatPair(Graphics graphics, Image image,
									 Image labelImage, int cur, int max,
									 int rowOffset, int y, int flagA, int flagB, int flagC) {
		int curW = drawNumber(graphics, image, cur, 10, y, 6, 0, 0);
		// The slash overlaps the first number by 4 px, and the second number starts 5 px back.
		// This trims the extra pixel per digit that drawNumber counts in its returned width.
		int slashW = drawDigitSprite(graphics, labelImage, 10 + curW - 4, y, 2, 0, 0);
		drawNumber(graphics, image, max, 10 + curW + slashW - 5, y, 6, 0, 0);
	}

	private void drawStatusBars(Graphics graphics) {
		IntValue stageValue;
		int stageId;
		if ((stageId = (stageValue = ScriptInterpreter.getGlobal(eventKeys[1])).value) != 100 && stageId != 701 && stageId != 702) {
			// The bars are hidden while the player is dead and on stages 100, 701 and 702.
			if (this.player.dead) {
				return;
			}

			GameUtil.resetClip(graphics, 240, 320);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			graphics.fillRect(6, 3, this.hpBarWidth + 1, this.rowHeight + 2);
			graphics.fillRect(6, 17, this.barWidth + 1, this.iconSize + 2);
			graphics.fillRect(6, 30, this.cardTimeout + 1, this.mapLevel + 2);
			graphics.setColor(0);
			graphics.fillRect(6, 4, this.hpBarWidth, this.rowHeight);
			graphics.fillRect(6, 18, this.barWidth, this.iconSize);
			graphics.fillRect(6, 31, this.cardTimeout, this.mapLevel);
			// Each fill is clipped to the stat's share of a fixed width of 100, 80 or 60 px. For
			// example, hp 45 of 90 gives 50 px. The max values must be nonzero.
			graphics.setClip(6, 4, this.player.hp * 100 / this.player.maxHp, 11);
			graphics.setColor(0xff0000);
			graphics.fillRect(6, 4, this.hpBarWidth, this.rowHeight);
			graphics.setClip(6, 18, this.player.mana * 80 / this.player.maxMana, 11);
			graphics.setColor(0xff);
			graphics.fillRect(6, 18, this.barWidth, this.iconSize);
			graphics.setClip(6, 31, this.player.exp * 60 / this.player.maxExp, 11);
			graphics.setColor(0xff00);
			graphics.fillRect(6, 31, this.cardTimeout, this.mapLevel);
			graphics.setColor(0);
			drawStatPair(graphics, this.numberFont, dialogImages[0], this.player.hp, this.player.maxHp, 10, 6, 6, 0, 0);
			drawStatPair(graphics, this.numberFont, dialogImages[0], this.player.mana, this.player.maxMana, 10, 20, 6, 0, 0);
			return;
		}
	}

	private void drawQuickSlots(Graphics graphics, boolean showMarkers,
								int slotSpacing, int centerX, int slotY) {
		IntValue stageValue;
		// No quick slots are drawn on stages 600 and above.
		if ((stageValue = ScriptInterpreter.getGlobal(eventKeys[1])).value >= 600) {
			return;
		} else {
			// ammo selects a page of four slots, so ammo 1 shows slots 4 to 7. The expression i %
			// 4 gives the column.
			int firstSlot = this.ammo << 2;
			// With spacing 36 the row starts (12*3)/2 = 18 px left of centerX.
			int startX = centerX - ((slotSpacing - 24) * 3 >> 1);
			if (showMarkers) {
				GameUtil.resetClip(graphics, 240, 320);

				for (int i = 0; i < 4; i++) {
					graphics.drawImage(this.markerImage, startX + i % 4 * slotSpacing - 3, slotY - 3, 0);
				}
			}

			int i;
			for (i = firstSlot; i < firstSlot + 4; i++) {
				// A negative equip id marks an empty slot. The count is drawn only while the slot
				// is not ready.
				if (this.player.equipIds[i] >= 0) {
					int[] icons = this.player.equipIcons[i];
					int px = startX + i % 4 * slotSpacing + 1;
					GameUtil.drawPixels(graphics, icons, px, slotY + 1, 16, 16, 0, true);
					if (!this.player.equipReady[i]) {
						drawNumber(graphics, this.numberFont, this.player.equipCount[i], startX + i % 4 * slotSpacing + 9, slotY + 8, 3, 0, 0);
					}
				}
			}

			int digitW = this.numberFont.getWidth() / 10;
			int digitH = this.numberFont.getHeight();
			startX += 14;
			// The key hints are glyphs 1, 3, 7 and 9 taken from the numeric strip.
			drawClippedImage(graphics, this.numberFont, startX + slotSpacing * 0 - 3, slotY, digitW * 1, 0, digitW, digitH);
			drawClippedImage(graphics, this.numberFont, startX + slotSpacing * 1 - 3, slotY, digitW * 3, 0, digitW, digitH);
			drawClippedImage(graphics, this.numberFont, startX + slotSpacing * 2 - 3, slotY, digitW * 7, 0, digitW, digitH);
			drawClippedImage(graphics, this.numberFont, startX + slotSpacing * 3 - 3, slotY, digitW * 9, 0, digitW, digitH);
		}
	}

	private static void drawRegion(Graphics graphics, int x, int y, int w, int h) {
		GameUtil.resetClip(graphics, 240, 320);
		GameUtil.drawPanel(graphics, x, y, w, h);
	}
}
