/*
 * Models a map enemy that also serves as the base of the player role: `applyHit` casts kind-0
 * targets to `PlayerRole`, and `GameCanvas.instance.player` is used as an `EnemySprite`. The
 * constructor loads the action set and boss weapon sets from the `Region` info, then derives
 * level-scaled stats and resets to idle. Each tick, `update` advances the animation through
 * `updateAi`, which calls `loadFrame` and, on skill frames, `castSkill`; it then counts down
 * damage, cooldown, status, stun and flash timers. `reactToPlayer` and `moveOrAttack` choose and
 * perform actions from the player's position, and `collidesWith`, `applyHit` and `applyDamage`
 * resolve hits. `paint` draws the sprite and its overlays, and for sortId 213 it also records the
 * camera anchor that `castSkill` reads and applies charge hits.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class EnemySprite extends SpriteBase {
   /**
    * Per-type data for this enemy: base stats and growth rates, action and image names, skill
    * ranges, chances and cooldowns, and attack tables.
    */
   public Region info;
   /**
    * Copied from the current animation frame by `loadFrame`. `collidesWith` only lets this sprite
    * hit while it is true.
    */
   public boolean canAttack;
   /**
    * Also taken per frame in `loadFrame`. A sprite can only be hit while it is true, and
    * `applyDamage` clears it until the next `loadFrame`.
    */
   public boolean canStrike;
   /**
    * One flag per skill, sized from `info.skillCooldowns`. `reactToPlayer` clears a flag when it
    * uses the skill, and `update` sets it again once the matching cooldown has counted up.
    */
   private boolean[] attackReady;
   private int[] cooldowns;
   /**
    * Ticks toward `info.moveInterval`, at which `reactToPlayer` picks a new wander direction.
    */
   public int moveCounter;
   /**
    * Set by `checkNear` and cleared only by `resetAll`.
    */
   boolean nearTarget;
   boolean isHostile;
   /**
    * Three display slots for floating damage numbers, slot 0 newest. Each timer starts at 10 in
    * `applyDamage` and drops by one per `update`; `paint` shows the number while it is positive.
    */
   public int[] damageTimers = new int[]{0, 0, 0};
   /**
    * The pose's top bound at the last hit, used by `paint` as the starting height of the damage
    * numbers.
    */
   public int heightOffset;
   public int[] damageNumbers = new int[]{0, 0, 0};
   private boolean[] damageCritical = new boolean[]{false, false, false};
   /**
    * Written on the target by the attacker's critical roll, then copied into `damageCritical[0]`
    * by `applyDamage`.
    */
   public boolean critical;
   /**
    * Ticks since the last damage. For kind 10, `update` heals 10 hp each time it reaches 80 and
    * resets it.
    */
   private int idleTicks;
   public int pendingHits;
   /**
    * Length in frames of the hit animation (`hitActions` animation 0). While positive, `update`
    * advances `buffElapsed` and `paint` draws that frame.
    */
   public int buffTicks;
   public int buffElapsed;
   /**
    * Two icon timers of 10 ticks each, started by `startFlash`. `paint` adds the timer to the
    * icon's y, so the icon rises one pixel per tick as it counts down.
    */
   public int[] flashTimers = new int[2];
   /**
    * While positive, `collidesWith` and the weapon and charge hit tests skip this sprite as a
    * target. Hits set it to 10 and dodges to 5; `update` counts it down.
    */
   public int stunTimer;
   /**
    * Only counted while `actionState` is 2, when `update` does nothing else.
    */
   public int delayTicks;
   public int delayElapsed;
   int level;
   /**
    * `hp` and `maxHp` start equal in `initFromInfo`. `heal` clamps `hp` to `maxHp`, and `isDead`
    * is `hp <= 0`.
    */
   int hp;
   int maxHp;
   /**
    * Filled from `info.evasion` and `info.critChance` growth. `rollMiss` and `rollCritical`
    * compare them against rolls of 0 to 10000.
    */
   int minMissRoll;
   int critChance;
   /**
    * Filled from `info.accuracy` growth; `rollMiss` uses it as the upper bound of the first roll.
    */
   int maxMissRoll;
   int spawnDelay;
   int defense;
   int expCur;
   int expNext;
   /**
    * Motion values that `spawnEffect` copies into each effect this sprite launches.
    */
   public short velocityX;
   public short velocityY;
   public short accelX;
   public short accelY;
   public short friction;
   public short drag;
   public short maxSpeed;
   public short turnSpeed;
   /**
    * Five status slots. While `effectDurations[i]` is positive, `update` counts `effectTicks[i]`
    * and every 10 ticks passes `effectIds[i]` to `applyDamage` as the amount. Slot 3 stops
    * `reactToPlayer`, slots 1 and 3 stop movement, and slot 2 halves the step.
    */
   private int[] effectTicks = new int[5];
   private int[] effectDurations = new int[5];
   private int[] effectIds = new int[5];
   private int stopFrame;
   private int loopFrame;
   /**
    * Row into `info.attackPowers`, `info.attackPowerGrowths` and `info.skillIds`. It starts at -1,
    * so `setAttackIndex` must run before `spawnEffect` reads `skillIds`.
    */
   private int attackIndex = -1;
   int attackPower;
   /**
    * Extra action sets for boss effects: one for sortIds 209, 210 and 211, two for 213, and null
    * for every other sortId.
    */
   private ActionSet[] weaponSprites;
   /**
    * Window of effect frames for sortIds 211 and 213. `castSkill` sets `frameLimit`, and `update`
    * counts `frameCounter` up to it and then clears the window.
    */
   private int frameLimit;
   private int frameCounter;
   /**
    * Image name lists passed to `loadActionSet` for the boss weapon sets, chosen by sortId in the
    * constructor.
    */
   private static final String[][] effectNames = new String[][]{{"eff-shihua-1"}, {"eff-zhizhu"}, {"eff-lang"}, {"eff-fire-ef2"}};
   /**
    * True while the sortId 211 effect plays at `weaponX`/`weaponY`.
    */
   private boolean weaponActive;
   /**
    * True while the sortId 213 charge effects are drawn and can hit the player.
    */
   private boolean chargeActive;
   /**
    * Six map positions of the sortId 213 charge effects, allocated only for that sortId in
    * `initFromInfo`.
    */
   int[] chargeXs;
   int[] chargeYs;
   private int weaponX;
   private int weaponY;
   private int drawX = 0;
   private int drawY = 0;
   /**
    * Camera position recorded by `paint` at frame 4 of action 20. `castSkill` scatters the charge
    * positions from it.
    */
   private int anchorX;
   private int anchorY;

   public EnemySprite() {
      this.visible = true;
   }

   /**
    * Builds an enemy of the given type at a spawn point that `updateAi` also uses as the return
    * position after death.
    */
   public EnemySprite(int id, Region info, int startX, int startY) {
      this.id = id;
      this.kind = info.kind;
      this.info = info;
      this.sortId = this.info.code;
      this.loadActions(this.info.actionName, this.info.imageNames, this.info.paletteNames);
      this.isHostile = info.boss;
      this.homeX = startX;
      this.x = startX;
      this.homeY = startY;
      this.y = startY;
      this.visible = true;
      // Both arrays take the skill count from `skillCooldowns`. The loops in `reactToPlayer` over
      // `skillRanges` assume that table is no longer.
      this.cooldowns = new int[info.skillCooldowns.length];
      this.attackReady = new boolean[info.skillCooldowns.length];
      // Stats depend on `level`, which the constructor does not set, so a new sprite gets the
      // level-0 base values from `info`.
      this.initFromInfo();
      this.resetState();
      // This must come after `resetState`, which zeroes `moveCounter`. As placed, the first wander
      // decision comes after half an interval; for example, an interval of 20 starts at 10.
      this.moveCounter = info.moveInterval >> 1;
      byte suffix = 0;
      int slot = 0;
      this.weaponSprites = null;
      // Boss sortIds load their weapon effect sets here. For 213, slot 0 holds the spell effect
      // and slot 1 the charge effect that `paint` draws.
      switch(this.sortId) {
      case 209:
         suffix = 0;
         this.weaponSprites = new ActionSet[1];
         this.weaponSprites[slot] = this.loadActionSet("eff-boss" + suffix, effectNames[0]);
         break;
      case 210:
         suffix = 1;
         this.weaponSprites = new ActionSet[1];
         this.weaponSprites[slot] = this.loadActionSet("eff-boss" + suffix, effectNames[1]);
         break;
      case 211:
         suffix = 2;
         this.weaponSprites = new ActionSet[1];
         this.weaponSprites[slot] = this.loadActionSet("eff-boss" + suffix, effectNames[2]);
         break;
      case 213:
         suffix = 0;
         this.weaponSprites = new ActionSet[2];
         this.weaponSprites[slot] = this.loadActionSet("eff-boss" + suffix, effectNames[0]);
         suffix = 3;
         ++slot;
         this.weaponSprites[slot] = this.loadActionSet("eff-boss" + suffix, effectNames[3]);
      }

      // Gives `attackIndex` a valid row before any skill is cast.
      this.setAttackIndex(0);
   }

   /**
    * Derives the combat stats from `info` and `level`. `setAttackIndex` later recomputes
    * `attackPower` for whichever skill is chosen.
    */
   public void initFromInfo() {
      // Only sortId 213 uses the charge position arrays, in `castSkill` and `paint`.
      if(this.sortId == 213) {
         this.chargeXs = new int[6];
         this.chargeYs = new int[6];
      }

      // Stats grow linearly from level 1, and level 0 or 1 gets the base value. For example,
      // hp 100 with growth (hpGrowth) 20 at level 4 gives 100 + 3 * 20 = 160.
      this.hp = this.maxHp = this.info.hp + (this.level > 0?(this.level - 1) * this.info.hpGrowth:0);
      // `evasion` feeds `minMissRoll` and `accuracy` feeds `maxMissRoll`, the two bounds checked
      // by `rollMiss`.
      this.minMissRoll = this.info.evasion + (this.level > 0?(this.level - 1) * this.info.evasionGrowth:0);
      this.critChance = this.info.critChance + (this.level > 0?(this.level - 1) * this.info.critGrowth:0);
      this.maxMissRoll = this.info.accuracy + (this.level > 0?(this.level - 1) * this.info.accuracyGrowth:0);
      this.defense = this.info.defense + (this.level > 0?(this.level - 1) * this.info.defenseGrowth:0);
      this.attackPower = this.info.attackPowers[0] + (this.level > 0?(this.level - 1) * this.info.attackPowerGrowths[0]:0);
   }

   /**
    * Selects which skill's attack power and `skillIds` entry later hits and effects use, scaled by
    * level like the other stats.
    */
   public final void setAttackIndex(int index) {
      this.attackIndex = index;
      this.attackPower = this.info.attackPowers[index] + (this.level > 0?(this.level - 1) * this.info.attackPowerGrowths[index]:0);
   }

   /**
    * Returns to action 0 (idle) at frame 0 in free state 0, so `reactToPlayer` may choose again,
    * and reloads that frame's data.
    */
   public void resetState() {
      this.actionId = 0;
      this.moveCounter = 0;
      this.frameIndex = 0;
      this.actionState = 0;
      this.loadFrame();
   }

   /**
    * Drops image references from the body and weapon sets. After this, `paint` and `isInsideView`
    * treat the sprite as absent because `actionSet` is null.
    */
   public final void release() {
      if(this.actionSet != null) {
         this.actionSet.images = null;
         this.actionSet = null;
      }

      if(this.weaponSprites != null) {
         for(int i = 0; i < this.weaponSprites.length; ++i) {
            if(this.weaponSprites[i] != null) {
               this.weaponSprites[i].images = null;
               this.weaponSprites[i] = null;
            }
         }

         this.weaponSprites = null;
      }

   }

   /**
    * Starts an action from frame 0. Repeating the current action is ignored, so a running
    * animation is not restarted.
    */
   public void setAction(int action) {
      if(this.actionId == action) {
         return;
      }

      // A dead sprite can only switch to action 4 (death). Even when the switch is refused, the
      // frame still resets to 0 below.
      if(action != 4) {
         if(!this.isDead()) {
            this.actionId = action;
         }
      } else {
         this.actionId = action;
      }

      this.frameIndex = 0;
      // Actions 0 and 1 keep state 0, so `reactToPlayer` can still change them. Any other action
      // sets state 1, which blocks new decisions until `resetState` runs at the end of the
      // animation.
      if(this.actionId != 0 && this.actionId != 1) {
         this.actionState = 1;
      } else {
         this.actionState = 0;
      }

      // For sortIds 209 and 211, any action 6 or above is replaced by action 5.
      if(this.sortId == 209) {
         if(this.actionId >= 6) {
            this.actionId = 5;
         }
      } else if(this.sortId == 211 && this.actionId >= 6) {
         this.actionId = 5;
      }

      this.loadFrame();
   }

   /**
    * Refuses action 6, so the generic loop in `reactToPlayer` never picks skill index 1 (action
    * 6). sortId 210 still reaches action 6 through its separate random branch.
    */
   public boolean canUseSkill(int action) {
      return action == 6?false:true;
   }

   /**
    * Steps the animation one frame per call. Before the last frame, it loads that frame's data and
    * may cast a skill or start an attack. At the last frame, it loops, holds or ends the action.
    */
   public void updateAi() {
      if(!this.frozen) {
         if(this.frameIndex < this.animation.frameCount - 1) {
            // A custom animation only swaps the pose from `animIndex`, so speed and hit flags from
            // the last `loadFrame` stay in effect.
            if(this.customAnimation) {
               this.animation = this.actionSet.animations[this.animIndex];
               this.pose = this.actionSet.poses[this.animation.poseIndices[this.frameIndex]];
            } else {
               // `loadFrame` reads the current `frameIndex` before the increment below, so
               // `castSkill` sees the index of the frame being shown.
               this.loadFrame();
               // Actions 5 and up are skills. Each boss sortId decides whether `castSkill` runs on
               // this frame, and `castSkill` itself fires only on one frame index.
               if(this.actionId >= 5) {
                  switch(this.sortId) {
                  case 204:
                     this.castSkill();
                     break;
                  case 209:
                     if(GameUtil.randomBelow(100, true) < 50) {
                        this.castSkill();
                     }
                     break;
                  case 210:
                     if(this.actionId == 6) {
                        this.castSkill();
                     }
                     break;
                  case 211:
                     // sortId 211 always casts while the canvas has pending entries, and otherwise
                     // on about half of the frames.
                     if(GameCanvas.instance.pendingCount != 0) {
                        this.castSkill();
                     } else if(GameUtil.randomBelow(100, true) < 50) {
                        this.castSkill();
                     }
                     break;
                  case 213:
                     if(GameUtil.randomBelow(100, true) < 50) {
                        this.castSkill();
                     }
                  }
               } else if(this.actionId == 2 || this.actionId == 3) {
                  int threshold = 10;
                  if(this.kind == 10) {
                     threshold = 20;
                  }

                  int roll = GameUtil.randomBelow(100, true);
                  if(roll < threshold) {
                     // For sortIds 212 and 213, a roll under 10 picks action 20 and a roll of 10
                     // to 19 picks action 21. The second case only happens for kind 10; for
                     // example, a roll of 15 with threshold 20 gives action 21.
                     if(this.sortId == 213) {
                        if(roll < 10) {
                           this.setAction(20);
                        } else {
                           this.setAction(21);
                        }
                     } else if(this.sortId == 212) {
                        if(roll < 10) {
                           this.setAction(20);
                        } else {
                           this.setAction(21);
                        }
                     } else {
                        this.setAction(5);
                     }
                  }
               }
            }

            ++this.frameIndex;
         } else {
            if(this.customAnimation) {
               // The last frame is shown; then without holdLastFrame the animation restarts from
               // frame 0. With holdLastFrame it stays on the last frame.
               this.animation = this.actionSet.animations[this.animIndex];
               this.pose = this.actionSet.poses[this.animation.poseIndices[this.frameIndex]];
               if(!this.holdLastFrame) {
                  this.frameIndex = 0;
               }

               return;
            }

            // Idle (0) and walk (1) loop from frame 0. Every other action ends through
            // `resetState`, which puts the sprite back in free state 0.
            switch(this.actionId) {
            case 0:
               this.loadFrame();
               this.frameIndex = 0;
               break;
            case 1:
               this.loadFrame();
               this.frameIndex = 0;
               break;
            case 4:
               // death animation finished: return to the spawn point
               this.hp = 0;
               this.defeated = true;
               this.frozen = false;
               this.x = this.homeX;
               this.y = this.homeY;
               this.resetAll();
               this.resetState();
               break;
            case 6:
               this.resetState();
               break;
            case 7:
               this.resetState();
               break;
            default:
               this.resetState();
            }

            return;
         }
      } else if(this.sortId == 213) {
         this.setAction(20);
      }

   }

   /**
    * Copies the current frame's pose, step speed and hit flags from the action set. Most sortIds
    * have four animations per action, one per facing, so action 1 facing 3 uses animation 7.
    * sortIds 212 and 213 have one animation per action and ignore the facing.
    */
   public void loadFrame() {
      try {
         if(this.sortId != 212 && this.sortId != 213) {
            this.animation = this.actionSet.animations[(this.actionId << 2) + this.direction];
         } else {
            this.animation = this.actionSet.animations[this.actionId];
         }

         this.pose = this.actionSet.poses[this.animation.poseIndices[this.frameIndex]];
         this.speedX = this.animation.speedX[this.frameIndex];
         this.speedY = this.animation.speedY[this.frameIndex];
         this.canAttack = this.animation.canAttack[this.frameIndex];
         this.canStrike = this.animation.canStrike[this.frameIndex];
      } catch (Exception e) {
         System.out.println("ID=" + this.id);
         System.out.println("sortID=" + this.sortId);
         System.out.println("actID=" + this.actionId);
         System.out.println("curDir=" + this.direction);
         System.out.println("curFrameIndex=" + this.frameIndex);
         System.out.println("frameNum=" + this.animation.frameCount);
         e.printStackTrace();
      }

   }

   /**
    * Launches the effect of a skill. It is called on every advancing skill frame but acts only on
    * one frame index per sortId, so each animation fires once.
    */
   public void castSkill() {
      switch(this.sortId) {
      // sortId 204 uses its own action set, animations 24 to 27 by facing. Start points are
      // shifted from `x`/`y` per facing.
      case 204:
         if(this.frameIndex == 8) {
            switch(this.direction) {
            case 0:
               this.spawnEffect(this, this.actionSet, 24, this.x, this.y - 36, 0, 8, false, true, true, false);
               break;
            case 1:
               this.spawnEffect(this, this.actionSet, 25, this.x, this.y - 24, 1, 8, false, true, true, false);
               break;
            case 2:
               this.spawnEffect(this, this.actionSet, 26, this.x - 16, this.y - 16, 2, 8, false, true, true, false);
               break;
            case 3:
               this.spawnEffect(this, this.actionSet, 27, this.x + 16, this.y - 16, 3, 8, false, true, true, false);
            }
         }
         break;
      case 209:
         if(this.frameIndex == 8) {
            switch(this.direction) {
            case 0:
               this.spawnEffect(this, this.weaponSprites[0], 0, this.x, this.y - 36, 0, 8, false, true, true, false);
               break;
            case 1:
               this.spawnEffect(this, this.weaponSprites[0], 0, this.x, this.y - 24, 1, 8, false, true, true, false);
               break;
            case 2:
               this.spawnEffect(this, this.weaponSprites[0], 0, this.x - 16, this.y - 16, 2, 8, false, true, true, false);
               break;
            case 3:
               this.spawnEffect(this, this.weaponSprites[0], 0, this.x + 16, this.y - 16, 3, 8, false, true, true, false);
            }
         }
         break;
      case 210:
         // sortId 210 fires a volley only from action 6 at frame 7: three effects per facing, all
         // using animation `direction` and differing in the heading argument.
         if(this.actionId == 6 && this.frameIndex == 7) {
            switch(this.direction) {
            case 0:
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x, this.y - 36, 11, 8, false, true, true, true);
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x, this.y - 36, 0, 8, false, true, true, true);
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x, this.y - 36, 12, 8, false, true, true, true);
               break;
            case 1:
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x, this.y - 24, 21, 8, false, true, true, true);
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x, this.y - 24, 1, 8, false, true, true, true);
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x, this.y - 24, 22, 8, false, true, true, true);
               break;
            case 2:
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x - 16, this.y - 16, 31, 8, false, true, true, true);
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x - 16, this.y - 16, 2, 8, false, true, true, true);
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x - 16, this.y - 16, 32, 8, false, true, true, true);
               break;
            case 3:
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x + 16, this.y - 16, 41, 8, false, true, true, true);
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x + 16, this.y - 16, 3, 8, false, true, true, true);
               this.spawnEffect(this, this.weaponSprites[0], this.direction, this.x + 16, this.y - 16, 42, 8, false, true, true, true);
            }
         }
         break;
      case 211:
         if(this.frameIndex == 8) {
            // Opens a frame window of the effect's length minus one at the current map position.
            // `update` then tests that effect frame against the player each tick, and `paint`
            // draws it there.
            this.frameLimit = this.weaponSprites[0].animations[0].frameCount - 1;
            this.weaponActive = true;
            this.weaponX = this.x;
            this.weaponY = this.y;
         }
         break;
      case 213:
         // In action 20 at frame 4, sortId 213 starts a charge. The six positions are random
         // offsets from the camera anchor recorded by `paint`, plus 10 on x and 20 on y.
         if(this.actionId == 20) {
            if(this.frameIndex == 4) {
               this.frameLimit = this.weaponSprites[0].animations[0].frameCount - 1;
               this.chargeActive = true;
               // customAnimation freezes the enemy on its current frame until the charge window ends in
               // update.
               this.customAnimation = true;

               for(int i = 0; i < 6; ++i) {
                  this.chargeXs[i] = this.anchorX + GameUtil.randomBelow(220, true) + 10;
                  this.chargeYs[i] = this.anchorY + GameUtil.randomBelow(280, true) + 20;
               }
            }
         } else if(this.frameIndex == 4) {
            this.spawnEffect(this, this.weaponSprites[0], 0, this.x, this.y - 36, 32, 8, false, true, true, false);
            this.spawnEffect(this, this.weaponSprites[0], 0, this.x, this.y - 36, 1, 8, false, true, true, false);
            this.spawnEffect(this, this.weaponSprites[0], 0, this.x - 16, this.y - 36, 42, 8, false, true, true, false);
         }
         break;
      case 212:
         return;
      }

   }

   /**
    * Chooses the next action from the player's position, but only while this sprite is in free
    * state 0 and not under status slot 3. Apart from the generic skill branch, which returns, a
    * choice made here can be replaced by action 1 in the same call if the move interval also
    * elapses.
    */
   final void reactToPlayer(PlayerRole player) {
      if(!this.frozen && this.effectTicks[3] <= 0) {
         if(this.actionState == 0) {
            // Both sides are compared by their rectangle centres.
            int targetX = player.x + (player.width >> 1);
            int targetY = player.y + (player.height >> 1);
            int selfX = this.x + (this.width >> 1);
            int selfY = this.y + (this.height >> 1);
            int dx = Math.abs(selfX - targetX);
            int dy = Math.abs(selfY - targetY);
            // No attack is chosen while the player is locked, but wandering below still runs.
            if(!player.locked) {
               if(this.sortId == 212) {
                  // sortId 212 works from the player's screen layout: if the player is more than
                  // 100 away vertically, it takes action 22 or idles at even odds; otherwise it
                  // takes action 21 when the player's centre x is below 465, or action 20.
                  if(dy > 100) {
                     if(GameUtil.randomBelow(100, true) < 50) {
                        this.setAction(22);
                     } else {
                        this.setAction(0);
                     }
                  } else if(targetX < 465) {
                     this.setAction(21);
                  } else {
                     this.setAction(20);
                  }
               } else if(this.sortId == 213) {
                  if(GameUtil.randomBelow(100, true) < 10) {
                     this.setAction(21);
                  } else if(GameUtil.randomBelow(100, true) < 20) {
                     this.setAction(20);
                  }
               } else {
                  // The first skill that is ready, within range on both axes and wins its chance
                  // roll is used. For example, with range 40, dx 30 and dy 50, the skill is
                  // skipped.
                  for(int skill = 0; skill < this.info.skillRanges.length; ++skill) {
                     if(this.attackReady[skill] && dx < this.info.skillRanges[skill] && dy < this.info.skillRanges[skill]) {
                        int roll = GameUtil.randomInRange(0, 100);
                        if(roll < this.info.skillChances[skill] && this.canUseSkill(skill + 5)) {
                           this.attackReady[skill] = false;
                           // Restarts this skill's cooldown; `update` counts it back up to
                           // `info.skillCooldowns[skill]`.
                           this.cooldowns[skill] = 0;
                           this.setAction(skill + 5);
                           // This is called after setAction so that attackPower
                           // matches the chosen skill's growth table.
                           this.setAttackIndex(skill);
                           // With aiType 0, the enemy turns along the dominant axis toward the
                           // player. Facings are 0 up, 1 down, 2 left, 3 right.
                           if(this.info.aiType == 0) {
                              if(dx >= dy) {
                                 if(selfX < targetX) {
                                    this.setDirection(3);
                                 } else {
                                    this.setDirection(2);
                                 }
                              } else if(selfY < targetY) {
                                 this.setDirection(1);
                              } else {
                                 this.setDirection(0);
                              }
                           }

                           return;
                        }
                     } else if(this.sortId == 210 && GameUtil.randomBelow(100, true) < 5) {
                        this.setAction(6);
                     }
                  }
               }
            }

            // Status slots 1 and 3 block wandering. Otherwise, every `moveInterval` calls the
            // sprite turns toward a jittered player position and starts walking.
            if(this.effectTicks[1] <= 0 && this.effectTicks[3] <= 0) {
               ++this.moveCounter;
               if(this.moveCounter >= this.info.moveInterval) {
                  this.moveCounter = 0;
                  int centerX = this.x + (this.width >> 1);
                  int centerY = this.y + (this.height >> 1);
                  // The wander target is the player center jittered by up to plus or minus
                  // skillRanges[0] on each axis.
                  targetX += GameUtil.randomInRange(-this.info.skillRanges[0], this.info.skillRanges[0]);
                  targetY += GameUtil.randomInRange(-this.info.skillRanges[0], this.info.skillRanges[0]);
                  int roll = GameUtil.randomInRange(0, 100);
                  // Half of the time the horizontal gap is tried first and the other half the
                  // vertical gap. If neither gap reaches one step, the facing stays unchanged.
                  if(roll < 50) {
                     // The enemy only turns toward an axis when the remaining gap there is at
                     // least one step (speedX/speedY), to avoid jittering around the target.
                     if(Math.abs(targetX - centerX) >= Math.abs(this.speedX)) {
                        if(targetX > centerX) {
                           this.setDirection(3);
                        } else {
                           this.setDirection(2);
                        }
                     } else if(Math.abs(targetY - centerY) >= Math.abs(this.speedY)) {
                        if(targetY > centerY) {
                           this.setDirection(1);
                        } else {
                           this.setDirection(0);
                        }
                     }
                  } else if(Math.abs(targetY - centerY) >= Math.abs(this.speedY)) {
                     if(targetY > centerY) {
                        this.setDirection(1);
                     } else {
                        this.setDirection(0);
                     }
                  } else if(Math.abs(targetX - centerX) >= Math.abs(this.speedX)) {
                     if(targetX > centerX) {
                        this.setDirection(3);
                     } else {
                        this.setDirection(2);
                     }
                  }

                  this.setAction(1);
                  return;
               }
            }

         }
      }
   }

   /**
    * Applies the current frame's step unless frozen or under status slot 1 or 3.
    */
   final void moveOrAttack() {
      if(!this.frozen && this.effectTicks[1] <= 0 && this.effectTicks[3] <= 0) {
         // Steps above 12 horizontally or 6 vertically, checked on the signed values, are passed
         // to `GameCanvas.moveObject` with those limits instead of being applied here.
         if(this.speedX > 12 || this.speedY > 6) {
            GameCanvas.instance.moveObject(this, 12, 6);
            return;
         }

         // The canvas decides whether the step is allowed. Under status slot 2 the step is halved,
         // for example 6 becomes 3.
         if(GameCanvas.instance.canMoveStep(this)) {
            if(this.effectTicks[2] > 0) {
               this.moveBy(this.speedX >> 1, this.speedY >> 1);
               return;
            }

            this.move();
         }
      }

   }

   /**
    * Returns the level value from `Formulas.calcExpReward`, plus a random part from `randomBelow`
    * of one sixteenth of it, doubled while `GameCanvas.bonusActive` is set. For example, a base of
    * 160 adds `randomBelow(10)`.
    */
   public final int rollAttack() {
      int base = Formulas.calcExpReward(this.level);
      int attack = base + GameUtil.randomBelow(base >> 4, true);
      if(GameCanvas.bonusActive) {
         attack <<= 1;
      }

      return attack;
   }

   /**
    * Same pattern on `Formulas.calcMoneyDrop`, without the doubling.
    */
   public final int rollDefense() {
      int base = Formulas.calcMoneyDrop(this.level);
      int defense = base + GameUtil.randomBelow(base >> 4, true);
      return defense;
   }

   /**
    * Flags the sprite when the point lies within `info.defenseGrowth` of its centre on both axes.
    * It never clears the flag.
    */
   public final void checkNear(int pointX, int pointY) {
      int centerX = this.x + (this.width >> 1);
      int centerY = this.y + (this.height >> 1);
      if(Math.abs(pointX - centerX) < this.info.defenseGrowth && Math.abs(pointY - centerY) < this.info.defenseGrowth) {
         this.nearTarget = true;
      }

   }

   /**
    * Applies the frame step to the position.
    */
   public final void move() {
      if(3 == this.actionId) {
         // Action 3 doubles the step. This changes speedX/speedY in place until the next loadFrame.
         this.speedX <<= 1;
         this.speedY <<= 1;
      }

      this.x += this.speedX;
      this.y += this.speedY;
   }

   public final void moveBy(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }

   public final void setDirection(int direction) {
      this.direction = direction;
   }

   /**
    * True when some non-null attack box of this pose, placed at this sprite's position, overlaps
    * some non-null hit box of the other's pose at its position. Targets that are dead or stunned,
    * or that cannot be struck, and attackers whose frame cannot attack, are rejected before any
    * boxes are compared.
    */
   public final boolean collidesWith(EnemySprite other) {
      boolean hit = !other.isDead() && other.stunTimer <= 0 && this.canAttack && other.canStrike;
      if(hit) {
         int attackCount = this.pose.attackBoxes.length;
         int hitCount = other.pose.hitBoxes.length;
         hit = false;

         search:
         for(int attackBox = 0; attackBox < attackCount; ++attackBox) {
            for(int hitBox = 0; hitBox < hitCount; ++hitBox) {
               if(this.pose.attackBoxes[attackBox] != null && other.pose.hitBoxes[hitBox] != null && GameUtil.rectsOverlapOffset(this.x, this.y, this.pose.attackBoxes[attackBox], other.x, other.y, other.pose.hitBoxes[hitBox])) {
                  hit = true;
                  break search;
               }
            }
         }
      }

      return hit;
   }

   /**
    * Tests a box placed at `boxX`/`boxY` against this pose's hit boxes. A null box never hits.
    */
   public final boolean hitsPoint(Bounds box, int boxX, int boxY) {
      if(box == null) {
         return false;
      } else {
         int hitCount = this.pose.hitBoxes.length;
         boolean hit = false;

         for(int hitBox = 0; hitBox < hitCount; ++hitBox) {
            if(this.pose.hitBoxes[hitBox] != null && GameUtil.rectsOverlapOffset(boxX, boxY, box, this.x, this.y, this.pose.hitBoxes[hitBox])) {
               hit = true;
               break;
            }
         }

         return hit;
      }
   }

   /**
    * Makes two independent rolls of 0 to 10000. The hit lands only if the first is at most
    * `maxMissRoll` and the second at least `minMissRoll`; anything else is a miss. For example,
    * with `maxMissRoll` 9000, a first roll of 9500 misses whatever the second roll is.
    */
   public final boolean rollMiss() {
      return GameUtil.randomInRange(0, 10000) <= this.maxMissRoll && GameUtil.randomInRange(0, 10000) >= this.minMissRoll?false:true;
   }

   /**
    * `critChance` is a share of a 0 to 10000 roll, so 500 gives about one critical in twenty.
    */
   public boolean rollCritical() {
      return GameUtil.randomInRange(0, 10000) < this.critChance?true:false;
   }

   /**
    * Only skill actions (5 and up) deal contact damage to the player.
    */
   final void tryHit(PlayerRole player) {
      if(this.actionId < 5) {
         return;
      }

      boolean hit = this.collidesWith(player);
      if(hit) {
         this.applyHit(player);
      }

   }

   /**
    * Resolves a hit of this sprite on `target`. Attacks from kinds 9 and 10 first let the target
    * dodge, which shows flash icon 1 and a 5-tick stun instead of damage.
    */
   public void applyHit(EnemySprite target) {
      if((this.kind == 9 || this.kind == 10) && target.rollMiss()) {
         target.startFlash(1);
         target.stunTimer = 5;
      } else {
         int defense = 0;
         if(target.kind == 0) {
            defense = ((PlayerRole)target).getDefense();
         }

         // Only a player target contributes defense. Damage is half of `calcDamage`, at least 1,
         // and a critical multiplies it by 1.5 rounded down; for example, 7 becomes 10.
         int damage = Formulas.calcDamage(this.attackPower, defense);
         int dealt = damage >> 1;
         if(dealt <= 0) {
            dealt = 1;
         }

         if(this.rollCritical()) {
            target.critical = true;
            dealt = dealt * 3 >> 1;
         } else {
            target.critical = false;
         }

         // A player target is also turned to face the attacker and loses its combo count. Both
         // branches put the target in action 2 with a 10-tick stun.
         if(target.kind == 0) {
            this.faceTarget(target);
            target.setAction(2);
            target.stunTimer = 10;
            target.applyDamage(dealt);
            target.startBuff();
            ((PlayerRole)target).comboCount = 0;
         } else {
            target.setAction(2);
            target.stunTimer = 10;
            target.applyDamage(dealt);
            target.startBuff();
         }
      }

   }

   /**
    * Damage from weapon and charge effects on the player, with the same formula as `applyHit` but
    * no dodge roll and no turning.
    */
   private void applyHitEffect(PlayerRole player) {
      int damage = Formulas.calcDamage(this.attackPower, player.getDefense());
      int dealt = damage >> 1;
      if(dealt <= 0) {
         dealt = 1;
      }

      if(this.rollCritical()) {
         player.critical = true;
         dealt = dealt * 3 >> 1;
      } else {
         player.critical = false;
      }

      player.setAction(2);
      player.applyDamage(dealt);
      player.startBuff();
      player.comboCount = 0;
      player.stunTimer = 10;
   }

   /**
    * Records and applies damage. A player (kind 0) only takes damage while the canvas script state
    * is 0.
    */
   public final void applyDamage(int amount) {
      if(this.kind != 0 || GameCanvas.instance.getScriptState() == 0) {
         this.idleTicks = 0;
         this.canStrike = false;
         // The queue shifts down only through slots still showing. For example, with timers [6, 0,
         // 0], the old number moves to slot 1, the new one goes to slot 0, and slot 2 is left as
         // it is.
         if(this.damageTimers[1] > 0) {
            this.damageTimers[2] = this.damageTimers[1];
            this.damageNumbers[2] = this.damageNumbers[1];
            this.damageCritical[2] = this.damageCritical[1];
         }

         if(this.damageTimers[0] > 0) {
            this.damageTimers[1] = this.damageTimers[0];
            this.damageNumbers[1] = this.damageNumbers[0];
            this.damageCritical[1] = this.damageCritical[0];
         }

         this.damageTimers[0] = 10;
         this.damageNumbers[0] = amount;
         this.damageCritical[0] = this.critical;
         this.heightOffset = this.pose.bounds.top;
         if(!this.isDead()) {
            if(this.hp > amount) {
               this.hp -= amount;
               // A kind 10 enemy with a script key unlocks the player and runs its script once
               // `hp` falls to a third of `maxHp` or less. Nothing here records that the script
               // ran, so each later surviving hit runs it again.
               if(this.hp <= this.maxHp / 3 && this.kind == 10 && this.key != null) {
                  PlayerRole player = GameCanvas.instance.player;
                  player.locked = false;
                  GameCanvas.instance.runScript(this.key, false);
               }
            } else {
               // Damage equal to `hp` kills, for example 10 on 10 hp. A player plays the death
               // action, and other sprites are reported to the canvas at once.
               this.hp = 0;
               if(this.kind == 0) {
                  this.setAction(4);
               } else {
                  GameCanvas.instance.onEnemyKilled(this);
               }

            }
         }
      }
   }

   final boolean isDead() {
      return this.hp <= 0;
   }

   public final void startFlash(int index) {
      this.flashTimers[index] = 10;
   }

   public final void briefStun() {
      this.stunTimer = 5;
   }

   public final void setStunTimer(int stunTimer) {
      this.stunTimer = stunTimer;
   }

   /**
    * Restarts the hit animation from its first frame; `paint` draws it until `update` finishes
    * counting.
    */
   public final void startBuff() {
      boolean wasCritical = this.critical;
      this.buffTicks = GameCanvas.hitActions.animations[0].frameCount - 1;
      this.buffElapsed = 0;
   }

   /**
    * Restores full `hp` but leaves the animation and timers as they are.
    */
   public void revive() {
      this.hp = this.maxHp;
      this.defeated = false;
   }

   /**
    * Clears all display, status and effect-window timers and returns to idle. `updateAi` calls it
    * when the death animation ends.
    */
   public void resetAll() {
      int i;
      for(i = 0; i < this.damageTimers.length; ++i) {
         this.damageTimers[i] = 0;
      }

      for(i = 0; i < this.flashTimers.length; ++i) {
         this.flashTimers[i] = 0;
      }

      for(i = 0; i < this.effectDurations.length; ++i) {
         this.effectDurations[i] = 0;
         this.effectTicks[i] = 0;
         this.effectIds[i] = 0;
      }

      this.idleTicks = 0;
      this.buffTicks = 0;
      this.stunTimer = 0;
      this.loopFrame = 0;
      this.stopFrame = 0;
      this.frameCounter = 0;
      this.frameLimit = 0;
      this.nearTarget = false;
      this.resetState();
   }

   /**
    * Advances one tick of state. While `actionState` is 2, only the delay is counted; when it
    * elapses the delay is cleared, but `actionState` itself is not changed here.
    */
   public void update() {
      if(this.actionState == 2) {
         if(this.delayTicks > 0) {
            ++this.delayElapsed;
            if(this.delayElapsed >= this.delayTicks) {
               this.delayTicks = 0;
               this.delayElapsed = 0;
               return;
            }
         }
      } else {
         this.updateAi();
         int i;
         // While an effect window is open, `frameCounter` advances and, for sortId 211, the effect
         // frame is tested against the player.
         if(this.frameCounter < this.frameLimit) {
            ++this.frameCounter;
            switch(this.sortId) {
            case 211:
               // the weapon effect left at weaponX/weaponY hurts the player while it plays
               EnemySprite target = GameCanvas.instance.player;
               boolean hit = false;
               if(target.stunTimer <= 0 && !target.isDead() && target.canStrike) {
                  ActionSet effect = this.weaponSprites[0];
                  // frameCounter indexes the effect animation, so frameLimit must stay below its
                  // frame count, which castSkill ensures by using frameCount - 1.
                  Pose effectPose = effect.poses[effect.animations[0].poseIndices[this.frameCounter]];
                  int attackCount = effectPose.attackBoxes.length;
                  int hitCount = target.pose.hitBoxes.length;

                  // The effect's attack boxes are placed at `weaponX`/`weaponY`, where it was
                  // cast, not at the enemy's current position.
                  search:
                  for(int attackBox = 0; attackBox < attackCount; ++attackBox) {
                     for(int hitBox = 0; hitBox < hitCount; ++hitBox) {
                        if(effectPose.attackBoxes[attackBox] != null && target.pose.hitBoxes[hitBox] != null && GameUtil.rectsOverlapOffset(this.weaponX, this.weaponY, effectPose.attackBoxes[attackBox], target.x, target.y, target.pose.hitBoxes[hitBox])) {
                           hit = true;
                           break search;
                        }
                     }
                  }
               }

               if(hit) {
                  this.applyHitEffect(GameCanvas.instance.player);
               }
               break;
            default:
               break;
            }
         } else {
            // When the effect frame window runs out, weapon, charge and customAnimation are all cleared
            // together, which lets the animation continue.
            this.frameLimit = 0;
            this.frameCounter = 0;
            this.weaponActive = false;
            this.customAnimation = false;
            this.chargeActive = false;
         }

         for(i = 0; i < this.damageTimers.length; ++i) {
            if(this.damageTimers[i] > 0) {
               --this.damageTimers[i];
            }
         }

         // Regeneration, cooldowns, emote, status damage, stun and flash timers only run while
         // alive.
         if(!this.isDead()) {
            if(this.kind == 10) {
               if(this.idleTicks < 80) {
                  ++this.idleTicks;
               } else if(this.hp > 0) {
                  this.idleTicks = 0;
                  this.heal(10);
               }
            }

            if(this.kind != 11 && this.actionState == 0) {
               // A cooldown of 30 becomes ready on the 31st free tick after use: 30 increments,
               // then the tick that finds it full.
               for(i = 0; i < this.info.skillCooldowns.length; ++i) {
                  if(!this.attackReady[i]) {
                     if(this.cooldowns[i] < this.info.skillCooldowns[i]) {
                        ++this.cooldowns[i];
                     } else {
                        this.attackReady[i] = true;
                     }
                  }
               }
            }

            // `emoteTimer` drops by 100 per tick, and the emote ends on the tick that finds less
            // than 100 left. For example, 250 shows for three ticks.
            if(this.emoteIndex >= 0) {
               if(this.emoteTimer >= 100) {
                  this.emoteTimer -= 100;
               } else {
                  this.emoteTimer = 0;
                  this.emoteIndex = -1;
               }
            }

            // Status damage lands on every tenth tick of a slot, so a duration of 30 deals
            // `effectIds[i]` three times and then frees the slot. A fatal tick returns at once and
            // skips the remaining timers.
            for(i = 0; i < this.effectDurations.length; ++i) {
               if(this.effectDurations[i] > 0) {
                  ++this.effectTicks[i];
                  if(this.effectTicks[i] % 10 == 0) {
                     this.applyDamage(this.effectIds[i]);
                     if(this.isDead()) {
                        return;
                     }
                  }

                  if(this.effectTicks[i] >= this.effectDurations[i]) {
                     this.effectTicks[i] = 0;
                     this.effectDurations[i] = 0;
                  }
               }
            }

            if(this.stunTimer > 0) {
               --this.stunTimer;
            }

            for(i = 0; i < this.flashTimers.length; ++i) {
               if(this.flashTimers[i] > 0) {
                  --this.flashTimers[i];
               }
            }
         }

         // The hit animation counts even when the sprite is dead.
         if(this.buffTicks > 0) {
            ++this.buffElapsed;
            if(this.buffElapsed >= this.buffTicks) {
               this.buffTicks = 0;
               this.buffElapsed = 0;
            }
         }

      }
   }

   /**
    * Draws the body at its map position shifted by camera and offset, then its overlays. For
    * sortId 213 it also records the charge anchor and applies charge hits, so it changes game
    * state as well as drawing.
    */
   public void paint(Graphics graphics, int cameraX, int cameraY, int offsetX, int offsetY) {
      if(this.actionSet != null) {
         int screenX = this.x - cameraX + offsetX;
         int screenY = this.y - cameraY + offsetY;

         try {
            this.actionSet.drawPose(graphics, this.pose, screenX, screenY);
         } catch (Exception e) {
            System.out.println("ID=" + this.sortId);
         }

         if(this.emoteIndex >= 0) {
            int iconY = screenY + this.pose.bounds.top - (GameCanvas.hitActions.height << 1);
            GameCanvas.hitActions.drawAnimationFrame(graphics, this.emoteIndex, GameUtil.tickCount, screenX, iconY);
         }

         int i;
         int left;
         // A kind 9 enemy in action 2 shows a 19-pixel health bar above its pose. For example, 50
         // of 100 hp fills 9 pixels.
         if(this.kind == 9 && this.actionId == 2) {
            i = screenX + (this.width - 20) / 2;
            left = screenY + this.pose.bounds.top - 8;
            graphics.setClip(i, left, 21, 5);
            graphics.setColor(4013368);
            graphics.fillRect(i + 1, left + 1, 19, 3);
            graphics.setColor(16776960);
            graphics.fillRect(i + 1, left + 1, this.hp * 19 / this.maxHp, 3);
            graphics.setColor(15976556);
            graphics.drawLine(i + 1, left + 1, i + this.hp * 19 / this.maxHp, left + 1);
            graphics.drawLine(i + 1, left + 4 - 1, i + this.hp * 19 / this.maxHp, left + 4 - 1);
            graphics.setColor(15960172);
            graphics.drawLine(i + 1, left, i + 20 - 1, left);
            graphics.drawLine(i + 1, left + 4, i + 20 - 1, left + 4);
            graphics.drawLine(i, left + 1, i, left + 4 - 1);
            graphics.drawLine(i + 20, left + 1, i + 20, left + 4 - 1);
         }

         // The effect is drawn at the map position where it was cast (weaponX/weaponY), where its
         // hits land, so it stays there while the enemy and the camera move.
         if(!this.weaponActive) {
            this.drawX = screenX;
            this.drawY = screenY;
         } else {
            this.weaponSprites[0].drawAnimationAt(graphics, 0, this.frameCounter, this.weaponX - cameraX + offsetX, this.weaponY - cameraY + offsetY, false);
         }

         // Draws a dodge icon centred above the pose for each running flash timer.
         for(i = 0; i < 2; ++i) {
            if(this.flashTimers[i] > 0) {
               left = screenX + (this.width >> 1) - (GameCanvas.dodgeImage.getWidth() >> 1);
               int top = screenY - this.pose.bounds.height - GameCanvas.dodgeImage.getHeight() - 10 + this.flashTimers[i];
               GameUtil.drawImageFrame(graphics, GameCanvas.dodgeImage, 0, GameCanvas.dodgeImage.getWidth(), GameCanvas.dodgeImage.getHeight(), 0, left, top);
            }
         }

         if(this.buffTicks > 0) {
            GameCanvas.hitActions.drawAnimationFrame(graphics, 0, this.buffElapsed, screenX, screenY + 16);
         } else {
            GameUtil.randomBelow(3, true);
         }

         // Older numbers are drawn first so the newest is on top. Each rises 5 pixels per tick
         // from `heightOffset`, and the leading slash only widens the text used to centre it.
         for(i = this.damageTimers.length - 1; i >= 0; --i) {
            if(this.damageTimers[i] > 0 && this.damageNumbers[i] > 0) {
               int digitWidth = GameCanvas.damageImage.getWidth() / 10;
               String text = "/" + this.damageNumbers[i];
               int textX = screenX + (this.width - digitWidth * text.length()) / 2;
               int textY = screenY + this.heightOffset - (10 - this.damageTimers[i]) * 5;
               GameCanvas.drawNumber(graphics, GameCanvas.damageImage, this.damageNumbers[i], textX, textY, 6, 0, 0);
            }
         }

         // The camera is recorded while frame 4 of action 20 is shown; the following `castSkill`
         // call at frame 4 places the charge positions from it.
         if(this.sortId == 213 && this.actionId == 20) {
            if(this.frameIndex == 4) {
               this.anchorX = cameraX;
               this.anchorY = cameraY;
            }

            if(this.chargeActive) {
               TextPager chargeAnim = this.weaponSprites[1].animations[0];
               Pose chargePose = this.weaponSprites[1].poses[chargeAnim.poseIndices[this.frameCounter]];

               // Each of the six charge effects is drawn and tested against the player's hit
               // boxes. After the first hit, the player's 10-tick stun makes the rest fail in the
               // same call.
               for(i = 0; i < 6; ++i) {
                  this.weaponSprites[1].drawAnimationAt(graphics, 0, this.frameCounter, this.chargeXs[i] - cameraX, this.chargeYs[i] - cameraY, false);
                  if(chargePose.attackBoxes[0] != null && !GameCanvas.instance.player.isDead() && GameCanvas.instance.player.stunTimer <= 0 && GameCanvas.instance.player.hitsPoint(chargePose.attackBoxes[0], this.chargeXs[i], this.chargeYs[i])) {
                     this.applyHitEffect(GameCanvas.instance.player);
                  }
               }
            }
         }

      }
   }

   /**
    * Used for visibility culling. A released sprite (no action set) is never in view.
    */
   public final boolean isInsideView(int viewX, int viewY, int viewWidth, int viewHeight) {
      if(this.actionSet == null) {
         return false;
      } else {
         // The pose bounds are tried first, then the sprite rectangle.
         boolean inView = GameUtil.rectsOverlap(this.x + this.pose.bounds.left, this.y + this.pose.bounds.top, this.pose.bounds.width, this.pose.bounds.height, viewX, viewY, viewWidth, viewHeight);
         if(inView) {
            return inView;
         }

         return GameUtil.rectsOverlap(this.x, this.y, this.width, this.height, viewX, viewY, viewWidth, viewHeight);
      }
   }

   /**
    * Compares centre distances with extra margins of 15 horizontally and 10 vertically. For
    * example, two sprites 20 wide overlap while their centres are less than 35 apart in x.
    */
   public final boolean overlaps(SpriteBase other) {
      int centerX = this.x + (this.width >> 1);
      int centerY = this.y + (this.height >> 1);
      int otherX = other.x + (other.width >> 1);
      int otherY = other.y + (other.height >> 1);
      int dx = Math.abs(otherX - centerX);
      int dy = Math.abs(otherY - centerY);
      return dx < 15 + (this.width >> 1) + (other.width >> 1) && dy < 10 + (this.height >> 1) + (other.height >> 1);
   }

   /**
    * Turns `target` toward this sprite along the larger gap; for example, a target to the right
    * faces 2 (left). Equal gaps leave its facing unchanged.
    */
   public final void faceTarget(EnemySprite target) {
      if(Math.abs(target.x - this.x) > Math.abs(target.y - this.y)) {
         if(target.x > this.x) {
            target.setDirection(2);
         } else {
            target.setDirection(3);
         }
      } else if(Math.abs(target.x - this.x) < Math.abs(target.y - this.y)) {
         if(target.y > this.y) {
            target.setDirection(0);
         } else {
            target.setDirection(1);
         }
      }

   }

   /**
    * Negative amounts act as damage, clamped at 0 without triggering death handling.
    */
   public void heal(int amount) {
      this.hp += amount;
      if(this.hp > this.maxHp) {
         this.hp = this.maxHp;
      } else if(this.hp < 0) {
         this.hp = 0;
      }

   }

   /**
    * Creates a looping effect sprite and adds it to the canvas. Effects from a `PlayerRole` are
    * reversed and carry no attack power. Effects from an enemy carry its `attackPower` and copy
    * `critChance` and the motion fields from the owner.
    */
   private void spawnEffect(EnemySprite source, ActionSet sprites, int animation, int startX, int startY, int heading, int speed, boolean stopOnHit, boolean hitsTarget, boolean showTrail, boolean multiShot) {
      AnimSprite effect = new AnimSprite(source, startX, startY, heading, 8, sprites, animation, multiShot);
      if(source instanceof PlayerRole) {
         PlayerRole player = (PlayerRole)source;
         byte stepSpeed = PlayerRole.skillTable[player.skillIndex].level;
         effect.reversed = true;
         effect.attackPower = 0;
      } else {
         byte flag = this.info.skillIds[this.attackIndex];
         effect.reversed = false;
         effect.attackPower = this.attackPower;
         effect.critChance = effect.owner.critChance;
         effect.velocityX = effect.owner.velocityX;
         effect.velocityY = effect.owner.velocityY;
         effect.accelX = effect.owner.accelX;
         effect.accelY = effect.owner.accelY;
         effect.friction = effect.owner.friction;
         effect.drag = effect.owner.drag;
         effect.maxSpeed = effect.owner.maxSpeed;
         effect.turnSpeed = effect.owner.turnSpeed;
      }

      effect.finished = false;
      effect.looping = true;
      GameCanvas.instance.addSprite(effect);
   }
}
