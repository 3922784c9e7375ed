package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;

// Menu and screen-state logic: the per-state key handling for the title, sound, save and
// load screens, the message boxes, the queued dialogs and the map.
public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {
	public static GameCanvas instance;
	private final Font font = KeyState.font;
	private final int fontHeight = font.getHeight();
	private final int chineseCharWidth = font.charWidth('你');
	public static byte screenState;
	public static byte returnState;
	private ActionSet menu;
	private int frameCounter;
	private byte mode;
	private static MusicPlayer musicPlayer;
	private String coverMusicPath = "/cover.mid";
	private byte phase;
	/**
	 * Volume steps indexed by phase. Index 0 means the music is off and the player is released.
	 */
	private final byte[] levelPercents = {0, 25, 50, 75, 100};
	private String shopUrl = "http://wap.gameportal.example/mbox/game.jsp";
	private ScrollingText dialog;
	private int saveSlot;
	private final String[] saveSlotNames = {"自动存档", "玩家存档", "玩家存档"};
	private String[] saveSlotInfo = new String[]{"", "", ""};
	/**
	 * A value of -1 marks an empty slot. Otherwise it holds the role type saved with that slot,
	 * and load restores it from here.
	 */
	private int[] saveSlotIds = new int[]{-1, -1, -1};
	private String[] saveSlotNames2 = new String[]{"zsdhhAuto", "zsdhh0", "zsdhh1"};
	private boolean isShopOpen;
	private boolean pending;
	private int loadProgress;
	private int loadTotal;
	private int loadStep;
	private boolean mapShown;
	byte displayMode;
	private int cameraShift;
	private int cameraX3;
	private int animFrame;
	private int animDelay;
	private int animTimer;
	private SpriteBase[] sprites;
	private byte dialogMode;
	private ScrollingText activeDialog;
	/**
	 * These three queues run in parallel and are always popped together from the front. A dialog,
	 * its kind as a Byte and its delay as an Integer must be added to all three, or the casts in
	 * state 17 fail.
	 */
	private Vector dialogQueue = new Vector();
	private Vector dialogKindQueue = new Vector();
	private Vector dialogDelayQueue = new Vector();
	private long dialogDelay;
	private String[] lines;
	private int charPixelsShown = 0;
	private int lineIndex = 0;
	private int enemyCount;
	private ScrollingText messageBox;
	private SpriteBase focusSprite;
	private String titleText;
	private int frameCount;
	private int mapOffsetY;
	private int rowOffset;
	private byte dirUp;
	private int rowCount;
	private int ammo;
	private int cooldown;
	private int cooldownMax;
	private int comboCount;
	private boolean confirmShown;
	private ScrollingText infoPanel;
	private final int screenWidth;
	private final int screenHeight;
	private Vector spriteList = new Vector(20, 5);
	private int cameraX;
	public Player2 player;
	public boolean battleReady;
	private boolean actionTaken;
	private boolean isScrolling;
	private boolean isHelpOpen;
	private boolean draggingSprite;
	private boolean newGameStarted;
	public boolean exitRequested;
	static final String[] eventKeys = {"event", "stageID"};
	private boolean musicOn;
	private byte nextState;
	private boolean isHidden;
	private int bossStep;
	private boolean exitDialog;
	private int bossTimer;
	private int gridSize = 11;
	private static boolean confirmFailed;
	private int[][] gridBuffer;
	private int animFrames;
	private int mapOffset;
	private byte fadeCounter;
	public static int globalScore;

	private void updateState() {
		if (!KeyState.anyKeyPressed()) {
			return;
		}
		if (isHidden) {
			if (KeyState.isPressed(10, true)) {
				if (musicOn) {
					musicOn = false;
				}
				if (nextState != -1) {
					screenState = nextState;
				}
				// States 0 and 4 do not restart the cover music on resume.
				if (screenState != 4 && screenState != 0) {
					playMusic(coverMusicPath);
				}
				isHidden = false;
				loadMenuSprites();
			}
			return;
		}
		switch (screenState) {
			case 0:
				break;
			case 1:
			case 2:
				if (KeyState.isPressed(10, true)) {
					dialog = null;
					screenState = returnState;
				}
				break;
			case 3:
				if (KeyState.isPressed(2, true)) {
					// phase indexes levelPercents. Dropping to 0 releases the player and nulls it,
					// so rising back to 1 must create it again through playMusic instead of
					// calling setVolume on null.
					if (phase > 0) {
						--phase;
						if (phase == 0) {
							musicPlayer.release();
							musicPlayer = null;
						} else {
							musicPlayer.stop();
							// The volume is applied while the player is stopped. For example,
							// phase 2 plays at 50 percent.
							musicPlayer.setVolume(levelPercents[phase]);
							musicPlayer.play();
						}
					}
				} else if (KeyState.isPressed(3, true)) {
					if (phase < levelPercents.length - 1) {
						++phase;
						if (phase == 1) {
							playMusic(coverMusicPath);
						} else {
							musicPlayer.stop();
							musicPlayer.setVolume(levelPercents[phase]);
							musicPlayer.play();
						}
					}
				} else if (KeyState.isPressed(10, true)) {
					screenState = returnState;
				}
				break;
			case 4:
				if (KeyState.isPressed(10, true)) {
					phase = 0;
					returnState = screenState;
					loadMenuAssets();
				} else if (KeyState.isSelectPressed()) {
					if (phase == 0) {
						// Select turns the sound on at 50 percent if it was off. The other key
						// keeps phase 0.
						phase = 2;
					}
					playMusic(coverMusicPath);
					returnState = screenState;
					loadMenuAssets();
				}
				// Keys are cleared so this press does not carry into the menu.
				KeyState.clearKeys();
				break;
			case 5:
				// mapOffset values other than 0 and 4 take no input here.
				switch (mapOffset) {
					case 0:
						if (KeyState.anyKeyPressed()) {
							++mapOffset;
							animFrames = 4;
						}
						break;
					case 4:
						if (exitDialog) {
							if (KeyState.isPressed(9, true)) {
								stopGame();
							} else if (KeyState.isPressed(10, true)) {
								exitDialog = false;
							}
						} else if (KeyState.isUpPressed()) {
							--this.mode;
							frameCounter = 0;
							if (this.mode < 0) {
								this.mode = 5;
							}
							// For example, mode 3 sets animFrames to 15.
							animFrames = this.mode * 5;
						} else if (KeyState.isDownPressed()) {
							++this.mode;
							frameCounter = 0;
							if (this.mode > 5) {
								this.mode = 0;
								animFrames = 0;
							}
						} else if (KeyState.isSelectPressed()) {
							switch (this.mode) {
								case 0:
									// Globals are cleared before loading so that no values from an
									// earlier game leak into the new one.
									Globals.clearGlobals();
									loadProgress = 0;
									startLoading();
									newGameStarted = true;
									loadGameData();
									startStage(0, 1);
									gridBuffer = null;
									gridBuffer = new int[15][3];
									runScript("start.s", false);
									break;
								case 1:
									// Slot titles are read before the load screen shows them. The
									// cursor starts on the auto save.
									readRecordNames("ZS_recordTitle");
									returnState = 5;
									screenState = 7;
									saveSlot = 0;
									break;
								case 2:
									returnState = screenState;
									screenState = 3;
									break;
								case 3:
									dialog = new ScrollingText(" \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 取消：右软键\n攻击：数字键5\n\n技能及物品快捷键：1、3、7、9\n开启小地图：0\n切换攻击组合：*键\n切换技能页：#键", screenWidth - 20, screenHeight - 40, font.getHeight() / 10, font.getHeight(), font);
									returnState = screenState;
									screenState = 1;
									break;
								case 4:
									dialog = new ScrollingText("\n【关于信息】\n开发商:示例游戏工作室。\n客服电话：000-00000000\n客服Email:support@gamestudio.example", screenWidth - 20, screenHeight - 40, font.getHeight() / 10, font.getHeight(), font);
									returnState = screenState;
									screenState = 2;
									break;
								case 5:
									exitDialog = true;
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}
				break;
			case 7:
				// Loading cycles through every slot, including the auto save at slot 0.
				if (KeyState.isUpPressed()) {
					saveSlot--;
					if (saveSlot < 0) {
						saveSlot = saveSlotNames.length - 1;
					}
				} else if (KeyState.isDownPressed()) {
					saveSlot++;
					if (saveSlot >= saveSlotNames.length) {
						saveSlot = 0;
					}
				} else if (KeyState.isSelectPressed()) {
					// Choosing an empty slot does nothing.
					if (saveSlotIds[saveSlot] != -1) {
						startLoading();
						loadGameData();
						readSaveRecord("ZS" + saveSlotNames2[saveSlot]);
						// A stageID of 0 means the save was made before the first stage, so the
						// game restarts from start.s with the saved role type. Otherwise the stage
						// script runs, for example stage 3 runs "3.s".
						cameraX = Globals.getGlobal(eventKeys[1]).value;
						if (cameraX == 0) {
							runScript("start.s", false);
							Globals.putGlobal("roleType", new IntValue(saveSlotIds[saveSlot]));
						} else {
							runScript(cameraX + ".s", true);
						}
					}
				} else if (KeyState.isPressed(10, true)) {
					if (returnState == 18) {
						confirmShown = true;
					}
					screenState = returnState;
				}
				break;
			case 8:
				// Slot 0 is the auto save, so manual saves cycle through slots 1 and up.
				if (KeyState.isUpPressed()) {
					saveSlot--;
					if (saveSlot <= 0) {
						saveSlot = saveSlotNames.length - 1;
					}
				} else if (KeyState.isDownPressed()) {
					saveSlot++;
					if (saveSlot >= saveSlotNames.length) {
						saveSlot = 1;
					}
				} else if (KeyState.isSelectPressed()) {
					// The role type and title are stored per slot before both records are written,
					// so the load screen can list this slot.
					saveSlotIds[saveSlot] = Player2.roleType;
					saveSlotInfo[saveSlot] = titleText;
					writeRecordNames("ZS_recordTitle");
					writeSaveRecord("ZS" + saveSlotNames2[saveSlot]);
					screenState = 12;
					showText("保存成功");
				} else if (KeyState.isPressed(10, true)) {
					if (returnState == 18) {
						confirmShown = true;
					}
					screenState = returnState;
				}
				break;
			case 9:
			case 10:
			case 11:
			case 13:
			case 16:
			case 19:
			case 20:
			default:
				break;
			case 12:
				handleMapInput();
				break;
			case 14:
				if (this.messageBox != null) {
					ScrollingText text = this.messageBox;
					if (KeyState.isUpPressed()) {
						text.scrollWrapped = false;
						if (!text.highlighted) {
							if (text.firstLine > 0) {
								text.firstLine -= text.lineHeight;
							}
							if (text.firstLine <= 0) {
								text.firstLine = 0;
								text.highlighted = true;
							} else {
								text.highlighted = false;
							}
						}
					} else if (KeyState.isDownPressed() || KeyState.isFirePressed(true)) {
						text.scrollWrapped = false;
						if (text.firstLine + text.lineCount < text.lines.size()) {
							text.firstLine += text.lineCount;
							if (text.firstLine <= 0) {
								text.highlighted = true;
							} else {
								text.highlighted = false;
							}
						} else {
							text.scrollWrapped = true;
						}
					}
					// Paging past the last page closes the box. Keys are cleared so the closing
					// press does not also act on the map.
					if (this.messageBox.scrollWrapped) {
						this.messageBox = null;
						if (this.focusSprite != null) {
							focusSprite = null;
						}
						screenState = 12;
						if (this.displayMode == 2) {
							this.exitRequested = true;
						}
						KeyState.clearKeys();
					}
				}
				break;
			case 15:
				handleBagInput();
				break;
			case 17:
				// A delay of -1 waits for the fire key, 0 for any key.
				if (activeDialog != null && dialogDelay <= 0L && (dialogDelay == -1L && KeyState.isFirePressed(true) || dialogDelay == 0L && KeyState.anyKeyPressed())) {
					KeyState.clearKeys();
					activeDialog = null;
					if (dialogQueue.isEmpty()) {
						screenState = returnState;
						if (displayMode == 2) {
							exitRequested = true;
						}
					} else {
						// The next queued dialog shows at once without leaving state 17. Only an
						// empty queue returns to returnState.
						activeDialog = (ScrollingText) dialogQueue.firstElement();
						dialogQueue.removeElementAt(0);
						dialogMode = ((Byte) dialogKindQueue.firstElement()).byteValue();
						dialogKindQueue.removeElementAt(0);
						dialogDelay = ((Integer) dialogDelayQueue.firstElement()).intValue();
						dialogDelayQueue.removeElementAt(0);
					}
					// This is checked after the dequeue, so it fires once whichever branch ran,
					// and the flag is cleared for the next dialog.
					if (confirmFailed) {
						globalScore = 3;
						handleDialogEnd();
					}
					confirmFailed = false;
				}
				break;
			case 18:
				handleKey();
				break;
			case 21:
				if (KeyState.anyKeyPressed()) {
					mapShown = false;
					screenState = 12;
				}
				break;
			case 22:
				handleBuyAction();
				break;
			case 23:
				// Keys are ignored until the fade has run 10 frames.
				if (KeyState.anyKeyPressed() && fadeCounter >= 10) {
					fadeCounter = 0;
					releaseAssets();
					loadMenuAssets();
				}
				break;
			case 24:
				// Resetting charPixelsShown restarts the reveal of the new line. Input stops once
				// every line is shown.
				if (KeyState.isFirePressed(true) && lineIndex < lines.length) {
					lineIndex++;
					charPixelsShown = 0;
				}
				break;
			case 25:
				handleShopInput();
				break;
			case 26:
				handleUpgradeInput();
				break;
			case 27:
				handleCancelMenu();
				break;
			case 28:
				if (KeyState.isPressed(9, true)) {
					try {
						GameMidlet.midletInstance.platformRequest(shopUrl);
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					stopGame();
					return;
				}
				if (KeyState.isPressed(10, true)) {
					stopGame();
				}
				break;
		}
	}

	private void handleMapInput() {
		this.actionTaken = false;
		// No map input is taken while help is open or the player is busy. Movement and skills also
		// need actionState 0.
		if (!this.isHelpOpen && !player.isBusy()) {
			if (player.actionState == 0) {
				if (KeyState.isUpPressed()) {
					player.setState(0);
					this.actionTaken = true;
				} else if (KeyState.isDownPressed()) {
					player.setState(1);
					this.actionTaken = true;
				} else if (KeyState.isLeftPressed()) {
					player.setState(2);
					this.actionTaken = true;
				} else if (KeyState.isRightPressed()) {
					player.setState(3);
					this.actionTaken = true;
				}
				if (this.actionTaken) {
					// Moving away turns the NPC being talked to back to its own variant facing.
					if (this.focusSprite != null && this.focusSprite instanceof NpcSprite) {
						this.focusSprite.setState(((NpcSprite) this.focusSprite).variant);
					}
					player.setAction(1);
				}
				if (this.battleReady) {
					if (KeyState.isPressed(12, true)) {
						// ammo picks the skill page, so the slot is the key index plus four times
						// ammo. For example, the second key on page 1 uses slot 5.
						useSkillSlot(0 + (this.ammo << 2));
					} else if (KeyState.isPressed(14, true)) {
						useSkillSlot(1 + (this.ammo << 2));
					} else if (KeyState.isPressed(18, true)) {
						useSkillSlot(2 + (this.ammo << 2));
					} else if (KeyState.isPressed(20, true)) {
						useSkillSlot(3 + (this.ammo << 2));
					}
				}
			}
			if (KeyState.isPressed(22, true)) {
				if (++Player2.attackCombo > 1) {
					Player2.attackCombo = 0;
				}
			} else if (KeyState.isPressed(21, true)) {
				// ammo only toggles between pages 0 and 1.
				++this.ammo;
				if (this.ammo > 1) {
					this.ammo = 0;
				}
			}
			if (KeyState.isFirePressed(true)) {
				this.isScrolling = true;
				this.draggingSprite = false;
				if (player.actionState == 0) {
					SpriteBase found = null;
					// The first matching sprite in list order wins when several are in range.
					for (int i = 0; i < this.spriteList.size(); i++) {
						SpriteBase sprite = (SpriteBase) this.spriteList.elementAt(i);
						if ((sprite.type == 7 || sprite.type == 6 || sprite.type == 8) && !sprite.active && this.player.isInRange(sprite)) {
							found = sprite;
							break;
						}
					}
					this.focusSprite = found;
					// A sprite without a script name counts as nothing found.
					if (this.focusSprite != null && this.focusSprite.name != null) {
						KeyState.clearKeys();
						if (this.focusSprite.clipWidth > 0) {
							this.focusSprite.setAction(0);
						}
						this.draggingSprite = true;
						runScript(this.focusSprite.name, false);
						// Turn the sprite towards the player.
						SpriteBase target = this.focusSprite;
						int dx = this.focusSprite.xOffset - player.xOffset;
						int dy = this.focusSprite.yOffset - player.yOffset;
						// Vertical facing wins only when |dy| is strictly larger, so ties turn
						// sideways. For example, dx=3 and dy=-3 gives state 2, and dx=5 and dy=-8
						// gives state 1. A sprite with the larger y gets state 0, the same state
						// the up key gives the player.
						target.setState(Math.abs(dy) > Math.abs(dx) ? (dy > 0 ? 0 : 1) : (dx > 0 ? 2 : 3));
					} else {
						this.focusSprite = null;
					}
				}
			}
			// Toggling the map ends the frame's input, so the menu keys below are not read in the
			// same press.
			if (KeyState.isPressed(11, true)) {
				this.mapShown = !this.mapShown;
				return;
			}
			if (KeyState.isPressed(9, true)) {
				screenState = 18;
				this.dirUp = 0;
				this.infoPanel = null;
				return;
			}
			if (KeyState.isPressed(10, true)) {
				returnState = screenState;
				screenState = 27;
			}
		}
	}
}
