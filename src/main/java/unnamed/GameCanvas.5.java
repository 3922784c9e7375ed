package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {

    public static GameCanvas instance;

    private final Font font = KeyState.defaultFont;
    private final int fontHeight = font.getHeight();
    private final int chineseCharWidth = font.charWidth('你');

    public static byte screenState;
    public static byte returnState;

    private byte mode;
    private TileMap map;
    byte displayMode;

    private int cameraShift;

    private int cameraX3;
    private int agility;

    private int collectVisible;
    private int bonusCount;

    private SpriteBase[] sprites;
    private int[] directions;
    private int[] delays;
    private int[] distances;
    private int[] frames;

    private boolean cameraLocked2;

    private int cardIndex;

    private byte bannerTimer;

    private final int barHeight = font.getHeight() + 10;
    private int messageX;
    private int bannerOffset;
    private String bannerText;

    private Vector eventList = new Vector(10);

    private int gridSpacing = 35;

    private boolean confirmShown;

    private ScrollingText infoPanel;

    private Vector spriteList = new Vector(20, 5);
    public Player2 player;

    public boolean exitRequested;

    private int gridSize;
    private int rowHeight = 11;

    /**
     * Collision against other sprites runs only after canMove passes. Each other sprite is skipped
     * if it is the mover or has active set. Which types block, and by which rectangle, depends on
     * the mover's type. The mover's box is nextX, nextY, frameCount wide and frameTotal high.
     */
    private boolean canMoveTo(SpriteBase sprite, int dx, int dy) {
        if (!canMove(sprite, dx, dy)) {
            return false;
        }
        int nextX = sprite.xOffset + dx;
        int nextY = sprite.yOffset + dy;
        for (int idx = 0; idx < this.spriteList.size(); idx++) {
            SpriteBase other;
            if ((other = (SpriteBase) this.spriteList.elementAt(idx)) != sprite && !other.active) {
                if (sprite.type == 0) {
                    switch (other.type) {
                        case 1:
                            // Type 1 blocks by each of its hit boxes, not its frame rectangle. An
                            // empty hitBoxes array never blocks.
                            for (int box = 0; box < other.animation.hitBoxes.length; box++) {
                                if (GameUtil.rectsOverlap(nextX, nextY, sprite.frameCount, sprite.frameTotal,
                                        other.xOffset + other.animation.hitBoxes[box].offsetX,
                                        other.yOffset + other.animation.hitBoxes[box].offsetY,
                                        other.animation.hitBoxes[box].width,
                                        other.animation.hitBoxes[box].height)) {
                                    return false;
                                }
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 11:
                        case 12:
                            break;
                        case 9:
                        case 10:
                            {
                                EnemySprite enemy;
                                // A type 9 or 10 sprite blocks type 0 only while isHostile is set
                                // and its zOrder is not 4. Otherwise type 0 walks through it.
                                if ((enemy = (EnemySprite) other).isHostile && enemy.zOrder != 4
                                        && GameUtil.rectsOverlap(nextX, nextY, sprite.frameCount, sprite.frameTotal,
                                        other.xOffset, other.yOffset, other.frameCount, other.frameTotal)) {
                                    return false;
                                }
                                break;
                            }
                        default:
                            if (GameUtil.rectsOverlap(nextX, nextY, sprite.frameCount, sprite.frameTotal,
                                    other.xOffset, other.yOffset, other.frameCount, other.frameTotal)) {
                                return false;
                            }
                            break;
                    }
                } else if (sprite.type == 9 || sprite.type == 10) {
                    switch (other.type) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 9:
                        case 10:
                        case 12:
                            break;
                        default:
                            if (!GameUtil.rectsOverlap(nextX, nextY, sprite.frameCount, sprite.frameTotal,
                                    other.xOffset, other.yOffset, other.frameCount, other.frameTotal)) {
                                break;
                            }
                            return false;
                        case 1:
                            for (int box = 0; box < other.animation.hitBoxes.length; box++) {
                                if (GameUtil.rectsOverlap(nextX, nextY, sprite.frameCount, sprite.frameTotal,
                                        other.xOffset + other.animation.hitBoxes[box].offsetX,
                                        other.yOffset + other.animation.hitBoxes[box].offsetY,
                                        other.animation.hitBoxes[box].width,
                                        other.animation.hitBoxes[box].height)) {
                                    return false;
                                }
                            }
                            break;
                        case 0:
                            // A type 9 or 10 mover with yPos 203 and zOrder 6 ignores type 0
                            // sprites. Any other such mover is blocked by them.
                            if (sprite.yPos != 203 || sprite.zOrder != 6) {
                                if (!GameUtil.rectsOverlap(nextX, nextY, sprite.frameCount, sprite.frameTotal,
                                        other.xOffset, other.yOffset, other.frameCount, other.frameTotal)) {
                                    break;
                                }
                                return false;
                            } else {
                                break;
                            }
                    }
                } else if (sprite.type == 11) {
                    switch (other.type) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            break;
                        default:
                            // Against default types, a type 11 mover tests its first attack box,
                            // offset from the next position. Against type 1 it tests its plain
                            // frame rectangle. attackBoxes must hold at least one entry.
                            if (!GameUtil.rectsOverlap(nextX + sprite.animation.attackBoxes[0].offsetX,
                                    nextY + sprite.animation.attackBoxes[0].offsetY,
                                    sprite.animation.attackBoxes[0].width,
                                    sprite.animation.attackBoxes[0].height,
                                    other.xOffset, other.yOffset, other.frameCount, other.frameTotal)) {
                                break;
                            }
                            return false;
                        case 1:
                            for (int box = 0; box < other.animation.hitBoxes.length; box++) {
                                if (GameUtil.rectsOverlap(nextX, nextY, sprite.frameCount, sprite.frameTotal,
                                        other.xOffset + other.animation.hitBoxes[box].offsetX,
                                        other.yOffset + other.animation.hitBoxes[box].offsetY,
                                        other.animation.hitBoxes[box].width,
                                        other.animation.hitBoxes[box].height)) {
                                    return false;
                                }
                            }
                            break;
                    }
                } else if (sprite.clipWidth > 0) {
                    switch (other.type) {
                        case 9:
                        case 10:
                            break;
                        default:
                            if (!GameUtil.rectsOverlap(nextX, nextY, sprite.frameCount, sprite.frameTotal,
                                    other.xOffset, other.yOffset, other.frameCount, other.frameTotal)) {
                                break;
                            }
                            return false;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 12:
                            {
                                int length = other.animation.hitBoxes.length;
                                for (int box = 0; box < length; box++) {
                                    if (GameUtil.rectsOverlap(nextX, nextY, sprite.frameCount, sprite.frameTotal,
                                            other.xOffset + other.animation.hitBoxes[box].offsetX,
                                            other.yOffset + other.animation.hitBoxes[box].offsetY,
                                            other.animation.hitBoxes[box].width,
                                            other.animation.hitBoxes[box].height)) {
                                        return false;
                                    }
                                }
                                break;
                            }
                    }
                }
            }
        }
        return true;
    }

    // Large moves are split into fixed steps so each one is collision-checked.
    final boolean moveObject(SpriteBase sprite, int dx, int dy) {
        int moveX = sprite.clipX;
        int moveY = sprite.clipY;
        if (sprite.type == 0) {
        }
        // The move comes from sprite.clipX and clipY, and height selects the direction. Anything
        // beyond 12 in x or 6 in y is walked in steps. For example, height 3 with clipX 30 gives
        // two steps of 12 and a rest of 6. Java's % keeps the dividend's sign, so with height 2
        // and clipX -30 the rest is -6 and still points left.
        if (Math.abs(moveX) > Math.abs(12) || Math.abs(moveY) > Math.abs(6)) {
            int stepX = 0;
            int stepY = 0;
            int restX = 0;
            int restY = 0;
            int steps = 0;
            switch (sprite.height) {
                case 0:
                    stepX = 0;
                    stepY = -6;
                    steps = moveY / -6;
                    restX = 0;
                    restY = moveY % 6;
                    break;
                case 1:
                    stepX = 0;
                    stepY = 6;
                    steps = moveY / 6;
                    restX = 0;
                    restY = moveY % 6;
                    break;
                case 2:
                    stepX = -12;
                    stepY = 0;
                    steps = moveX / -12;
                    restX = moveX % 12;
                    restY = 0;
                    break;
                case 3:
                    stepX = 12;
                    stepY = 0;
                    steps = moveX / 12;
                    restX = moveX % 12;
                    restY = 0;
                    break;
                // The up and down diagonals 11, 12, 21 and 22 take their step count from y. For
                // example, height 12 with clipX 9 and clipY -18 gives three steps of (3, -6) and
                // no rest. The 31 to 42 diagonals count from x instead.
                case 11:
                    stepX = -3;
                    stepY = -6;
                    steps = moveY / -6;
                    restX = moveX % 3;
                    restY = moveY % 6;
                    break;
                case 12:
                    stepX = 3;
                    stepY = -6;
                    steps = moveY / -6;
                    restX = moveX % 3;
                    restY = moveY % 6;
                    break;
                case 21:
                    stepX = -3;
                    stepY = 6;
                    steps = moveY / 6;
                    restX = moveX % 3;
                    restY = moveY % 6;
                    break;
                case 22:
                    stepX = 3;
                    stepY = 6;
                    steps = moveY / 6;
                    restX = moveX % 3;
                    restY = moveY % 6;
                    break;
                case 31:
                    stepX = -12;
                    stepY = -6;
                    steps = moveX / -12;
                    restX = moveX % 12;
                    restY = moveY % 6;
                    break;
                case 32:
                    stepX = -12;
                    stepY = 6;
                    steps = moveX / -12;
                    restX = moveX % 12;
                    restY = moveY % 6;
                    break;
                case 41:
                    stepX = 12;
                    stepY = -6;
                    steps = moveX / 12;
                    restX = moveX % 12;
                    restY = moveY % 6;
                    break;
                case 42:
                    stepX = 12;
                    stepY = 6;
                    steps = moveX / 12;
                    restX = moveX % 12;
                    restY = moveY % 6;
                    break;
            }
            for (int s = 0; s < steps; s++) {
                if (!canMoveTo(sprite, stepX, stepY)) {
                    // Steps already taken stay applied, so a blocked large move leaves the sprite
                    // at its last free position and returns false.
                    return false;
                }
                sprite.moveBy(stepX, stepY);
                if (sprite.type == 0) {
                    // Tile events are checked after every step for type 0, so a cell crossed
                    // mid-move still triggers.
                    checkTileEvent();
                }
            }
            if (restY == 0 && restX == 0) {
                return true;
            } else if (!canMoveTo(sprite, restX, restY)) {
                return false;
            } else {
                sprite.moveBy(restX, restY);
                if (sprite.type == 0) {
                    checkTileEvent();
                }
                return true;
            }
        } else if (canMoveStep(sprite)) {
            sprite.moveBy(moveX, moveY);
            if (sprite.type == 0) {
                checkTileEvent();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Banner state machine driven by bannerTimer. State 0 takes the oldest queued event text,
     * first in first out. State 1 slides messageX in. State 2 scrolls the text, then returns to 0.
     */
    private void updateMessage() {
        switch (this.bannerTimer) {
            case 0:
                if (this.eventList.size() > 0) {
                    setText((String) this.eventList.elementAt(0));
                    this.eventList.removeElementAt(0);
                    return;
                } else {
                    return;
                }
            case 1:
                // messageX grows by 10 per tick. The first tick that finds it at 53 or more snaps
                // it to 63 and starts scrolling.
                if (this.messageX < 53) {
                    this.messageX += 10;
                    return;
                } else {
                    this.messageX = 63;
                    this.bannerTimer = 2;
                    return;
                }
            case 2:
                this.bannerOffset += 6;
                // Scrolling stops at the text width plus 118. For example, a 100-pixel text ends
                // at offset 218. The text is then dropped so the next event can show.
                if (this.bannerOffset > this.font.stringWidth(this.bannerText) + 126 - 8) {
                    this.bannerOffset = this.font.stringWidth(this.bannerText) + 126 - 8;
                    this.bannerTimer = 0;
                    this.bannerText = null;
                }
                break;
            default:
                break;
        }
    }

    private void updateTimer() {
        // The counter rises by 100 per tick. Starting from 0 with bonusCount 1000, the screen ends
        // on the eleventh tick at 1100, because equality is not enough.
        this.collectVisible += 100;
        collectVisible();
        if (this.collectVisible > this.bonusCount) {
            screenState = returnState;
            if (this.displayMode == 2) {
                this.exitRequested = true;
            }
            // Held keys are cleared on leaving, so the returned-to state starts with no pending
            // input.
            KeyState.clearKeys();
        }
        if (this.confirmShown && this.infoPanel != null) {
            this.infoPanel.updateScroll();
        }
    }

    /**
     * Plays queued action animations for sprites with flipped set. lastTick walks the current
     * frame's index list, one entry per tick.
     */
    private void updateAnimations() {
        if (this.sprites != null) {
            int allDone = 1;
            int length = this.sprites.length;
            for (int idx = 0; idx < length; idx++) {
                if (this.sprites[idx] != null && this.sprites[idx].flipped) {
                    this.sprites[idx].frame = this.sprites[idx].actionSet.frameList[this.sprites[idx].tickCount];
                    if (this.sprites[idx].lastTick < this.sprites[idx].frame.count - 1) {
                        this.sprites[idx].animation = this.sprites[idx].actionSet.animations[this.sprites[idx].frame.indices[this.sprites[idx].lastTick]];
                        // Type 9 and 10 sprites with zOrder 5 or more cast their skill on every
                        // frame they advance, not once.
                        if (((this.sprites[idx].type == 10) || (this.sprites[idx].type == 9)) && this.sprites[idx].zOrder >= 5) {
                            ((EnemySprite) this.sprites[idx]).castSkill();
                        }
                        this.sprites[idx].lastTick++;
                        allDone = 0;
                    } else {
                        // A sprite whose list is exhausted stops. Only non-looping sprites then
                        // get update().
                        this.sprites[idx].flipped = false;
                        if (!this.sprites[idx].looping) {
                            this.sprites[idx].update();
                        }
                    }
                }
            }
            // allDone stays 1 only when no sprite advanced this tick. Dropping the array makes
            // later calls do nothing.
            if (allDone != 0) {
                this.sprites = null;
                if (this.displayMode == 2) {
                    this.exitRequested = true;
                }
            }
        }
    }

    /**
     * sprites, directions, delays, distances and frames are parallel arrays of equal length. They
     * must all be set before this runs, since sprites is not null-checked. Null slots are skipped.
     */
    private void updateSlides() {
        collectVisible();
        int allDone = 1;
        int length = this.sprites.length;
        for (int idx = 0; idx < length; idx++) {
            if (this.sprites[idx] == null) {
                continue;
            }
            // A zero delay makes frames a countdown. The sprite is destroyed and set to action 1
            // once per tick until frames reaches 0.
            if (this.delays[idx] == 0) {
                if (this.frames[idx] > 0) {
                    this.frames[idx]--;
                    this.sprites[idx].destroy();
                    this.sprites[idx].setAction(1);
                    allDone = 0;
                    continue;
                }
            } else {
                // frames advances by delay and is capped at distance. A move happens only on ticks
                // that stay below distance. For example, distance 20 and delay 6 move the sprite
                // three times, 18 pixels, and the tick reaching 20 does not move.
                if (this.frames[idx] < this.distances[idx] - this.delays[idx]) {
                    this.frames[idx] += this.delays[idx];
                } else {
                    this.frames[idx] = this.distances[idx];
                }
                if (this.frames[idx] < this.distances[idx]) {
                    this.sprites[idx].setAction(1);
                    switch (this.directions[idx]) {
                        case 0:
                            this.sprites[idx].moveBy(0, -this.delays[idx]);
                            break;
                        case 1:
                            this.sprites[idx].moveBy(0, this.delays[idx]);
                            break;
                        case 2:
                            this.sprites[idx].moveBy(-this.delays[idx], 0);
                            break;
                        case 3:
                            this.sprites[idx].moveBy(this.delays[idx], 0);
                            break;
                    }
                    if (this.sprites[idx] == this.player) {
                        if (this.cameraLocked2) {
                            centerCamera();
                        } else {
                            // The camera keeps the player at the middle of a 240 by 320 view. Each
                            // axis is clamped between 0 and map size minus view size. For example,
                            // a player at x 100 gives cameraX3 0, not -20.
                            this.cameraX3 = this.player.xOffset - 120;
                            if (this.cameraX3 < 0) {
                                this.cameraX3 = 0;
                            } else if (this.cameraX3 > this.map.pixelWidth - 240) {
                                this.cameraX3 = this.map.pixelWidth - 240;
                            }
                            this.agility = this.player.yOffset - 160;
                            if (this.agility < 0) {
                                this.agility = 0;
                            } else if (this.agility > this.map.pixelHeight - 320) {
                                this.agility = this.map.pixelHeight - 320;
                            }
                        }
                    }
                    allDone = 0;
                    continue;
                }
            }
            // A finished sprite, or an ended countdown, returns to action 0 every tick until all
            // are done.
            this.sprites[idx].setAction(0);
        }
        // Once every sprite is done, the arrays are released and the screen switches to state 12.
        // Keys are cleared so no press carries over.
        if (allDone != 0) {
            this.sprites = null;
            this.directions = null;
            this.delays = null;
            this.distances = null;
            this.frames = null;
            screenState = 12;
            if (this.displayMode == 2) {
                this.exitRequested = true;
            }
            KeyState.clearKeys();
        }
    }

}
