package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fighting jobs on the first stage of a new game, driven by keys: start.s spawns three 小妖
 * (ids 500-502), two 山贼 and the boss 石魔 (505), and binds skill 0 to quick slot 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    static GameCanvas canvas;
    static PlayerRole hero;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.newGame();
        hero = canvas.player;
    }

    static EnemySprite enemy(int id) {
        for (int i = 0; i < canvas.allSprites.size(); i++) {
            SpriteBase s = (SpriteBase) canvas.allSprites.elementAt(i);
            if (s.id == id && s.kind >= 9) {
                return (EnemySprite) s;
            }
        }
        return null;
    }

    /** Every text the HUD shows now: the banner, its queue, the toasts and the pop-up dialog. */
    static String messages() {
        StringBuffer b = new StringBuffer().append(canvas.tipText);
        for (int i = 0; i < canvas.tipList.size(); i++) {
            b.append('|').append(canvas.tipList.elementAt(i));
        }
        ScrollingText[] boxes = {canvas.scrollers[0], canvas.scrollers[1], canvas.scrollers[2], canvas.dialogScroller};
        for (int i = 0; i < boxes.length; i++) {
            for (int j = 0; boxes[i] != null && j < boxes[i].lines.size(); j++) {
                Vector line = (Vector) boxes[i].lines.elementAt(j);
                b.append('|');
                for (int k = 0; k < line.size(); k++) {
                    if (line.elementAt(k) instanceof String) {
                        b.append(line.elementAt(k));
                    }
                }
            }
        }
        return b.toString();
    }

    /** Waits until the game has run this many more frames. */
    static void frames(int count) throws Exception {
        int start = GameUtil.tickCount;
        Emulator.waitFor(() -> GameUtil.tickCount - start >= count, 10000);
    }

    /** Puts the hero just left of the enemy, facing it, and presses 5 until it dies. */
    static int fight(EnemySprite mon) throws Exception {
        hero.x = mon.x - 14;
        hero.y = mon.y + 2;
        hero.setDirection(3);
        int maxNumber = 0;
        for (int i = 0; i < 60 && !mon.isDead(); i++) {
            Emulator.press(53);
            maxNumber = Math.max(maxNumber, mon.damageNumbers[0]);
        }
        assertTrue(mon.isDead());
        return maxNumber;
    }

    @Test
    public void aFireHitsWithDamageNumbersKillsForExpAndDropsArePickedUpByWalkingOverThem() throws Exception {
        // drops start once main task 0 has begun
        ScriptInterpreter.putGlobal("event", new IntValue(1));
        EnemySprite mon = enemy(500);
        int money = hero.bag.amount;
        int maxNumber = fight(mon);
        assertTrue(maxNumber > 0);
        // a level-0 enemy is worth calcExpReward(0) = 25 EXP
        assertEquals(25, hero.expCur);
        Emulator.waitFor(() -> mon.defeated, 5000);
        assertTrue(canvas.pickups.size() > 0);
        // once they have landed (ten drawn frames), walk right onto each drop from 30 px left of it
        frames(15);
        while (canvas.pickups.size() > 0) {
            Ripple drop = (Ripple) canvas.pickups.elementAt(0);
            int px = mon.homeX - 64;
            int py = mon.homeY - 64;
            while (!drop.isNear(px, py)) {
                px = px < mon.homeX + 64 ? px + 1 : mon.homeX - 64;
                py = px == mon.homeX - 64 ? py + 1 : py;
            }
            hero.x = px - 36;
            hero.y = py - 3;
            for (int i = 0; i < 8 && canvas.pickups.contains(drop); i++) {
                Emulator.press(-4);
            }
            Emulator.waitFor(() -> !canvas.pickups.contains(drop), 3000);
        }
        assertTrue(messages().indexOf("得到") >= 0);
        assertTrue(hero.bag.amount > money || hero.bag.count() > 0);
    }

    @Test
    public void bTheBossShowsItsBarAndNameAndStarSwitchesTheComboSet() throws Exception {
        EnemySprite boss = enemy(505);
        hero.x = boss.x - 60;
        hero.y = boss.y;
        Emulator.waitFor(() -> canvas.bossBarVisible, 3000);
        assertEquals("石魔", canvas.bossName);
        // awake, the boss faces the hero, and the hero still walks away from it
        Emulator.waitFor(() -> boss.nearTarget, 3000);
        int x = hero.x;
        Emulator.press(-3);
        Emulator.press(-3);
        Emulator.waitFor(() -> hero.x < x, 3000);
        assertEquals(2, hero.direction);
        int set = PlayerRole.activeHits;
        Emulator.press(42);
        Emulator.waitFor(() -> PlayerRole.activeHits == 1 - set, 3000);
        Emulator.press(42);
        Emulator.waitFor(() -> PlayerRole.activeHits == set, 3000);
    }

    @Test
    public void cPassingTheExpThresholdRaisesTheLevelWithBannerPointsAndRefill() throws Exception {
        hero.expCur = hero.expNext - 1;
        hero.hp = 1;
        hero.curMp = 0;
        int points = hero.freePoints;
        fight(enemy(501));
        assertEquals(2, hero.level);
        assertEquals(points + 5, hero.freePoints);
        assertEquals(1, hero.bonusPoints);
        assertTrue(messages().indexOf("等级提升为2") >= 0);
        assertTrue(hero.hp > 1 && hero.curMp > 0);
    }

    @Test
    public void dQuickSlotKeysUseTheBoundSkillOrItemAndSayWhenTheyCannot() throws Exception {
        Emulator.waitFor(() -> hero.actionState == 0, 3000);
        // key 3: slot 1 is empty
        Emulator.press(51);
        Emulator.waitFor(() -> messages().indexOf("没有进行对应的快捷设置") >= 0, 3000);
        // key 1: skill 0, learnt by start.s, needs MP
        hero.curMp = 0;
        Emulator.press(49);
        Emulator.waitFor(() -> messages().indexOf("魔法不足") >= 0, 3000);
        hero.curMp = hero.maxMp;
        Emulator.press(49);
        Emulator.waitFor(() -> hero.curMp == hero.maxMp - PlayerRole.skillTable[0].getManaCost(), 3000);
        // key 7: two 小红药 bound to slot 2 as the bag menu binds them
        hero.bag.addStack(GameCanvas.itemNames[0], 2);
        hero.slotIds[2] = 0;
        hero.slotCounts[2] = 2;
        hero.setItemSlot(2, 0);
        hero.hp = hero.maxHp - 100;
        Emulator.waitFor(() -> hero.actionState == 0, 3000);
        Emulator.press(55);
        Emulator.waitFor(() -> hero.hp == hero.maxHp - 50, 3000);
        assertEquals(1, hero.slotCounts[2]);
        Emulator.waitFor(() -> messages().indexOf("吃下了小红药") >= 0, 3000);
        // # turns to page 1, where key 1 is slot 4, still empty
        Emulator.press(35);
        hero.curMp = hero.maxMp;
        Emulator.press(49);
        Emulator.waitFor(() -> hero.curMp == hero.maxMp, 3000);
        Emulator.press(35);
    }

    @Test
    public void eEnemiesStrikeBackTheHeroDiesAndRevivesForMoneyOrReturnsToTheTitle() throws Exception {
        EnemySprite mon = enemy(502);
        hero.hp = 1;
        hero.bag.addAmount(5000 - hero.bag.amount);
        hero.x = mon.x + 14;
        hero.y = mon.y + 4;
        Emulator.waitFor(() -> GameCanvas.screenState == 22, 30000);
        assertEquals(0, hero.hp);
        Emulator.press(-6);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 3000);
        assertEquals(0, hero.bag.amount);
        // revived with full HP, which the enemy beside him may already have begun to take
        frames(15);
        assertEquals(12, GameCanvas.screenState);
        assertTrue(hero.hp > hero.maxHp / 2);
        assertTrue(canvas.allSprites.contains(hero));
        // again, with no money left: back to the title
        hero.hp = 1;
        hero.x = mon.x + 14;
        hero.y = mon.y + 4;
        Emulator.waitFor(() -> GameCanvas.screenState == 22, 30000);
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 5 && canvas.loadTotal == 4, 5000);
        // the cursor is on 读取; a new game from there draws damage numbers and dodge marks again
        Emulator.press(-1);
        Emulator.waitFor(() -> canvas.coverCursor == 0, 3000);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 30000);
        assertNotNull(GameCanvas.damageImage);
        assertNotNull(GameCanvas.dodgeImage);
    }
}
