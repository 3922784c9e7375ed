/*
 * Runs the player character on top of EnemySprite: level, base attributes, equipment and skill
 * levels become combat stats, and per-tick input becomes actions, combo chains, skill hits and
 * cooldown icons. Construction reloads the static skill table and then calls initFromInfo, which
 * calls updateStats; updateStats indexes skillTable, so the table has to be loaded before any stat
 * is derived. Each tick, update runs the death delay, the timers and the slot-icon sweep, then
 * advanceFrame, which steps the animation and chooses what follows when an action reaches its last
 * frame. paint draws the sprite and also advances the shield, slash, burst and level-up counters,
 * which start the charge and guard windows read by getAttackValue and getDefense. equip and
 * unequipSlot keep equipStats and equipRates matched to the equipment array, and save writes
 * fields in the exact order that load reads them back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player character: stats derived from level, base attributes and equipment, combo and skill
 * actions, the eight quick slots with their cooldown sweep, and save/load of all of this.
 * playerClass, activeHits and skillTable are static, so they are shared by every instance.
 */
public final class PlayerRole extends EnemySprite {
    /**
     * Static, so it is shared by every PlayerRole. The constructor and load set it, it picks the
     * GameCanvas.roles entry, and save writes it as one byte.
     */
    static int playerClass;
    /**
     * Goes up by one for each level gained in addExp below the cap; save and load carry it.
     */
    int bonusPoints;
    private final byte[] statusCodes;
    /**
     * GameUtil.now() at the moment action 77 starts; update returns to idle once more than 2000 ms
     * have passed since then.
     */
    private long lastSkillTime;
    /**
     * Set when action 16 ends; paint then plays animation 55 at six points and hits enemies there,
     * counting burstFrame up to that animation's frame count.
     */
    private boolean burstActive;
    private int burstFrame;
    /**
     * The shield and slash pairs are started by updateAi for actions 17 and 18 and counted in
     * paint; after 10 paint calls they start the charge and guard windows.
     */
    private boolean shieldActive;
    private int shieldFrame;
    private boolean slashActive;
    private int slashFrame;
    boolean levelUpEffect;
    int levelUpFrame;
    /**
     * Non-zero while the charge window is open: getAttackValue adds 10% and advanceFrame clears it
     * 30000 ms after it starts. guardStartTime works the same way for getDefense, with a 20000 ms
     * window.
     */
    private long chargeStartTime;
    private long guardStartTime;
    /**
     * Base of comboLimit, before the skill bonuses are added; it starts at 120 and is saved and
     * loaded.
     */
    private int attackDelay;
    long lastHitTime;
    /**
     * Two combo sequences; the static activeHits chooses which one setAction, startCast and
     * advanceFrame read. Both are given comboLimit in updateStats.
     */
    ComboHits[] comboHits;
    public static int activeHits;
    /**
     * Hold time of the current combo hit, compared with elapsed ms while the last frame is held.
     */
    private long castDuration;
    /**
     * 0 means the hold on the last frame has not started; advanceFrame stamps it on the first held
     * call and clears it when the hold ends.
     */
    private long holdStartTime;
    /**
     * Name of the weapon action image. setName keeps it even while actionSet is null, so
     * initialize can apply it once the action set exists.
     */
    String pendingAction;
    /**
     * Skill chosen by the last successful castSkill; applyHitAt uses its entry to scale damage.
     */
    int skillIndex;
    public static UnitStats[] skillTable;
    /**
     * Icon strips: buildTile cuts skill slot icons from attackImage and item slot icons from
     * itemImage.
     */
    Image attackImage;
    Image itemImage;
    /**
     * Both counted in update ticks per quick slot. cooldownCur climbs by 1 per tick until it
     * equals cooldownMax, and a slot counts as ready when the two are equal.
     */
    private int[] cooldownMax;
    private int[] cooldownCur;
    /**
     * One 16x16 ARGB pixel array per slot, stored row by row. buildTile fills it, fillTileAlpha
     * and the sweep in update change only its alpha bytes.
     */
    int[][] slotImages;
    /**
     * -1 marks an empty slot. For item slots the id is also used to find the matching ItemStack in
     * save and, divided by 3, as the icon index in load.
     */
    int[] slotIds;
    int[] slotCounts;
    /**
     * true for a skill slot and false for an item slot, as load shows by calling setSkillSlot or
     * setItemSlot on it.
     */
    public boolean[] slotFlags;
    /**
     * While true, the end of actions 12 to 15 or of the burst sets
     * GameCanvas.instance.resumeRequested, and the flag clears so that this happens once.
     */
    public boolean notifyOnFinish;
    /**
     * When true at the end of a combo hit, advanceFrame starts the next hit from the active
     * sequence instead of going idle.
     */
    boolean comboQueued;
    /**
     * Ticks since the last melee hit; applyHitEffect reads it to continue or restart the combo and
     * then sets it back to 0.
     */
    private int comboTimer;
    /**
     * Each point adds 1% to getAttackValue. Melee hits raise it, while a late melee hit or any
     * skill hit resets it to 1.
     */
    public int comboCount;
    int curMp;
    private int maxHpBase;
    private int maxMpBase;
    int accuracyBase;
    int critBase;
    int evasionBase;
    int attackBase;
    int flashTimer;
    /**
     * Weapon animation and effect counters; equip and unequip reset all eight whenever slot 0
     * changes.
     */
    int weaponFrame, weaponTimer, trailFrame, trailTimer, trailLength, glowFrame, glowTimer, effectTimer;
    int baseStrength;
    int baseDexterity;
    int baseWisdom;
    int baseConstitution;
    int freePoints;
    /**
     * Seven extra amounts, indexed as updateStats adds them: 0 HP, 1 MP, 2 attack, 3 defense, 4 to
     * maxMissRoll, 5 crit, 6 to minMissRoll. revive zeroes them.
     */
    int[] bonusStats;
    /**
     * Same seven indexes, added from equipment. Slots 0 to 3 are summed over all equipped items; 4
     * to 6 are set from the weapon alone.
     */
    private int[] equipStats;
    /**
     * Attribute bonuses from equipment and gems, indexed 0 strength, 1 dexterity, 2 wisdom, 3
     * constitution.
     */
    int[] equipRates;
    int maxMp;
    int attack;
    int totalDefense;
    int critRate;
    /**
     * Six equipment slots; slot 0 is the weapon, the only one that changes the action image and
     * the rate-based stats.
     */
    public Buff[] equipment;
    /**
     * load replaces the bag wholesale at its end.
     */
    Bag bag;
    private boolean critHit;
    Bounds2 roleInfo;
    int strength;
    int dexterity;
    int wisdom;
    int constitution;
    /**
     * attackDelay plus the level bonuses of skills 2, 8 and 14, recomputed on every updateStats.
     */
    int comboLimit;
    boolean weaponVisible;
    boolean locked;
    // Tile the stage script puts the hero on (script command 38).
    int tileX;
    int tileY;
    // Read by enterStage and useSkillSlot; nothing sets them, so the hero is never in battle and
    // a cast always costs MP.
    boolean inBattle;
    boolean freeCast;
    
    /**
     * level gives freePoints (level - 1) * 5 and the first expNext. The whole skill table is read
     * again here, so a new instance, including one made by load, starts from fresh skill data.
     */
    public PlayerRole(final int playerClass, final int level) {
        super();
        this.bonusPoints = 0;
        // Animation indexes for action types 12 to 18, read as statusCodes[actionId - 12] in
        // updateAi. Any action type of 19 or above would index past the end.
        this.statusCodes = new byte[] { 44, 48, 52, 53, 54, 56, 57 };
        this.attackDelay = 120;
        this.comboHits = new ComboHits[2];
        this.pendingAction = null;
        this.cooldownMax = new int[8];
        this.cooldownCur = new int[8];
        this.slotImages = new int[8][];
        this.slotIds = new int[] { -1, -1, -1, -1, -1, -1, -1, -1 };
        this.slotCounts = new int[8];
        this.slotFlags = new boolean[8];
        this.bonusStats = new int[7];
        this.equipStats = new int[7];
        this.equipRates = new int[4];
        this.equipment = new Buff[6];
        this.weaponVisible = true;
        this.state = 0;
        PlayerRole.playerClass = playerClass;
        this.emoteIndex = -1;
        this.actionId = -1;
        this.level = level;
        this.roleInfo = GameCanvas.roles[playerClass];
        this.comboHits[0] = new ComboHits();
        this.comboHits[1] = new ComboHits();
        this.chargeXs = new int[6];
        this.chargeYs = new int[6];
        // Five points per level past the first, for example level 3 gives 10.
        this.freePoints = (this.level - 1) * 5;
        this.updateExpNext();
        this.comboCount = 1;
        try {
            // Replaces the shared table for every instance. If loading fails, loadUnits returns
            // null and the updateStats call in initFromInfo reaches its catch block.
            PlayerRole.skillTable = loadUnits("/skill.tbd");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.attackImage = GameUtil.loadImage("/pic/gongji02.p");
        this.itemImage = GameUtil.loadImage("/pic/yao.p");
        this.bag = new Bag();
        for (int i = 0; i < 7; ++i) {
            this.bonusStats[i] = 0;
            this.equipStats[i] = 0;
        }
        for (int j = 0; j < this.equipRates.length; ++j) {
            this.equipRates[j] = 0;
        }
        for (int k = 0; k < 8; ++k) {
            this.slotIds[k] = -1;
        }
        // Attributes and full HP and MP from the class's role.tbd entry, as enemies get theirs.
        this.initFromInfo();
    }
    
    /**
     * Loads the action set named by the role's entry with its images and palettes. Image 1 is the
     * weapon: it is replaced by the equipped weapon's action image, or dropped when none is set.
     */
    final void initialize() {
        // The action set must be loaded first: setName only swaps image 1 when actionSet is not
        // null.
        this.loadActions(this.roleInfo.actionName, this.roleInfo.imageNames, this.roleInfo.paletteNames);
        this.setName(this.pendingAction);
        this.resetState();
    }
    
    // Centres the hero on tile (tileX, tileY) of the current map.
    final void updatePosition() {
        final TileMap map = GameCanvas.instance.tileMap;
        // tileWidth - width is shifted, not just width, because >> binds looser than -. With
        // tileWidth 16, width 10 and tileX 4, x becomes 64 + 3 = 67.
        this.x = this.tileX * map.tileWidth + (map.tileWidth - this.width >> 1);
        this.y = this.tileY * map.tileHeight + (map.tileHeight - this.height >> 1);
    }
    
    // Puts the hero on tile (tileX, tileY) facing the given direction, as script command 38 does.
    final void moveTo(final int tileX, final int tileY, final int direction) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.setDirection(direction);
    }
    
    /**
     * Same as initialize: reloads the action set and re-applies the saved weapon image.
     */
    final void reloadActions() {
        this.initialize();
    }
    
    /**
     * setSkillSlot and setItemSlot draw from these two images, so slots need to be set up before
     * this is called.
     */
    final void releaseImages() {
        this.attackImage = null;
        this.itemImage = null;
    }
    
    // Cuts 16x16 icon number icon out of the strip and stores its pixels in tiles[slot].
    static void buildTile(final Image source, final int[][] tiles, final int slot, final int icon) {
        // The 16x16 target is filled black first, so transparent source pixels come out black in
        // the cached pixels.
        final Image image = Image.createImage(16, 16);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 16, 16);
        graphics.setClip(0, 0, 16, 16);
        // Shifting the strip left by icon * 16 puts that icon at the origin, and the clip hides
        // the rest; icon 3 draws at x -48.
        graphics.drawImage(source, -icon << 4, 0, 0);
        tiles[slot] = GameUtil.getPixels(image, 0, 0, 16, 16);
    }
    
    /**
     * Sets the alpha byte of all 256 pixels to the one constant and keeps the colours; clearSlot
     * calls it when it restarts a cooldown, and the sweep in update then changes alpha region by
     * region.
     */
    private void fillTileAlpha(final int[] pixels, final int unusedWidth, final int unusedHeight) {
        for (int i = 0; i < 16; ++i) {
            for (int j = 0; j < 16; ++j) {
                setPixelAlpha(pixels, i, j, 16, 1342177280);
            }
        }
    }
    
    /**
     * Pixels are stored row-major with the given width. Only the top (alpha) byte is replaced, so the low
     * 24 colour bits are kept.
     */
    private static void setPixelAlpha(final int[] pixels, final int x, final int y, final int width, final int alpha) {
        pixels[y * width + x] = ((pixels[y * width + x] & 0xFFFFFF) | alpha);
    }
    
    /**
     * Copies the role's base attributes and refills HP and MP through updateStats(true), so any
     * earlier base changes are lost.
     */
    public final void initFromInfo() {
        this.baseStrength = this.roleInfo.strength;
        this.baseDexterity = this.roleInfo.dexterity;
        this.baseWisdom = this.roleInfo.wisdom;
        this.baseConstitution = this.roleInfo.constitution;
        this.updateStats(true);
    }
    
    /**
     * This writes actionId directly, so it also leaves the locked actions 77 and 4, which
     * setAction refuses to change.
     */
    public final void resetState() {
        this.frameIndex = 0;
        this.moveCounter = 0;
        this.actionId = 0;
        this.actionState = 0;
        this.setAction(0);
        // With actionId 0 the idle animation is 0 * 4 + direction, and its first frame's pose,
        // speed and hit flags are loaded.
        this.updateAi();
    }
    
    final void addExp(final int exp) {
        // Exp is ignored while the global read here is at 600 or more; update checks the same
        // global before showing the revive screen.
        final IntValue record = ScriptInterpreter.getGlobal(GameCanvas.globalKeys[1]);
        if (record.value >= 600) {
            return;
        }
        this.expCur += exp;
        // A large gain can raise several levels in one call. At level 1, expNext is 40, so a gain
        // of 100 levels up once (60 left) and then stops at level 2, where expNext is 160.
        while (this.expCur >= this.expNext) {
            this.expCur -= this.expNext;
            ++this.level;
            // At the cap nothing else happens and expNext is left as it was, so the remaining exp
            // is used up in chunks of that value while the level stays 99.
            if (this.level >= 99) {
                this.level = 99;
            }
            else {
                ++this.bonusPoints;
                this.freePoints += 5;
                this.updateExpNext();
                // A full refill: every level-up restores HP and MP to the new maxima.
                this.updateStats(true);
                final StringBuffer sb = new StringBuffer("等级提升为");
                sb.append(this.level);
                GameCanvas.instance.showMessage(sb.toString());
                this.levelUpEffect = true;
                this.levelUpFrame = 0;
            }
        }
    }
    
    void updateExpNext() {
        // n grows by one every two levels. Level 10 gives n 6 and 80 * 36 = 2880, halved to 1440.
        final int n = 1 + (this.level >> 1);
        int expNext = n * 80 * n;
        // The halving stops at 30, so the need jumps from level 29 (n 15: 18000 / 2 = 9000) to
        // level 30 (n 16: 20480).
        if (this.level < 30) {
            expNext >>= 1;
        }
        this.expNext = expNext;
    }
    
    /**
     * Recomputes every derived stat. The order matters: attributes first (equipment then skill
     * bonuses), then the bases that depend on them, then the totals. If fullRefill is true, HP and MP are
     * set to full. If fullRefill is false, the current fractions of the old maxima are kept.
     */
    final void updateStats(final boolean fullRefill) {
        try {
            // Indexes 2 to 17 of skillTable are read in this method, so a shorter or missing table
            // throws and the catch below leaves later stats as they were.
            this.comboLimit = this.attackDelay + PlayerRole.skillTable[2].levelBonus() + PlayerRole.skillTable[8].levelBonus() + PlayerRole.skillTable[14].levelBonus();
            this.comboHits[0].setLimit(this.comboLimit);
            this.comboHits[1].setLimit(this.comboLimit);
            // Each attribute adds equipment first and then a skill bonus computed from that sum,
            // so the skill bonus can grow with equipment.
            this.strength = this.baseStrength + this.equipRates[0];
            this.strength += PlayerRole.skillTable[16].bonusStrength(this.strength);
            this.dexterity = this.baseDexterity + this.equipRates[1];
            this.dexterity += PlayerRole.skillTable[1].bonusDexterity(this.dexterity);
            this.wisdom = this.baseWisdom + this.equipRates[2];
            this.wisdom += PlayerRole.skillTable[7].bonusWisdom(this.wisdom);
            this.constitution = this.baseConstitution + this.equipRates[3];
            this.constitution += PlayerRole.skillTable[13].bonusConstitution(this.constitution);
            // The level term applies only for level above 0. For example, role HP 100, growth 10,
            // level 5, strength 8 and factor 3 give 100 + 40 + 24 = 164.
            this.maxHpBase = this.roleInfo.hp + ((this.level > 0) ? ((this.level - 1) * this.roleInfo.hpGrowth) : 0) + this.strength * this.roleInfo.strengthFactors[0];
            this.maxMpBase = this.roleInfo.mp + ((this.level > 0) ? ((this.level - 1) * this.roleInfo.mpGrowth) : 0) + this.wisdom * this.roleInfo.wisdomFactors[0];
            this.accuracyBase = this.roleInfo.accuracy + ((this.level > 0) ? ((this.level - 1) * this.roleInfo.accuracyGrowth) : 0) + this.constitution * this.roleInfo.constitutionFactors[1];
            this.critBase = this.roleInfo.critChance + this.dexterity * this.roleInfo.dexterityFactors[1];
            this.evasionBase = this.roleInfo.evasion;
            this.attackBase = this.roleInfo.attackPowers[0] + ((this.level > 0) ? ((this.level - 1) * this.roleInfo.attackPowerGrowths[0]) : 0) + this.dexterity * this.roleInfo.dexterityFactors[0];
            this.defense = this.roleInfo.defense + ((this.level > 0) ? ((this.level - 1) * this.roleInfo.defenseGrowth) : 0) + this.strength * this.roleInfo.strengthFactors[1] + this.constitution * this.roleInfo.constitutionFactors[0];
            // With fullRefill the ratio is 1 / 1, so HP and MP come out equal to the new maxima.
            long curHp = 1L;
            long oldMp = 1L;
            long oldMaxHp = 1L;
            long oldMaxMp = 1L;
            if (!fullRefill) {
                curHp = this.hp;
                oldMp = this.curMp;
                oldMaxHp = this.maxHp;
                oldMaxMp = this.maxMp;
            }
            this.maxHp = this.maxHpBase + this.bonusStats[0] + this.equipStats[0];
            this.maxMp = this.maxMpBase + this.bonusStats[1] + this.equipStats[1];
            // Rescales current HP to the new maximum. The long math avoids int overflow in the
            // product. For example, 50 of 100 with a new maximum of 120 gives 60. A stored maximum
            // of 0 with fullRefill false would divide by zero; that exception is caught below, and the
            // remaining stats are then not updated.
            this.hp = (int)(this.maxHp * curHp / oldMaxHp);
            this.curMp = (int)(this.maxMp * oldMp / oldMaxMp);
            this.attack = this.attackBase + this.bonusStats[2] + this.equipStats[2];
            this.totalDefense = this.defense + this.bonusStats[3] + this.equipStats[3];
            // Skill 17 adds to maxMissRoll and skill 4 to critRate on top of equipment and
            // bonuses; evasion has no skill term.
            this.maxMissRoll = this.accuracyBase + this.bonusStats[4] + this.equipStats[4] + PlayerRole.skillTable[17].accuracyBonus();
            this.critRate = this.critBase + this.bonusStats[5] + this.equipStats[5] + PlayerRole.skillTable[4].critBonus();
            this.minMissRoll = this.evasionBase + this.bonusStats[6] + this.equipStats[6];
            // Only upper caps apply: 9000 for both miss rolls and 7000 for critRate, which
            // rollCritical compares against a 0 to 10000 roll. Negative totals are left as they
            // are.
            if (this.maxMissRoll > 9000) {
                this.maxMissRoll = 9000;
            }
            if (this.critRate > 7000) {
                this.critRate = 7000;
            }
            if (this.minMissRoll > 9000) {
                this.minMissRoll = 9000;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Full refill, clears defeated and locked, and returns to idle; revive in this class does not
     * refill HP or MP itself.
     */
    public final void reset() {
        this.defeated = false;
        this.locked = false;
        this.updateStats(true);
        this.resetState();
    }
    
    public final void setAction(final int actionType) {
        // 77 and 4 stay until resetState replaces them; update starts 4 once HP reaches 0.
        if (this.actionId == 77 || this.actionId == 4) {
            return;
        }
        if (this.actionId == actionType) {
            return;
        }
        // A dead sprite accepts only 4. Any other request still resets frameIndex and reloads the
        // animation for the unchanged action.
        if (actionType == 4 || !this.isDead()) {
            this.actionId = actionType;
        }
        this.frameIndex = 0;
        // updateAi returns at once for 77, so its animation, 59 + direction, and the first frame's
        // data are loaded here, and lastSkillTime starts the 2000 ms timeout in update.
        if (this.actionId == 77) {
            this.actionState = 0;
            this.lastSkillTime = GameUtil.now();
            this.animIndex = 59 + this.direction;
            this.animation = this.actionSet.animations[this.animIndex];
            this.pose = this.actionSet.poses[this.animation.poseIndices[this.frameIndex]];
            this.speedX = this.animation.speedX[this.frameIndex];
            this.speedY = this.animation.speedY[this.frameIndex];
            this.canAttack = this.animation.canAttack[this.frameIndex];
            this.canStrike = this.animation.canStrike[this.frameIndex];
        }
        else {
            // advanceFrame moves the sprite through moveObject only in actionState 1, so 0 and 1
            // stay in state 0 and their animations loop without moving the sprite.
            if (this.actionId == 0 || this.actionId == 1) {
                this.actionState = 0;
            }
            else {
                this.actionState = 1;
                // Combo attack types 5 to 10 read the hold time of the current combo hit. A
                // positive time makes the last frame hold until it expires; see the customAnimation
                // branch in advanceFrame.
                if (this.actionId > 4 && this.actionId <= 10) {
                    this.castDuration = this.comboHits[PlayerRole.activeHits].getHoldTime();
                    if (this.castDuration > 0L) {
                        this.holdLastFrame = true;
                        this.customAnimation = true;
                    }
                    else {
                        this.holdLastFrame = false;
                        this.customAnimation = false;
                    }
                }
            }
            this.updateAi();
        }
    }
    
    /**
     * Unlike setAction, this bypasses the lock and same-id checks, so a combo hit can follow one
     * of the same type and still restart from frame 0. The hold flags are already false here
     * because advanceFrame calls this from a path where they are clear.
     */
    private void startCast(final int actionType) {
        this.castDuration = this.comboHits[PlayerRole.activeHits].getHoldTime();
        if (this.castDuration > 0L) {
            this.holdLastFrame = true;
            this.customAnimation = true;
        }
        this.actionId = actionType;
        this.frameIndex = 0;
        this.actionState = 1;
        this.updateAi();
    }
    
    /**
     * Sets up a skill slot. Its cooldown is the skill cooldown minus the reduction from skill 9, with
     * a minimum of 1, in units of 10 ticks. For example, a range of 3 with a reduction of 5 gives
     * -2, which becomes 1, so 10 ticks.
     */
    final void setSkillSlot(final int slot, final int skill) {
        buildTile(this.attackImage, this.slotImages, slot, PlayerRole.skillTable[skill].iconIndex);
        final int cooldown = PlayerRole.skillTable[skill].cooldown - PlayerRole.skillTable[9].getLevel();
        this.cooldownMax[slot] = ((cooldown <= 0) ? 1 : cooldown) * 10;
        // The counter starts at the maximum, so a newly set slot is ready at once.
        this.cooldownCur[slot] = this.cooldownMax[slot];
    }
    
    /**
     * Item slots use a fixed 20-tick cooldown, and like skill slots they start ready.
     */
    final void setItemSlot(final int slot, final int icon) {
        buildTile(this.itemImage, this.slotImages, slot, icon);
        this.cooldownMax[slot] = 20;
        this.cooldownCur[slot] = this.cooldownMax[slot];
    }
    
    /**
     * Restarts the cooldown of every slot in the same group as the given slot. Item slots (flag false)
     * restart together. Skill slots only restart when they hold the same id.
     */
    final void clearSlot(final int slot) {
        for (int i = 0; i < 8; ++i) {
            if (this.slotFlags[i] == this.slotFlags[slot]) {
                if (this.slotIds[i] >= 0) {
                    if (!this.slotFlags[i]) {
                        this.cooldownCur[i] = 0;
                        // The given slot always matches itself when its id is 0 or more, so its
                        // own cooldown restarts together with the rest of its group.
                        this.fillTileAlpha(this.slotImages[i], 16, 16);
                    }
                    else if (this.slotIds[i] == this.slotIds[slot]) {
                        this.cooldownCur[i] = 0;
                        this.fillTileAlpha(this.slotImages[i], 16, 16);
                    }
                }
            }
        }
    }
    
    public final void restoreHp(final int n) {
        this.hp += 10;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        else if (this.hp < 0) {
            this.hp = 0;
        }
    }
    
    /**
     * The combo bonus is applied after the charge bonus. Attack 200 with charge gives 220, and
     * combo 5 adds 5 * 220 / 100 = 11, which gives 231; with no charge and combo 1 the result is
     * 202.
     */
    public final int getAttackValue() {
        int value = this.attack;
        if (this.chargeStartTime > 0L) {
            value = this.attack * 11 / 10;
        }
        return value += this.comboCount * value / 100;
    }
    
    /**
     * The guard window adds 10% with integer division: 150 becomes 165.
     */
    public final int getDefense() {
        int value = this.totalDefense;
        if (this.guardStartTime > 0L) {
            value = this.totalDefense * 11 / 10;
        }
        return value;
    }
    
    public final void applyHitEffect(final EnemySprite enemySprite) {
        // A target that dodges or is defeated takes no damage; it only shows the miss and reacts.
        if (enemySprite.rollMiss() || enemySprite.defeated) {
            enemySprite.startFlash(1);
            enemySprite.briefStun();
            return;
        }
        this.faceTarget(enemySprite);
        // Formulas.calcDamage combines the boosted attack with the target's defense, and the combo
        // step from the action type then goes to scaleByPercent.
        final int baseDamage = Formulas.calcDamage(this.getAttackValue(), enemySprite.defense);
        // actionId - 5 maps combo actions 5..10 to combo steps 0..5.
        final int damage = Formulas.scaleByPercent(baseDamage, this.actionId - 5);
        // Skill 11 adds a bonus computed from that damage, and anything at 0 or below is raised to
        // 1, so a landed melee hit always does some damage.
        int total = damage + PlayerRole.skillTable[11].bonusDamage(damage);
        if (total <= 0) {
            total = 1;
        }
        // rollCritical itself shakes the map for 400 with strength 2. A crit multiplies by 3 and
        // shifts right by 1, so 41 becomes 61; a normal hit gives the shorter 200 shake.
        if (this.rollCritical()) {
            this.critHit = true;
            enemySprite.critical = true;
            total = total * 3 >> 1;
        }
        else {
            this.critHit = false;
            enemySprite.critical = false;
            GameCanvas.instance.startMapShake(200, 2, 0);
        }
        // Only a target still alive before the damage gets a reaction: action 3 after a crit and 2
        // otherwise.
        if (!enemySprite.isDead()) {
            if (this.critHit) {
                enemySprite.setAction(3);
            }
            else {
                enemySprite.setAction(2);
            }
        }
        if (enemySprite.frozen) {
            enemySprite.frozen = false;
        }
        enemySprite.applyDamage(total);
        enemySprite.startBuff();
        enemySprite.briefStun();
        // A hit within 30 ticks of the previous one continues the combo; a later hit restarts it
        // at 1. comboTimer only advances in tick while getScriptState() is 0.
        if (this.comboTimer < 30) {
            ++this.comboCount;
        }
        else {
            this.comboCount = 1;
        }
        this.comboTimer = 0;
    }
    
    /**
     * Skill damage path. Using it resets the melee combo to 1, so skills never carry the combo
     * bonus in getAttackValue beyond the base 1%.
     */
    void applyHitAt(final EnemySprite enemySprite, final int stunTimer) {
        // No miss roll, no crit and no minimum of 1 here; a defeated target is skipped and nothing
        // changes.
        if (enemySprite.defeated) {
            return;
        }
        this.comboCount = 1;
        // The skill's own calcDamage scales the base damage from attack and defense, using the
        // entry chosen by the last castSkill.
        enemySprite.applyDamage(PlayerRole.skillTable[this.skillIndex].calcDamage(Formulas.calcDamage(this.getAttackValue(), enemySprite.defense)));
        enemySprite.startBuff();
        enemySprite.startFlash(stunTimer);
    }
    
    public final void advanceFrame() {
        if (this.stopped) {
            return;
        }
        if (this.actionSet == null) {
            return;
        }
        // updateAi loads the pose, speed and hit flags of the current frame before the index moves
        // on, so each frame's data applies on the call that leaves it.
        if (this.frameIndex < this.animation.frameCount - 1) {
            this.updateAi();
            ++this.frameIndex;
            if (this.actionState == 1) {
                GameCanvas.instance.moveObject(this, 12, 6);
                // Action 14 hits every visible, living, in-bounds enemy whose stunTimer is at most
                // 0, but only as the frame index reaches 16, 26 or 36.
                if (this.actionId == 14) {
                    for (int size = GameCanvas.instance.visibleSprites.size(), i = 0; i < size; ++i) {
                        final EnemySprite enemySprite = (EnemySprite)GameCanvas.instance.visibleSprites.elementAt(i);
                        if (!enemySprite.isDead() && enemySprite.stunTimer <= 0 && GameCanvas.instance.checkBounds(enemySprite)) {
                            switch (this.frameIndex) {
                                case 16:
                                case 26:
                                case 36: {
                                    this.applyHitAt(enemySprite, 4);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (!this.customAnimation) {
            switch (this.actionId) {
                // Looping actions wrap to frame 0 and never end on their own.
                case 0:
                case 1: {
                    this.updateAi();
                    this.frameIndex = 0;
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10: {
                    // A queued hit goes straight into the next action type from the active
                    // sequence, asked for with resetCursor and then getCurrentHit.
                    if (this.comboQueued) {
                        this.comboQueued = false;
                        this.comboHits[PlayerRole.activeHits].resetCursor();
                        this.startCast(this.comboHits[PlayerRole.activeHits].getCurrentHit());
                        break;
                    }
                    // The combo ends here: the time is stamped into lastHitTime and the sprite
                    // returns to idle.
                    this.lastHitTime = GameUtil.now();
                    this.resetState();
                    break;
                }
                case 12:
                case 13:
                case 14:
                case 15: {
                    this.resetState();
                    if (this.notifyOnFinish) {
                        this.notifyOnFinish = false;
                        GameCanvas.instance.resumeRequested = true;
                        break;
                    }
                    break;
                }
                // Action 16 only starts the burst here; the burst's hits and frames are then
                // driven from paint.
                case 16: {
                    this.resetState();
                    this.burstActive = true;
                    this.burstFrame = 0;
                    break;
                }
                // 77 rests on its last frame until the 2000 ms timeout in update calls resetState.
                case 77: {
                    break;
                }
                // Death holds the last frame and switches to actionState 2, where update counts 10
                // ticks before asking for the revive screen.
                case 4: {
                    this.frameIndex = this.animation.frameCount - 1;
                    this.updateAi();
                    this.delayElapsed = 0;
                    this.delayTicks = 10;
                    this.actionState = 2;
                    break;
                }
                default: {
                    this.resetState();
                    break;
                }
            }
        }
        else {
            // Combo types hold the last frame for castDuration ms. The first held call stamps the
            // start; for example, with 300 ms the hold ends on the first call at least 300 ms
            // later, and then the next queued hit starts or the sprite goes idle.
            if (this.actionId >= 5 && this.actionId <= 10) {
                if (this.holdStartTime == 0L) {
                    this.holdStartTime = GameUtil.now();
                }
                else if (GameUtil.now() - this.holdStartTime >= this.castDuration) {
                    this.holdStartTime = 0L;
                    this.customAnimation = false;
                    this.holdLastFrame = false;
                    if (this.comboQueued) {
                        this.comboQueued = false;
                        this.comboHits[PlayerRole.activeHits].resetCursor();
                        this.startCast(this.comboHits[PlayerRole.activeHits].getCurrentHit());
                    }
                    else {
                        this.resetState();
                    }
                }
            }
            else {
                this.customAnimation = false;
                this.holdLastFrame = false;
            }
            // While the hold lasts, frameIndex stays on the last frame; otherwise it goes back to
            // 0.
            if (!this.holdLastFrame) {
                this.frameIndex = 0;
            }
            // Only the animation and pose are refreshed here; speed and hit flags keep the values
            // from the last updateAi.
            this.animation = this.actionSet.animations[this.animIndex];
            this.pose = this.actionSet.poses[this.animation.poseIndices[this.frameIndex]];
        }
        // Both windows are checked once per frame step, so they close on the first step after
        // 30000 ms for charge and 20000 ms for guard.
        if (this.chargeStartTime > 0L && GameUtil.now() - this.chargeStartTime > 30000L) {
            this.chargeStartTime = 0L;
        }
        if (this.guardStartTime > 0L && GameUtil.now() - this.guardStartTime > 20000L) {
            this.guardStartTime = 0L;
        }
    }
    
    public final void updateAi() {
        if (this.actionSet == null) {
            return;
        }
        // Action 77 keeps the animation setAction chose for it.
        if (this.actionId == 77) {
            return;
        }
        // Four animations per action type, one per direction: action 5 facing 2 uses index 22.
        if (this.actionId < 12) {
            this.animIndex = (this.actionId << 2) + this.direction;
        }
        else {
            // Types 12 and above take their animation from statusCodes, and only 12 and 13 add the
            // direction. For example, 12 facing 1 uses 44 + 1 = 45.
            this.animIndex = this.statusCodes[this.actionId - 12];
            switch (this.actionId) {
                case 12:
                case 13: {
                    this.animIndex += this.direction;
                    break;
                }
                // 17 and 18 play no animation of their own: they switch straight back to idle and
                // start the shield or slash counter that paint advances.
                case 17: {
                    this.actionId = 0;
                    this.actionState = 0;
                    this.animIndex = 0 + this.direction;
                    this.shieldActive = true;
                    this.shieldFrame = 0;
                    break;
                }
                case 18: {
                    this.actionId = 0;
                    this.actionState = 0;
                    this.animIndex = 0 + this.direction;
                    this.slashActive = true;
                    this.slashFrame = 0;
                    break;
                }
            }
        }
        this.animation = this.actionSet.animations[this.animIndex];
        this.pose = this.actionSet.poses[this.animation.poseIndices[this.frameIndex]];
        this.speedX = this.animation.speedX[this.frameIndex];
        this.speedY = this.animation.speedY[this.frameIndex];
        this.canAttack = this.animation.canAttack[this.frameIndex];
        this.canStrike = this.animation.canStrike[this.frameIndex];
    }
    
    public final void update() {
        // The action lock keeps 4 once set, so this runs each tick without restarting the death
        // animation.
        if (this.hp <= 0) {
            this.setAction(4);
        }
        // Action 77 ends after 2000 ms of real time, however many frames have played.
        if (this.actionId == 77 && GameUtil.now() - this.lastSkillTime > 2000L) {
            this.resetState();
        }
        // While dead, nothing else below runs: no timers, no cooldowns and no frame steps.
        if (this.actionState == 2) {
            if (this.delayTicks > 0) {
                ++this.delayElapsed;
                if (this.delayElapsed >= this.delayTicks) {
                    this.delayTicks = 0;
                    this.delayElapsed = 0;
                    // delayTicks is cleared before this check, so the revive screen is asked for
                    // at most once per death, and never while the global is at 600 or more.
                    final IntValue record = ScriptInterpreter.getGlobal(GameCanvas.globalKeys[1]);
                    if (record.value >= 600) {
                        return;
                    }
                    GameCanvas.instance.showReviveScreen();
                }
            }
            return;
        }
        // The combo window counts only ticks with script state 0, so time spent with a script
        // running does not break a combo.
        if (GameCanvas.instance.getScriptState() == 0) {
            ++this.comboTimer;
        }
        // emoteTimer drops by 100 per tick and the emote ends when less than 100 is left: 250
        // lasts three ticks (150, 50, then cleared).
        if (this.emoteIndex >= 0) {
            if (this.emoteTimer >= 100) {
                this.emoteTimer -= 100;
            }
            else {
                this.emoteTimer = 0;
                this.emoteIndex = -1;
            }
        }
        // Darkens the part of each slot icon that is still cooling down, as a clockwise sweep.
        for (int i = 0; i < 8; ++i) {
            if (this.slotIds[i] >= 0) {
                if (this.cooldownCur[i] < this.cooldownMax[i]) {
                    ++this.cooldownCur[i];
                }
                final int[] pixels = this.slotImages[i];
                int angle;
                // A maximum of 0 gives angle 0, which avoids division by zero for a slot whose
                // cooldown was never set.
                if (this.cooldownMax[i] == 0) {
                    angle = 0;
                }
                else {
                    // Fraction of the cooldown done, in degrees: 5 of 20 gives 90. The quarters
                    // are then handled in order: top right, bottom right, bottom left, top left.
                    angle = this.cooldownCur[i] * 360 / this.cooldownMax[i];
                }
                final int iconSize = 16;
                int slope = 0;
                if (angle <= 90) {
                    // The boundary through the centre is tested as dy * cos / sin against dx. At
                    // 45 degrees cos equals sin, so slope is dy: row 4, col 10 (dy 4, dx 2) gets
                    // full alpha, while row 7, col 14 (dy 1, dx 6) does not.
                    final int sweep = -angle + 90;
                    for (int row = 0; row < 8; ++row) {
                        for (int col = 8; col < 16; ++col) {
                            // dy is positive above the centre row and dx positive to the right of
                            // the centre column, with the centre at pixel (8, 8).
                            final int dy = 8 - row;
                            final int dx = col - 8;
                            if (GameUtil.sin(sweep) == 0) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                            else {
                                slope = dy * GameUtil.cos(sweep) / GameUtil.sin(sweep);
                            }
                            if (slope >= dx) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                        }
                    }
                }
                else if (angle <= 180) {
                    // Once the sweep is in a later quarter, the earlier quarter is set fully to
                    // full alpha, but only up to 145, 225 or 315 degrees; beyond those angles the
                    // loop leaves earlier quarters as they are.
                    if (angle <= 145) {
                        for (int row = 0; row < 8; ++row) {
                            for (int col = 8; col < 16; ++col) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                        }
                    }
                    final int sweep = -angle + 90;
                    for (int row = 8; row < 16; ++row) {
                        for (int col = 8; col < 16; ++col) {
                            final int dy = 8 - row;
                            final int dx = col - 8;
                            if (GameUtil.sin(sweep) == 0) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                            else {
                                slope = dy * GameUtil.cos(sweep) / GameUtil.sin(sweep);
                            }
                            if (slope <= dx) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                        }
                    }
                }
                else if (angle <= 270) {
                    if (angle <= 225) {
                        for (int row = 8; row < 16; ++row) {
                            for (int col = 8; col < 16; ++col) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                        }
                    }
                    final int sweep = -angle + 90;
                    for (int row = 8; row < 16; ++row) {
                        for (int col = 0; col < 8; ++col) {
                            final int dy = 8 - row;
                            final int dx = col - 8;
                            if (GameUtil.sin(sweep) == 0) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                            else {
                                slope = dy * GameUtil.cos(sweep) / GameUtil.sin(sweep);
                            }
                            if (slope <= dx) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                        }
                    }
                }
                else if (angle <= 360) {
                    if (angle <= 315) {
                        for (int row = 8; row < 16; ++row) {
                            for (int col = 0; col < 8; ++col) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                        }
                    }
                    final int sweep = -angle + 90;
                    for (int row = 0; row < 8; ++row) {
                        for (int col = 0; col < 8; ++col) {
                            final int dy = 8 - row;
                            final int dx = col - 8;
                            if (GameUtil.sin(sweep) == 0) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                            else {
                                slope = dy * GameUtil.cos(sweep) / GameUtil.sin(sweep);
                            }
                            if (slope >= dx) {
                                setPixelAlpha(pixels, col, row, iconSize, -16777216);
                            }
                        }
                    }
                }
            }
        }
        // Damage number timers count down to 0 here; paint uses the remaining value to lift each
        // number.
        for (int count = this.damageTimers.length, t = 0; t < count; ++t) {
            if (this.damageTimers[t] > 0) {
                --this.damageTimers[t];
            }
        }
        if (this.stunTimer > 0) {
            --this.stunTimer;
        }
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }
        for (int count = this.flashTimers.length, t = 0; t < count; ++t) {
            if (this.flashTimers[t] > 0) {
                --this.flashTimers[t];
            }
        }
        // The buff runs forward from 0 to buffTicks, and paint uses buffElapsed as its animation
        // frame.
        if (this.buffTicks > 0) {
            ++this.buffElapsed;
            if (this.buffElapsed >= this.buffTicks) {
                this.buffTicks = 0;
                this.buffElapsed = 0;
            }
        }
        // The frame step comes last, so timers and cooldowns are already updated when the new
        // frame is chosen.
        this.advanceFrame();
    }
    
    /**
     * mapX and mapY are the camera position and screenX and screenY the screen offset, so px and
     * py are the screen coordinates.
     */
    public final void paint(final Graphics g, final int mapX, final int mapY, final int screenX, final int screenY) {
        if (this.actionSet == null) {
            return;
        }
        final int px = this.x - mapX + screenX;
        final int py = this.y - mapY + screenY;
        this.actionSet.drawPose(g, this.pose, px, py);
        if (this.emoteIndex >= 0) {
            // The emote is anchored to the pose's height minus twice the height of the hit action
            // set, so it sits above the sprite whatever its size.
            GameCanvas.hitActions.drawAnimationFrame(g, this.emoteIndex, GameUtil.tickCount, px, py + this.pose.bounds.height - (GameCanvas.hitActions.height << 1));
        }
        // A 240x320 clip is set before the overlays, so they are not cut by any clip used for the
        // pose.
        GameUtil.resetClip(g, 240, 320);
        if (this.buffTicks > 0) {
            GameCanvas.hitActions.drawAnimationFrame(g, 0, this.buffElapsed, px, py + 16);
        }
        for (int i = 0; i < this.flashTimers.length; ++i) {
            if (this.flashTimers[i] > 0) {
                // flashTimers[i] falls by 1 each tick, so the dodge image starts 10 pixels plus
                // the timer above the head and rises one pixel per tick.
                GameUtil.drawImageFrame(g, GameCanvas.dodgeImage, 0, GameCanvas.dodgeImage.getWidth(), GameCanvas.dodgeImage.getHeight(), 0, px + (this.width >> 1) - (GameCanvas.dodgeImage.getWidth() >> 1), py - this.pose.bounds.top - GameCanvas.dodgeImage.getHeight() - 10 + this.flashTimers[i]);
            }
        }
        for (int j = this.damageTimers.length - 1; j >= 0; --j) {
            if (this.damageTimers[j] > 0 && this.damageNumbers[j] > 0) {
                // Digits are one tenth of the strip's width each. The "/" only pads the width used
                // to centre the number: 123 is measured as 4 characters. Each number rises 5
                // pixels per elapsed tick.
                final int digitWidth = GameCanvas.damageImage.getWidth() / 10;
                final String s = new StringBuffer().append("/").append(this.damageNumbers[j]).toString();
                GameCanvas.drawNumber(g, GameCanvas.damageImage, this.damageNumbers[j], px + (this.width - digitWidth * s.length()) / 2, py + this.heightOffset - (10 - this.damageTimers[j]) * 5, 6, 0, 0);
            }
        }
        // These counters advance per paint call, not per update tick, so how long a shield, slash
        // or burst lasts follows the paint rate.
        if (this.shieldActive) {
            ++this.shieldFrame;
            if (this.shieldFrame >= 10) {
                this.shieldActive = false;
                this.shieldFrame = 0;
                this.chargeStartTime = GameUtil.now();
            }
        }
        if (this.slashActive) {
            ++this.slashFrame;
            if (this.slashFrame >= 10) {
                this.slashActive = false;
                this.slashFrame = 0;
                this.guardStartTime = GameUtil.now();
            }
        }
        // On the burst's first frame, six hit points are picked at random offsets from the camera
        // position, in map coordinates, and they stay fixed for the rest of the burst.
        if (this.burstActive) {
            if (this.burstFrame == 0) {
                for (int k = 0; k < 6; ++k) {
                    this.chargeXs[k] = mapX + GameUtil.randomBelow(220, true) + 10;
                    this.chargeYs[k] = mapY + GameUtil.randomBelow(280, true) + 20;
                }
            }
            // Hits use the first hit box of the burst pose for this frame; when that box is null,
            // the frame draws but hits nothing.
            final Pose pose = this.actionSet.poses[this.actionSet.animations[55].poseIndices[this.burstFrame]];
            for (int l = 0; l < 6; ++l) {
                this.actionSet.drawAnimationAt(g, 55, this.burstFrame, this.chargeXs[l] - mapX, this.chargeYs[l] - mapY, false);
                for (int size = GameCanvas.instance.visibleSprites.size(), e = 0; e < size; ++e) {
                    if (pose.hitBoxes[0] != null) {
                        final EnemySprite enemySprite = (EnemySprite)GameCanvas.instance.visibleSprites.elementAt(e);
                        // Each of the six points tests every visible enemy, so one enemy can be
                        // hit by more than one point in a frame, unless its stunTimer is above 0.
                        if (!enemySprite.isDead() && enemySprite.stunTimer <= 0 && enemySprite.hitsPoint(pose.hitBoxes[0], this.chargeXs[l], this.chargeYs[l])) {
                            this.applyHitAt(enemySprite, 4);
                        }
                    }
                }
            }
            ++this.burstFrame;
            // When the burst ends, notifyOnFinish is handled here instead of in advanceFrame,
            // since action 16 already returned to idle.
            if (this.burstFrame >= this.actionSet.animations[55].frameCount) {
                this.burstActive = false;
                this.burstFrame = 0;
                if (this.notifyOnFinish) {
                    this.notifyOnFinish = false;
                    GameCanvas.instance.resumeRequested = true;
                }
            }
        }
        // The level-up animation plays one frame per paint call at the sprite's position and stops
        // after the last frame of animation 58.
        if (this.levelUpEffect) {
            this.actionSet.drawAnimationAt(g, 58, this.levelUpFrame, px, py, false);
            ++this.levelUpFrame;
            if (this.levelUpFrame >= this.actionSet.animations[58].frameCount) {
                this.levelUpEffect = false;
                this.levelUpFrame = 0;
            }
        }
    }
    
    /**
     * Undoes exactly what equip added for this slot and puts the item back in the bag. The slot
     * must hold an item, and its enhance level and gems must be the same as when it was equipped,
     * or the totals will drift.
     */
    private void unequipSlot(final int slot) {
        this.equipStats[0] -= this.equipment[slot].template.hpBonus;
        this.equipStats[1] -= this.equipment[slot].template.mpBonus;
        this.equipStats[2] -= this.equipment[slot].template.attackBonus;
        this.equipStats[3] -= this.equipment[slot].template.defenseBonus;
        this.equipRates[0] -= this.equipment[slot].getEnhanceBonus(this.equipment[slot].template.strBonus);
        this.equipRates[1] -= this.equipment[slot].getEnhanceBonus(this.equipment[slot].template.dexBonus);
        this.equipRates[2] -= this.equipment[slot].getEnhanceBonus(this.equipment[slot].template.wisBonus);
        this.equipRates[3] -= this.equipment[slot].getEnhanceBonus(this.equipment[slot].template.conBonus);
        // Each gem slot is checked again for every attribute index, giving four passes over the
        // two gem slots.
        for (int length = this.equipRates.length, i = 0; i < length; ++i) {
            if (this.equipment[slot].gems[0] != null) {
                this.equipRates[i] -= this.equipment[slot].gems[0].attributeBonuses[i];
            }
            if (this.equipment[slot].gems[1] != null) {
                this.equipRates[i] -= this.equipment[slot].gems[1].attributeBonuses[i];
            }
        }
        // The weapon's accuracy, crit and evasion entries are not touched here; equip sets them
        // again for slot 0.
        this.bag.addBuff(this.equipment[slot]);
    }
    
    /**
     * Equips buff into the given slot, or clears the slot when buff is null. The item is taken from the
     * bag before the old item is returned, so the bag never holds both.
     */
    public final void equip(final int slot, final Buff buff) {
        // An item above the hero's level shows a dialog and returns before anything changes, so
        // bag and slot keep their contents.
        if (buff != null) {
            if (buff.template.requiredLevel > this.level) {
                final StringBuffer sb = new StringBuffer("需要达到");
                sb.append(buff.template.requiredLevel);
                sb.append("级才能装备");
                GameCanvas.instance.showDialog(sb.toString(), 0, (byte)1);
                return;
            }
            // The new item leaves the bag first, then the old one comes back through unequipSlot,
            // so a full bag is not needed for a swap.
            this.bag.removeEntry(buff);
            if (this.equipment[slot] != null) {
                this.unequipSlot(slot);
            }
            this.equipment[slot] = buff;
            this.equipStats[0] += this.equipment[slot].template.hpBonus;
            this.equipStats[1] += this.equipment[slot].template.mpBonus;
            this.equipStats[2] += this.equipment[slot].template.attackBonus;
            this.equipStats[3] += this.equipment[slot].template.defenseBonus;
            this.equipRates[0] += this.equipment[slot].getEnhanceBonus(this.equipment[slot].template.strBonus);
            this.equipRates[1] += this.equipment[slot].getEnhanceBonus(this.equipment[slot].template.dexBonus);
            this.equipRates[2] += this.equipment[slot].getEnhanceBonus(this.equipment[slot].template.wisBonus);
            this.equipRates[3] += this.equipment[slot].getEnhanceBonus(this.equipment[slot].template.conBonus);
            for (int length = this.equipRates.length, i = 0; i < length; ++i) {
                if (this.equipment[slot].gems[0] != null) {
                    this.equipRates[i] += this.equipment[slot].gems[0].attributeBonuses[i];
                }
                if (this.equipment[slot].gems[1] != null) {
                    this.equipRates[i] += this.equipment[slot].gems[1].attributeBonuses[i];
                }
            }
            // Slot 0 is the weapon: it swaps the action image, resets all weapon effect counters
            // and sets the three rate stats.
            if (slot == 0) {
                this.setName(buff.template.imageName);
                this.weaponFrame = 0;
                this.weaponTimer = 0;
                this.trailFrame = 0;
                this.trailTimer = 0;
                this.trailLength = 0;
                this.glowFrame = 0;
                this.glowTimer = 0;
                this.effectTimer = 0;
                // The rates multiply bases from the last updateStats, before this equip's
                // attribute changes: accuracyBase 50 with rate 2 gives 100.
                this.equipStats[4] = this.accuracyBase * buff.template.accuracyRate;
                this.equipStats[5] = this.critBase * buff.template.critRate;
                this.equipStats[6] = this.evasionBase * buff.template.evasionRate;
            }
        }
        else {
            // Clearing an empty slot changes nothing but, for slot 0, still drops the weapon image
            // and zeroes the rate stats.
            if (this.equipment[slot] != null) {
                this.unequipSlot(slot);
                this.equipment[slot] = null;
            }
            if (slot == 0) {
                this.setName(null);
                this.weaponFrame = 0;
                this.weaponTimer = 0;
                this.trailFrame = 0;
                this.trailTimer = 0;
                this.trailLength = 0;
                this.glowFrame = 0;
                this.glowTimer = 0;
                this.effectTimer = 0;
                this.equipStats[4] = 0;
                this.equipStats[5] = 0;
                this.equipStats[6] = 0;
            }
        }
        // false keeps HP and MP at the same fraction of their new maxima, so a bigger maximum does
        // not heal.
        this.updateStats(false);
    }
    
    /**
     * Codes 3, 5, 6, 10, 12 and 15 map to 1 to 6; any other code gives 0, the same result as no
     * match.
     */
    static int keyToSlot(final int code) {
        switch (code) {
            case 3: {
                return 1;
            }
            case 5: {
                return 2;
            }
            case 6: {
                return 3;
            }
            case 10: {
                return 4;
            }
            case 12: {
                return 5;
            }
            case 15: {
                return 6;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * True while the slot is still cooling down. The loop only checks that some slot shares its id,
     * which includes the slot itself, so the answer depends only on the slot's own counters.
     */
    final boolean isCoolingDown(final int slot) {
        for (int i = 0; i < 8; ++i) {
            if (this.slotIds[i] == this.slotIds[slot] && this.cooldownCur[slot] < this.cooldownMax[slot]) {
                return true;
            }
        }
        return false;
    }
    
    public final void refresh() {
    }
    
    /**
     * Reads the skill table. The format is a record count, then per record: id byte, two UTF
     * strings, a skipped byte, "base,growth" as UTF, rank byte, cost short, comma-separated
     * options, cooldown short, iconIndex byte, and a bindable flag byte. On any error it returns null.
     */
    private static UnitStats[] loadUnits(final String path) {
        try {
            // The String class is used only to reach getResourceAsStream, so the path is resolved
            // from the root of the classpath.
            final InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final UnitStats[] units = new UnitStats[dataInputStream.readInt()];
            for (int i = 0; i < units.length; ++i) {
                units[i] = new UnitStats(i);
                units[i].id = dataInputStream.readByte();
                units[i].name = dataInputStream.readUTF();
                units[i].label = dataInputStream.readUTF();
                dataInputStream.readByte();
                // The pair is split on a comma and parsed as shorts: "5,2" gives base 5 and growth
                // 2. A bad number throws and the whole table comes back as null.
                final String[] splitString = GameUtil.splitString(dataInputStream.readUTF(), ',');
                units[i].baseValue = Short.parseShort(splitString[0]);
                units[i].growth = Short.parseShort(splitString[1]);
                units[i].rank = dataInputStream.readByte();
                units[i].cost = dataInputStream.readShort();
                units[i].options = GameUtil.splitString(dataInputStream.readUTF(), ',');
                units[i].cooldown = dataInputStream.readShort();
                units[i].iconIndex = dataInputStream.readByte();
                // Any byte other than 1 leaves bindable at its default.
                if (dataInputStream.readByte() == 1) {
                    units[i].bindable = true;
                }
            }
            dataInputStream.close();
            return units;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Takes the cost and records the skill only when MP covers it in full; otherwise a message is
     * shown and MP and skillIndex stay as they were.
     */
    public final boolean castSkill(final int skillIndex) {
        if (this.curMp >= PlayerRole.skillTable[skillIndex].getManaCost()) {
            this.curMp -= PlayerRole.skillTable[skillIndex].getManaCost();
            this.skillIndex = skillIndex;
            return true;
        }
        GameCanvas.instance.showText("魔法不足");
        return false;
    }
    
    public final void revive() {
        super.revive();
        GameCanvas.instance.hudVisible = false;
        this.flashTimer = 0;
        // The cleared bonuses reach attack and the other totals only at the next updateStats call.
        for (int i = 0; i < 7; ++i) {
            this.bonusStats[i] = 0;
        }
        this.comboQueued = false;
    }
    
    /**
     * The order written here is the order load reads; any field added or moved needs the same
     * change in load.
     */
    final void save(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeByte(PlayerRole.playerClass);
            dataOutputStream.writeShort(this.level);
            dataOutputStream.writeInt(this.expCur);
            dataOutputStream.writeInt(this.expNext);
            dataOutputStream.writeInt(this.x);
            dataOutputStream.writeInt(this.y);
            dataOutputStream.writeByte(this.direction);
            dataOutputStream.writeInt(this.hp);
            dataOutputStream.writeInt(this.curMp);
            dataOutputStream.writeInt(this.maxHp);
            dataOutputStream.writeInt(this.maxMp);
            dataOutputStream.writeInt(this.baseStrength);
            dataOutputStream.writeInt(this.baseDexterity);
            dataOutputStream.writeInt(this.baseWisdom);
            dataOutputStream.writeInt(this.baseConstitution);
            dataOutputStream.writeInt(this.freePoints);
            dataOutputStream.writeInt(this.bonusPoints);
            dataOutputStream.writeByte(PlayerRole.activeHits);
            dataOutputStream.writeInt(this.attackDelay);
            this.comboHits[0].save(dataOutputStream);
            this.comboHits[1].save(dataOutputStream);
            // Per equipment slot: a presence flag, then template id, enhance level and the item's
            // own data.
            for (int i = 0; i < 6; ++i) {
                if (this.equipment[i] == null) {
                    dataOutputStream.writeBoolean(false);
                }
                else {
                    dataOutputStream.writeBoolean(true);
                    dataOutputStream.writeByte(this.equipment[i].template.id);
                    dataOutputStream.writeByte(this.equipment[i].enhanceLevel);
                    this.equipment[i].save(dataOutputStream);
                }
            }
            // The first 18 skill entries are saved, so the table needs at least 18 records.
            for (int j = 0; j < 18; ++j) {
                dataOutputStream.writeByte(PlayerRole.skillTable[j].level);
                dataOutputStream.writeByte(PlayerRole.skillTable[j].boundSlot);
                dataOutputStream.writeBoolean(PlayerRole.skillTable[j].learned);
            }
            // An item slot gets one extra int for its count; skill slots and empty slots do not.
            for (int k = 0; k < 8; ++k) {
                dataOutputStream.writeInt(this.slotIds[k]);
                dataOutputStream.writeBoolean(this.slotFlags[k]);
                // A count follows every item slot, as load() reads it; it is 0 unless the bag
                // holds an ItemStack with that id.
                if (this.slotIds[k] >= 0) {
                    if (!this.slotFlags[k]) {
                        int count = 0;
                        for (int l = 0; l < this.bag.items.size(); ++l) {
                            final Object element = this.bag.items.elementAt(l);
                            if (element instanceof ItemStack && ((ItemStack)element).template.id == this.slotIds[k]) {
                                count = this.slotCounts[k];
                                break;
                            }
                        }
                        dataOutputStream.writeInt(count);
                    }
                }
            }
            // The bag section is written inline: six unlock flags, the amount, the item count,
            // then per item a type tag (0 Buff, 3 ItemStack, 1 Gem, 2 ItemCount, 4 Resource) and
            // its data. load hands this section to Bag.read.
            final Bag bag = this.bag;
            final DataOutputStream dataOutputStream2 = dataOutputStream;
            final Bag bag2 = bag;
            try {
                for (int n = 0; n < 6; ++n) {
                    dataOutputStream2.writeBoolean(bag2.slotsUnlocked[n]);
                }
                dataOutputStream2.writeInt(bag2.amount);
                dataOutputStream2.writeInt(bag2.items.size());
                for (int n2 = 0; n2 < bag2.items.size(); ++n2) {
                    final Object element2 = bag2.items.elementAt(n2);
                    if (element2 instanceof Buff) {
                        dataOutputStream2.writeByte(0);
                        final Buff buff = (Buff)element2;
                        dataOutputStream2.writeByte(buff.template.id);
                        dataOutputStream2.writeByte(buff.enhanceLevel);
                        buff.save(dataOutputStream2);
                    }
                    else if (element2 instanceof ItemStack) {
                        dataOutputStream2.writeByte(3);
                        final ItemStack itemStack = (ItemStack)element2;
                        dataOutputStream2.writeByte(itemStack.template.id);
                        dataOutputStream2.writeByte(itemStack.count);
                    }
                    else if (element2 instanceof Gem) {
                        dataOutputStream2.writeByte(1);
                        final Gem gem = (Gem)element2;
                        dataOutputStream2.writeByte(gem.getColor());
                        dataOutputStream2.writeByte(gem.getQuality());
                        dataOutputStream2.writeByte(gem.getPower());
                    }
                    else if (element2 instanceof ItemCount) {
                        dataOutputStream2.writeByte(2);
                        final ItemCount itemCount = (ItemCount)element2;
                        dataOutputStream2.writeByte(itemCount.value);
                        dataOutputStream2.writeByte(itemCount.getPower());
                    }
                    else if (element2 instanceof Resource) {
                        dataOutputStream2.writeByte(4);
                        final Resource resource = (Resource)element2;
                        dataOutputStream2.writeByte(resource.value);
                        dataOutputStream2.writeByte(resource.getPower());
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        catch (Exception ex3) {
            System.out.println(new StringBuffer().append("savaRole error!").append(ex3).toString());
        }
    }
    
    static PlayerRole load(final DataInputStream dataInputStream) {
        PlayerRole playerRole = null;
        try {
            PlayerRole.playerClass = dataInputStream.readByte();
            final short short1 = dataInputStream.readShort();
            // The constructor refills stats and reloads the skill table; every field read after it
            // overwrites those defaults.
            playerRole = new PlayerRole(PlayerRole.playerClass, short1);
            playerRole.expCur = dataInputStream.readInt();
            playerRole.expNext = dataInputStream.readInt();
            playerRole.x = dataInputStream.readInt();
            playerRole.y = dataInputStream.readInt();
            playerRole.direction = dataInputStream.readByte();
            playerRole.hp = dataInputStream.readInt();
            playerRole.curMp = dataInputStream.readInt();
            playerRole.maxHp = dataInputStream.readInt();
            playerRole.maxMp = dataInputStream.readInt();
            playerRole.baseStrength = dataInputStream.readInt();
            playerRole.baseDexterity = dataInputStream.readInt();
            playerRole.baseWisdom = dataInputStream.readInt();
            playerRole.baseConstitution = dataInputStream.readInt();
            playerRole.freePoints = dataInputStream.readInt();
            playerRole.bonusPoints = dataInputStream.readInt();
            PlayerRole.activeHits = dataInputStream.readByte();
            playerRole.attackDelay = dataInputStream.readInt();
            playerRole.comboHits[0] = ComboHits.load(dataInputStream);
            playerRole.comboHits[1] = ComboHits.load(dataInputStream);
            // equip runs on a fresh bag and calls updateStats(false) with the loaded HP; its bag
            // changes are discarded when Bag.read replaces the bag at the end.
            for (int i = 0; i < 6; ++i) {
                if (!dataInputStream.readBoolean()) {
                    playerRole.equipment[i] = null;
                    playerRole.equip(i, null);
                }
                else {
                    final Buff buff = new Buff(GameCanvas.itemDescriptors[dataInputStream.readByte()]);
                    buff.enhanceLevel = dataInputStream.readByte();
                    buff.gems = null;
                    buff.gems = Buff.loadGems(dataInputStream);
                    playerRole.equip(i, buff);
                }
            }
            // Skill levels arrive after the equipment, so updateStats runs again below to include
            // them.
            for (int j = 0; j < 18; ++j) {
                PlayerRole.skillTable[j].level = dataInputStream.readByte();
                PlayerRole.skillTable[j].boundSlot = dataInputStream.readByte();
                PlayerRole.skillTable[j].learned = dataInputStream.readBoolean();
            }
            playerRole.updateStats(false);
            for (int n = 0; n < 8; ++n) {
                playerRole.slotIds[n] = dataInputStream.readInt();
                playerRole.slotFlags[n] = dataInputStream.readBoolean();
                if (playerRole.slotIds[n] >= 0) {
                    if (!playerRole.slotFlags[n]) {
                        playerRole.slotFlags[n] = false;
                        playerRole.slotCounts[n] = dataInputStream.readInt();
                        // The icon index is the id divided by 3: id 7 gives icon 2.
                        playerRole.setItemSlot(n, playerRole.slotIds[n] / 3);
                    }
                    else {
                        playerRole.setSkillSlot(n, playerRole.slotIds[n]);
                    }
                }
            }
            // Replaced last, so nothing earlier in load leaves a trace in the bag.
            playerRole.bag = Bag.read(dataInputStream);
            return playerRole;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("readRole error!").append(ex).toString());
        }
        return playerRole;
    }
    
    /**
     * The name is kept even while actionSet is null, and initialize applies it later; the bar and
     * weaponVisible follow whether a weapon is set.
     */
    final void setName(final String pendingAction) {
        if (pendingAction != null) {
            this.pendingAction = pendingAction;
            if (this.actionSet != null) {
                this.actionSet.images[1] = null;
                this.actionSet.images[1] = GameUtil.loadImage(new StringBuffer().append("/action/").append(pendingAction).append(".p").toString());
            }
            GameCanvas.instance.showBar = true;
            this.weaponVisible = true;
        }
        else {
            this.pendingAction = null;
            if (this.actionSet != null) {
                this.actionSet.images[1] = null;
            }
            GameCanvas.instance.showBar = false;
            this.weaponVisible = false;
        }
    }
    
    /**
     * The Ripple's kind picks the reward: 0 adds money, 1 a gem, 2 an ItemCount, 3 a task
     * resource; each shows a message with the amount.
     */
    final void pickUp(final Ripple ripple) {
        final int index = ripple.getIndex();
        final int kind = ripple.getKind();
        final int level = ripple.getLevel();
        switch (kind) {
            case 1: {
                GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u5b9d\u77f3").toString());
                // The gem's second value is random; index and level come from the ripple.
                final int randomInRange = GameUtil.randomBelow(5, true);
                this.bag.addGem(new Gem(index, randomInRange, level));
                return;
            }
            case 0: {
                GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                this.bag.addAmount(level);
                return;
            }
            case 2: {
                if (index == 0) {
                    GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u5f3a\u5316\u77f3").toString());
                }
                else {
                    GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u5929\u754c\u77f3").toString());
                }
                this.bag.addItemCount(new ItemCount(index, level));
                return;
            }
            // A resource is kept only while a linked task is in progress and the bag does not yet
            // hold enough; otherwise the pickup turns into money equal to level. Resource(index,
            // 0) is only a query for hasEnough.
            case 3: {
                switch (index) {
                    case 2: {
                        // When one of these is kept, one unit is added and the linked task is
                        // completed if it can be.
                        if (GameCanvas.instance.isTaskInProgress(false, 0) && !this.bag.hasEnough(new Resource(index, 0))) {
                            GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u517d\u9aa8").toString());
                            this.bag.addResource(new Resource(index, 1));
                            if (GameCanvas.instance.canFinishTask(false, 0)) {
                                GameCanvas.instance.completeTask(false, 0);
                                return;
                            }
                            break;
                        }
                        GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                        this.bag.addAmount(level);
                        return;
                    }
                    case 4: {
                        // Here two tasks share the resource. Money is given if neither is in
                        // progress or the bag already has enough; otherwise both tasks are checked
                        // for completion.
                        if (!GameCanvas.instance.isTaskInProgress(false, 2) && !GameCanvas.instance.isTaskInProgress(true, 6) || this.bag.hasEnough(new Resource(index, 0))) {
                            GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                            this.bag.addAmount(level);
                            return;
                        }
                        GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u9b54\u7cbe").toString());
                        this.bag.addResource(new Resource(index, 1));
                        if (GameCanvas.instance.canFinishTask(false, 2)) {
                            GameCanvas.instance.completeTask(false, 2);
                        }
                        if (GameCanvas.instance.canFinishTask(true, 6)) {
                            GameCanvas.instance.completeTask(true, 6);
                            return;
                        }
                        break;
                    }
                    case 5: {
                        if (GameCanvas.instance.isTaskInProgress(false, 4) && !this.bag.hasEnough(new Resource(index, 0))) {
                            GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u5305\u88f9").toString());
                            this.bag.addResource(new Resource(index, 1));
                            if (GameCanvas.instance.canFinishTask(false, 4)) {
                                GameCanvas.instance.completeTask(false, 4);
                                return;
                            }
                            break;
                        }
                        GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                        this.bag.addAmount(level);
                        return;
                    }
                    case 6: {
                        if (!GameCanvas.instance.isTaskInProgress(false, 5) && !GameCanvas.instance.isTaskInProgress(true, 16) || this.bag.hasEnough(new Resource(index, 0))) {
                            GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                            this.bag.addAmount(level);
                            return;
                        }
                        GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u8718\u86db\u4e1d").toString());
                        this.bag.addResource(new Resource(index, 1));
                        if (GameCanvas.instance.canFinishTask(false, 5)) {
                            GameCanvas.instance.completeTask(false, 5);
                        }
                        if (GameCanvas.instance.canFinishTask(true, 16)) {
                            GameCanvas.instance.completeTask(true, 16);
                            return;
                        }
                        break;
                    }
                    // Index 7 gives nothing, and neither do indexes with no case of their own.
                    case 7: {
                        return;
                    }
                    case 8: {
                        if (GameCanvas.instance.isTaskInProgress(false, 7) && !this.bag.hasEnough(new Resource(index, 0))) {
                            GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u722a\u5b50").toString());
                            this.bag.addResource(new Resource(index, 1));
                            if (GameCanvas.instance.canFinishTask(false, 7)) {
                                GameCanvas.instance.completeTask(false, 7);
                                return;
                            }
                            break;
                        }
                        GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                        this.bag.addAmount(level);
                        return;
                    }
                    case 9: {
                        if (!GameCanvas.instance.isTaskInProgress(true, 9) && !GameCanvas.instance.isTaskInProgress(true, 16) || this.bag.hasEnough(new Resource(index, 0))) {
                            GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                            this.bag.addAmount(level);
                            return;
                        }
                        GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u51b0\u6676").toString());
                        this.bag.addResource(new Resource(index, 1));
                        if (GameCanvas.instance.canFinishTask(true, 16)) {
                            GameCanvas.instance.completeTask(true, 16);
                        }
                        if (GameCanvas.instance.canFinishTask(true, 9)) {
                            GameCanvas.instance.completeTask(true, 9);
                            return;
                        }
                        break;
                    }
                    case 11: {
                        if (GameCanvas.instance.isTaskInProgress(false, 10) && !this.bag.hasEnough(new Resource(index, 0))) {
                            GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u76ae\u6bdb").toString());
                            this.bag.addResource(new Resource(index, 1));
                            if (GameCanvas.instance.canFinishTask(false, 10)) {
                                GameCanvas.instance.completeTask(false, 10);
                                return;
                            }
                            break;
                        }
                        GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                        this.bag.addAmount(level);
                        return;
                    }
                    case 12: {
                        if (GameCanvas.instance.isTaskInProgress(false, 11) && !this.bag.hasEnough(new Resource(index, 0))) {
                            GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u5bd2\u94c1").toString());
                            this.bag.addResource(new Resource(index, 1));
                            if (GameCanvas.instance.canFinishTask(false, 11)) {
                                GameCanvas.instance.completeTask(false, 11);
                                return;
                            }
                            break;
                        }
                        GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                        this.bag.addAmount(level);
                        return;
                    }
                    case 14: {
                        if (!GameCanvas.instance.isTaskInProgress(false, 13) && !GameCanvas.instance.isTaskInProgress(true, 16) || this.bag.hasEnough(new Resource(index, 0))) {
                            GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                            this.bag.addAmount(level);
                            break;
                        }
                        GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u8428\u94a2").toString());
                        this.bag.addResource(new Resource(index, 1));
                        if (GameCanvas.instance.canFinishTask(false, 13)) {
                            GameCanvas.instance.completeTask(false, 13);
                        }
                        if (GameCanvas.instance.canFinishTask(true, 16)) {
                            GameCanvas.instance.completeTask(true, 16);
                            return;
                        }
                        break;
                    }
                    case 15: {
                        if (GameCanvas.instance.isTaskInProgress(false, 14) && !this.bag.hasEnough(new Resource(index, 0))) {
                            GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u4e2a\u94e0\u7532").toString());
                            this.bag.addResource(new Resource(index, 1));
                            if (GameCanvas.instance.canFinishTask(false, 14)) {
                                GameCanvas.instance.completeTask(false, 14);
                                return;
                            }
                            break;
                        }
                        GameCanvas.instance.showText(new StringBuffer().append("\u5f97\u5230").append(level).append("\u91d1\u94b1").toString());
                        this.bag.addAmount(level);
                        return;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final boolean rollCritical() {
        // critRate is out of 10000, so 500 succeeds on about one roll in twenty, and the cap of
        // 7000 keeps some chance of a normal hit.
        if (GameUtil.randomInRange(0, 10000) < this.critRate) {
            GameCanvas.instance.startMapShake(400, 2, 0);
            return true;
        }
        return false;
    }
}
