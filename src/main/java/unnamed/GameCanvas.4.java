package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {
    public static GameCanvas instance;
    private Thread thread;
    private final int fontHeight = font.getHeight();
    private final int chineseCharWidth = font.charWidth('\u4f60');
    public static byte screenState;
    public static byte returnState;
    private ActionSet menu;
    private static MusicPlayer musicPlayer;
    private byte phase;
    private final byte[] levelPercents = {0, 25, 50, 75, 100};
    private boolean cursorMoved;
    private boolean paused;
    private TileMap backgroundLayer;
    private int cameraX;
    private int cameraY;
    private int tabIndex;
    byte displayMode;
    private int dialogLines;
    private int animTimer;
    private int progress;
    private int menuItemOffset;
    private boolean cameraLocked;
    private int menuCursor;
    private int cursorY;
    private SpriteBase[] sprites;
    private boolean attackPending;
    private String bannerText;
    private int bonusCount;
    private int attack;
    private int lineHeight = font.getHeight();
    private int detailWidth = 182;
    private int cardIndex;
    private String noticeText;
    private Vector stageLabels = new Vector<>(5);
    private int enemyCount;
    private int colLimit;
    private SpriteBase focusSprite;
    private int hudTop;
    private int arenaTop;
    private int slotRow;
    private int animFrame;
    private int healthPercent;
    private int taskPageOffset;
    private int hintX;
    private int hintY;
    private int titleY;
    private boolean confirmShown;
    private ScrollingText infoPanel;
    private int listSelection;
    private byte bottomCursor;
    private Vector actorList = new Vector<>(100, 20);
    private Vector spriteList = new Vector<>(20, 5);
    public Vector effectList = new Vector<>(10, 2);
    private Vector messageList = new Vector<>(5, 1);
    private Vector effectList2 = new Vector<>(5, 1);
    private Vector effects = new Vector<>(10, 5);
    private int slotState;
    public Player2 player;
    private boolean actionTaken;
    public boolean flagC;
    private boolean playerNearBottom;
    private Vector eventQueue;
    /**
     * Hex RGB values used in <c=...> text markup. Index 0 is white.
     */
    public static final String[] colorCodes = { "ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369" };
    private static final String[] statNames = { "生命", "魔法", "耐力", "力量", "智慧", "敏捷", "命中", "暴击", "闪躲" };
    static final String[] eventKeys = { "event", "stageID" };
    /**
     * Weights for the free tiles beside the player, nearest first, summed in updateActors.
     */
    private static final int[] bitMasks = { 8, 4, 2, 1 };
    private int craftCursor;
    private final int emptyLabelWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
    private int taskCount;
    private int gridSize = 11;

    private void classifySprites() {
        // All five lists are rebuilt from actorList on every call.
        this.spriteList.removeAllElements();
        this.effectList.removeAllElements();
        this.messageList.removeAllElements();
        this.effectList2.removeAllElements();
        this.effects.removeAllElements();
        for (int i = 0; i < this.actorList.size(); i++) {
            SpriteBase sprite = (SpriteBase) this.actorList.elementAt(i);
            if (sprite != null) {
                // Removable sprites whose yPos is -1 stay in actorList.
                if (sprite.removable && sprite.yPos != -1) {
                    this.actorList.removeElementAt(i);
                    // the next element has moved into this index
                    i--;
                    continue;
                }
                // Kind 0 sprites are not updated here.
                if (sprite.kind != 0) {
                    sprite.update();
                }
                // Kind 10 sprites are kept even when off screen, so their hp still feeds the
                // banner values below every pass.
                if (sprite.collidesWith(this.cameraX, this.cameraY, 240, 320) || sprite.kind == 10) {
                    this.spriteList.addElement(sprite);
                    // Sprites with a positive clipWidth go only to messageList and skip the kind
                    // sorting below.
                    if (sprite.clipWidth > 0) {
                        this.messageList.addElement(sprite);
                        continue;
                    }
                    switch (sprite.kind) {
                    case 9:
                        this.effectList.addElement(sprite);
                        continue;
                    case 10:
                        this.attack = ((EnemySprite) sprite).hp;
                        if (this.attack > 0) {
                            this.bonusCount = ((EnemySprite) sprite).fullHp;
                            this.bannerText = ((EnemySprite) sprite).stage.id;
                            if (!sprite.active) {
                                this.attackPending = true;
                            }
                            this.cardIndex = 56;
                        }
                        this.effectList.addElement(sprite);
                        continue;
                    case 11:
                        this.effects.addElement(sprite);
                        continue;
                    case 12:
                        this.effectList2.addElement(sprite);
                        continue;
                    default:
                        continue;
                    }
                } else {
                    // Off-screen handling depends on kind. Kind 11 sprites are marked removable
                    // and dropped on a later pass. Kind 12 sprites are deactivated. Kind 9 and 10
                    // sprites keep their state as described below.
                    switch (sprite.kind) {
                    case 9:
                        if (sprite.active) {
                            IntValue v = ScriptInterpreter.getGlobal(GameCanvas.eventKeys[0]);
                            // Active kind 9 sprites that leave the screen get their hp reset
                            // unless the global event value is 2031.
                            if (v.value != 2031) {
                                ((EnemySprite) sprite).resetHp();
                                continue;
                            }
                            continue;
                        }
                        continue;
                    case 10:
                        this.attackPending = false;
                        // An off-screen kind 10 sprite that is already near its target keeps
                        // updating and stays in effectList, so it can still reach the player.
                        if (((EnemySprite) sprite).nearTarget) {
                            sprite.update();
                            this.effectList.addElement(sprite);
                            continue;
                        }
                        continue;
                    case 11:
                        sprite.removable = true;
                        continue;
                    case 12:
                        ((ActorSprite) sprite).active = false;
                        continue;
                    default:
                        continue;
                    }
                }
            }
        }
    }

    private void collectVisibleSprites() {
        // Only spriteList and messageList are rebuilt. effectList2 keeps earlier entries and gets
        // new kind 12 sprites added.
        this.spriteList.removeAllElements();
        this.messageList.removeAllElements();
        for (int i = 0; i < this.actorList.size(); i++) {
            SpriteBase sprite = (SpriteBase) this.actorList.elementAt(i);
            if (sprite != null) {
                if (sprite.removable) {
                    this.actorList.removeElementAt(i);
                    // the next element has moved into this index
                    i--;
                    continue;
                }
                sprite.update();
                // Active sprites are updated but never collected.
                if (sprite.active) {
                    continue;
                }
                if (sprite.collidesWith(this.cameraX, this.cameraY, 240, 320)) {
                    this.spriteList.addElement(sprite);
                    if (sprite.clipWidth > 0) {
                        this.messageList.addElement(sprite);
                        continue;
                    }
                    if (sprite.kind == 12) {
                        this.effectList2.addElement(sprite);
                    }
                }
            }
        }
    }

    final void onMonsterHit(EnemySprite enemy) {
        // Only kind 10 enemies clear the pending attack flag.
        if (enemy.kind == 10) {
            this.attackPending = false;
        }
        this.canMoveStep(enemy);
        this.player.addStat(enemy.rollAttack());
        if (enemy.label != null) {
            // A labelled enemy unlocks the controls and shows its text. Otherwise it switches to
            // action 4.
            this.player.controlsLocked = false;
            this.flagC = false;
            this.showTextPage(enemy.label, false);
        } else {
            enemy.setAction(4);
        }
    }

    private void updateInfoPanel() {
        if (this.confirmShown && this.infoPanel != null) {
            this.infoPanel.updateScroll();
        }
    }

    private void updateSprites() {
        int i = this.messageList.size();
        for (int j = 0; j < i; j++) {
            ActorSprite actor = (ActorSprite) this.messageList.elementAt(j);
            // The focus sprite is left alone.
            if (this.focusSprite == null || this.focusSprite != actor) {
                if (this.canMoveStep(actor)) {
                    actor.step();
                } else {
                    // A blocked actor picks action 1 with 80% odds, otherwise action 0, then faces
                    // a random direction.
                    if (GameUtil.randomInRange(0, 100) < 80) {
                        actor.setAction(1);
                    } else {
                        actor.setAction(0);
                    }
                    actor.setDirection(GameUtil.randomBelow(4, true));
                }
            }
        }
        for (int k = 0; k < this.effectList2.size(); k++) {
            ActorSprite actor = (ActorSprite) this.effectList2.elementAt(k);
            if (actor.direction == 1) {
                int x2 = actor.x + actor.info.bounds.x;
                int y2 = actor.y + actor.info.bounds.y;
                int w2 = actor.info.bounds.width;
                int h2 = actor.info.bounds.height;
                // The player's bounds are grown by 10 pixels on each side. A kind 12 actor facing
                // 1 that comes this close turns to 2 and restarts its timer.
                if (GameUtil.rectsOverlap(this.player.x + this.player.info.bounds.x - 10, this.player.y + this.player.info.bounds.y - 10,
                        this.player.info.bounds.width + 20, this.player.info.bounds.height + 20, x2, y2, w2, h2)) {
                    actor.setDirection(2);
                    actor.lastTick = 0;
                }
            }
        }
    }

    private void checkTileEvent() {
        if (this.displayMode == 0) {
            // Uses the tile under the player's centre.
            int x = (this.player.x + (this.player.width >> 1)) / this.backgroundLayer.tileWidth;
            int y = (this.player.y + (this.player.height >> 1)) / this.backgroundLayer.tileHeight;
            // enemyCount and colLimit hold the last tile the player stood on. Text is shown once
            // on entering a tile, not every frame, and the first matching trigger wins.
            if (x != this.enemyCount || y != this.colLimit) {
                this.enemyCount = x;
                this.colLimit = y;
                // look up the text registered for the tile the player entered
                String s = null;
                for (int i = 0; i < this.stageLabels.size(); i++) {
                    TileTrigger trigger = (TileTrigger) this.stageLabels.elementAt(i);
                    if (trigger.tileX == x && trigger.tileY == y) {
                        s = trigger.text;
                        break;
                    }
                }
                if (s != null) {
                    this.showTextPage(s, false);
                }
            }
        }
    }

    private void updateActors() {
        // The sideways slide is tried only while the player walks in state 1 with an action taken,
        // and both the normal move and the clip move are blocked.
        if (this.actionTaken && this.player.actionState == 1 && !this.moveObject(this.player, 12, 6) && !this.canMove(this.player, this.player.clipX, this.player.clipY)) {
            int tx = (this.player.x + this.player.width / 2) / this.backgroundLayer.tileWidth;
            int ty = (this.player.y + this.player.height / 2) / this.backgroundLayer.tileHeight;
            int firstSide = 0;
            int secondSide = 0;
            int k;
            for (k = 0; k < GameCanvas.directionOffsets[this.player.direction][0].length; k++) {
                int cx = tx + GameCanvas.directionOffsets[this.player.direction][0][k][0];
                int cy = ty + GameCanvas.directionOffsets[this.player.direction][0][k][1];
                if (cx >= 0 && cy >= 0 && cx < this.backgroundLayer.columns && cy < this.backgroundLayer.rows && this.backgroundLayer.isPassable(cx, cy)) {
                    firstSide += GameCanvas.bitMasks[k];
                }
            }
            for (k = 0; k < GameCanvas.directionOffsets[this.player.direction][1].length; k++) {
                int cx = tx + GameCanvas.directionOffsets[this.player.direction][1][k][0];
                int cy = ty + GameCanvas.directionOffsets[this.player.direction][1][k][1];
                if (cx >= 0 && cy >= 0 && cx < this.backgroundLayer.columns && cy < this.backgroundLayer.rows && this.backgroundLayer.isPassable(cx, cy)) {
                    secondSide += GameCanvas.bitMasks[k];
                }
            }
            // when blocked, slide sideways towards the side with more free tiles
            k = firstSide < 11 && secondSide < 11 ? 0 : (firstSide >= secondSide ? -1 : 1);
            switch (this.player.direction) {
            case 0:
            case 1:
                if (this.canMoveTo(this.player, k * 6, 0)) {
                    this.player.moveBy(k * 6, 0);
                }
                break;
            case 2:
            case 3:
                if (this.canMoveTo(this.player, 0, k * 6)) {
                    this.player.moveBy(0, k * 6);
                }
                break;
            }
        }
        this.updateCamera();
        if (this.displayMode == 0 && this.player != null) {
            int i;
            // 280 is 40 pixels above the bottom of the 320-pixel screen. The flag is set when the
            // player's feet, y plus bodyHeight, pass that line.
            if ((i = this.player.y + this.player.body.bodyHeight - this.cameraY) > 280) {
                this.playerNearBottom = true;
            } else {
                this.playerNearBottom = false;
            }
        }
        int j = this.effectList.size();
        for (int k2 = 0; k2 < j; k2++) {
            EnemySprite enemy = (EnemySprite) this.effectList.elementAt(k2);
            // While the player is active, no enemy acts. Dead enemies are always skipped.
            if (enemy.isDead() || this.player.active) {
                continue;
            }
            // An enemy that is not yet near only checks the player's centre this frame and does
            // nothing else.
            if (!enemy.nearTarget) {
                enemy.checkNear(this.player.x + (this.player.width >> 1), this.player.y + (this.player.height >> 1));
                continue;
            }
            // Action states 5 to 10 use applyHitTo, 11 to 17 use hitWith with 5, and other states
            // do not hit.
            if (this.player.actionState >= 5) {
                if (this.player.actionState <= 10) {
                    if (this.player.canHit(enemy)) {
                        this.player.applyHitTo(enemy);
                    }
                } else if (this.player.actionState < 18 && this.player.canHit(enemy)) {
                    this.player.hitWith(enemy, 5);
                }
            }
            enemy.faceTarget(this.player);
            enemy.reactToPlayer(this.player);
            enemy.moveOrAttack();
        }
        int m = this.effects.size();
        for (int i3 = 0; i3 < m; i3++) {
            AnimSprite anim = (AnimSprite) this.effects.elementAt(i3);
            boolean hit = false;
            // Projectiles owned by a kind 0 sprite hit only the first overlapping enemy. All other
            // projectiles can hit only the player.
            if (anim.owner.kind == 0) {
                for (int j3 = 0; j3 < this.effectList.size(); j3++) {
                    EnemySprite target = (EnemySprite) this.effectList.elementAt(j3);
                    if (anim.overlapsWith(target)) {
                        anim.attack(target);
                        if (!anim.piercing) {
                            anim.removable = true;
                        }
                        hit = true;
                        break;
                    }
                }
            } else if (anim.overlapsWith((EnemySprite) this.player)) {
                anim.attack(this.player);
                if (!anim.piercing) {
                    anim.removable = true;
                }
                hit = true;
            }
            if (!hit) {
                // A looping anim that cannot move is removed. A non-looping anim just advances its
                // frames.
                if (anim.looping) {
                    if (!this.moveObject(anim, 12, 6)) {
                        anim.removable = true;
                    }
                } else {
                    anim.tickAnim();
                }
            }
        }
    }

    private void applyItem(ItemStack item) {
        byte t = item.template.rarity;
        switch (t) {
        case 0:
            // Returns without effect when the stat it restores is already full. Rarity 2 returns
            // only when both hp and mp are full, and other rarities always go on.
            if (this.player.hp >= this.player.maxHp) {
                return;
            }
            break;
        case 1:
            if (this.player.mp >= this.player.maxMp) {
                return;
            }
            break;
        case 2:
            if (this.player.hp >= this.player.maxHp && this.player.mp >= this.player.maxMp) {
                return;
            }
            break;
        }
        // The item is queued with durability 0. checkAndRestore counts down only entries whose
        // durability is above zero.
        item.durability = 0;
        item.cooldown = System.currentTimeMillis();
        int i;
        // Only the first of the 8 shortcut slots holding this code as an item, not a skill, is
        // released.
        for (i = 0; i < 8; i++) {
            if (this.player.equipIds[i] == item.template.code && !this.player.slotUsed[i]) {
                byte u = item.template.binding;
                Player2.useSlot(this.player.slotBindings, this.player.attackMenu, i, u);
                this.player.releaseSlot(i);
                break;
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.player.buffs.name);
        switch (t) {
        case 0:
            buffer.append(new StringBuffer().append("吃下了").append(item.template.name).append(",").toString());
            i = item.template.statTwo;
            this.player.hp += i;
            if (this.player.hp > this.player.maxHp) {
                // Report only what was really restored. For example, hp 90 of 100 with a 30-point
                // item gives 120, so i = 100 - (120 - 30) = 10 and hp is capped at 100.
                i = this.player.maxHp - (this.player.hp - i);
                this.player.hp = this.player.maxHp;
            }
            if (i > 0) {
                buffer.append(GameCanvas.statNames[0]);
                buffer.append(new StringBuffer().append("恢复了").append(i).toString());
            }
            break;
        case 1:
            buffer.append(new StringBuffer().append("喝下了").append(item.template.name).append(",").toString());
            i = item.template.tag;
            this.player.mp += i;
            if (this.player.mp > this.player.maxMp) {
                i = this.player.maxMp - (this.player.mp - i);
                this.player.mp = this.player.maxMp;
            }
            if (i > 0) {
                buffer.append(GameCanvas.statNames[1]);
                buffer.append(new StringBuffer().append("恢复了").append(i).toString());
            }
            break;
        case 2:
            buffer.append(new StringBuffer().append("使用了").append(item.template.name).append(",").toString());
            i = item.template.statTwo;
            this.player.hp += i;
            if (this.player.hp > this.player.maxHp) {
                i = this.player.maxHp - (this.player.hp - i);
                this.player.hp = this.player.maxHp;
            }
            int jj = item.template.tag;
            this.player.mp += jj;
            if (this.player.mp > this.player.maxMp) {
                jj = this.player.maxMp - (this.player.mp - jj);
                this.player.mp = this.player.maxMp;
            }
            if (i > 0) {
                buffer.append(GameCanvas.statNames[0]);
                buffer.append(new StringBuffer().append("恢复了").append(i).toString());
            }
            if (jj > 0) {
                buffer.append(GameCanvas.statNames[1]);
                buffer.append(new StringBuffer().append("恢复了").append(jj).toString());
            }
            break;
        }
        this.showText(buffer.toString());
        this.eventQueue.addElement(item);
    }

    private void useSkillSlot(int slot) {
        if (this.player.equipIds[slot] < 0) {
            // -1 marks an empty slot and gets a message. Other negative ids are ignored silently.
            if (this.player.equipIds[slot] == -1) {
                this.showMessage(new StringBuffer().append("<c=").append(GameCanvas.colorCodes[0]).append(",-1>").append("没有进行对应的快捷设置").toString());
            }
            return;
        }
        if (this.player.isOnCooldown(slot)) {
            return;
        }
        // slotUsed marks a skill slot. Any other slot holds an item and is consumed instead.
        if (this.player.slotUsed[slot]) {
            // State 77 blocks casting. The new action is the skill's action plus 12.
            if (this.player.actionState != 77) {
                int skill = this.player.equipIds[slot];
                if (this.player.castState == 0 && (this.player.freeCast || this.player.canCast(skill))) {
                    this.player.currentSkill = skill;
                    this.player.releaseSlot(slot);
                    this.player.setAction(Player2.skillAction(skill) + 12);
                }
            }
            return;
        }
        this.consumeItem(slot);
    }

    private void consumeItem(int slot) {
        // Only the first stack with the slot's code is used. Every item slot showing that code
        // then loses one, and a slot that reaches zero is cleared.
        for (int i = 0; i < this.player.inventory.items.size(); i++) {
            Object o = this.player.inventory.items.elementAt(i);
            if (o instanceof ItemStack) {
                ItemStack item = (ItemStack) o;
                if (item.template.code != this.player.equipIds[slot]) {
                    continue;
                }
                this.applyItem(item);
                this.player.inventory.reduceItem(item, 1);
                int s = this.player.equipIds[slot];
                for (int j = 0; j < 8; j++) {
                    if (!this.player.slotUsed[j] && this.player.equipIds[j] == s) {
                        this.player.slotCounts[j]--;
                        if (this.player.slotCounts[j] == 0) {
                            this.clearSlot(j);
                        }
                    }
                }
                break;
            }
        }
    }

    private void clearSlot(int slot) {
        // -1 is the empty marker that useSkillSlot tests for.
        this.player.equipIds[slot] = -1;
        this.player.slotCounts[slot] = 0;
    }

    private void addItemCount(ItemStack item) {
        for (int i = 0, s = this.player.inventory.items.size(); i < s; i++) {
            Object o = this.player.inventory.items.elementAt(i);
            if ((o instanceof ItemStack) && ((ItemStack) o).template.code == item.template.code) {
                // shortcut slots are laid out in rows of four
                this.player.slotCounts[(this.slotRow << 2) + this.bottomCursor] += ((ItemStack) o).level;
            }
        }
    }

    private void adjustSlotCount(ItemName name, int amount, boolean add) {
        for (int i = 0; i < 8; i++) {
            if (!this.player.slotUsed[i] && this.player.equipIds[i] == name.type) {
                if (add) {
                    this.player.slotCounts[i] += amount;
                } else {
                    this.player.slotCounts[i] -= amount;
                    // Counts never go below zero, and a slot that reaches zero is emptied.
                    if (this.player.slotCounts[i] <= 0) {
                        this.player.slotCounts[i] = 0;
                        this.clearSlot(i);
                    }
                }
            }
        }
    }

    private void checkAndRestore() {
        // A dead player's queued items do not count down.
        if (this.player.isDead()) {
            return;
        }
        if (this.eventQueue.size() > 0) {
            for (int i = 0; i < this.eventQueue.size(); i++) {
                ItemStack item = (ItemStack) this.eventQueue.elementAt(i);
                if (item.durability <= 0) {
                    continue;
                }
                long t = System.currentTimeMillis();
                // Each queued item loses at most one durability per second.
                if (t - item.cooldown < 1000L) {
                    continue;
                }
                item.cooldown = System.currentTimeMillis();
                item.durability--;
                if (item.durability <= 0) {
                    EnemySprite target = null;
                    if (target.kind == 0) {
                        if (item.template.rarity == 0) {
                            this.player.statBonus[2] = 0;
                        } else {
                            this.player.statBonus[3] = 0;
                        }
                    }
                    this.eventQueue.removeElement(item);
                    if (this.eventQueue.size() <= 0) {
                        break;
                    }
                }
            }
        }
    }

    private void updateCamera() {
        // A locked camera, or one with no map, keeps its last scroll.
        if (this.backgroundLayer == null || this.cameraLocked) return;
        // 120 and 160 are half of the 240x320 screen, so the player is centred until the camera
        // meets a map edge.
        this.cameraX = this.player.x - 120;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX > this.backgroundLayer.pixelWidth - 240) {
            this.cameraX = this.backgroundLayer.pixelWidth - 240;
        }
        this.cameraY = this.player.y - 160;
        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY > this.backgroundLayer.pixelHeight - 320) {
            this.cameraY = this.backgroundLayer.pixelHeight - 320;
        }
        this.backgroundLayer.setScroll(this.cameraX, this.cameraY);
    }

    private boolean canMove(SpriteBase sprite, int dx, int dy) {
        // A zero displacement counts as blocked, so a sprite with no clip offset never passes this
        // test.
        if (dx == 0 && dy == 0) {
            return false;
        }
        int left = sprite.x + dx;
        int top = sprite.y + dy;
        int right = left + sprite.width;
        int bottom = top + sprite.height;
        // The 18 pixels above the top must also stay inside the map. The strict comparisons keep
        // the sprite off the outermost pixels.
        int headTop = top - 18;
        if (left <= 0 || headTop <= 0 || right >= this.backgroundLayer.pixelWidth || bottom >= this.backgroundLayer.pixelHeight) {
            return false;
        }
        // Invisible sprites are checked only against the map edges, not against tiles.
        if (sprite.visible) {
            int firstCol = left / this.backgroundLayer.tileWidth;
            int firstRow = top / this.backgroundLayer.tileHeight;
            // right and bottom are one past the sprite, so an edge that lands exactly on a tile
            // boundary also tests the next tile.
            int lastCol = right / this.backgroundLayer.tileWidth;
            int lastRow = bottom / this.backgroundLayer.tileHeight;
            for (int i = firstCol; i <= lastCol; i++) {
                for (int j = firstRow; j <= lastRow; j++) {
                    if (!this.backgroundLayer.isPassable(i, j)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    final boolean canMoveStep(SpriteBase sprite) {
        return this.canMoveTo(sprite, sprite.clipX, sprite.clipY);
    }
}
