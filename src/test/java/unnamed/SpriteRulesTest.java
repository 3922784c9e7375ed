package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprite rules the map jobs rest on, on sprites built from the first stage's tables in a
 * started game but kept out of its sprite list, so the run loop leaves them alone.
 */
public class SpriteRulesTest {

    static GameCanvas canvas;
    static Region xiaoyao;
    static Region boss;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Emulator.newGame();
        // the full-screen minimap runs no sprite updates, so the run loop leaves the lists alone
        GameCanvas.screenState = 21;
        for (int i = 0; i < canvas.allSprites.size(); i++) {
            SpriteBase s = (SpriteBase) canvas.allSprites.elementAt(i);
            if (s.sortId == 200) {
                xiaoyao = ((EnemySprite) s).info;
            } else if (s.sortId == 209) {
                boss = ((EnemySprite) s).info;
            }
        }
    }

    /** A hero standing right of the column-8 wall on row 18, facing right, never dodging. */
    static PlayerRole hero() {
        PlayerRole hero = new PlayerRole(0, 1);
        hero.initialize();
        hero.x = 9 * 16;
        hero.y = 18 * 16;
        hero.setDirection(3);
        hero.minMissRoll = 0;
        hero.maxMissRoll = 10000;
        return hero;
    }

    /** An enemy whose dodge window never lets a hit miss. */
    static EnemySprite enemy(Region region, int x, int y) {
        EnemySprite enemy = new EnemySprite(999, region, x, y);
        enemy.minMissRoll = 0;
        enemy.maxMissRoll = 10000;
        return enemy;
    }

    /** Advances to the second frame of the first combo hit, where the strike box is out. */
    static void strike(PlayerRole hero) {
        hero.setAction(5);
        hero.advanceFrame();
        hero.advanceFrame();
    }

    @Test
    public void movementStopsAtWallsAndCollisionBoxesBlockByKind() {
        PlayerRole hero = hero();
        // walking left runs into the wall in column 8
        hero.setAction(1);
        hero.setDirection(2);
        hero.updateAi();
        int x = hero.x;
        assertFalse(canvas.moveObject(hero, 12, 6));
        assertEquals(x, hero.x);
        hero.setDirection(3);
        hero.updateAi();
        assertTrue(canvas.moveObject(hero, 12, 6));
        assertEquals(x + 6, hero.x);
        // an enemy's step into the hero is blocked; the hero passes through an ordinary enemy
        // but not through a boss
        canvas.visibleSprites.addElement(hero);
        try {
            EnemySprite mon = enemy(xiaoyao, hero.x + 18, hero.y);
            mon.setAction(1);
            mon.setDirection(2);
            mon.loadFrame();
            assertFalse(canvas.canMoveStep(mon));
            mon.setDirection(3);
            mon.loadFrame();
            assertTrue(canvas.canMoveStep(mon));
            canvas.visibleSprites.removeElement(hero);
            canvas.visibleSprites.addElement(mon);
            assertTrue(canvas.moveObject(hero, 12, 6));
            canvas.visibleSprites.removeElement(mon);
            EnemySprite stone = enemy(boss, hero.x + 20, hero.y);
            canvas.visibleSprites.addElement(stone);
            assertFalse(canvas.moveObject(hero, 12, 6));
            canvas.visibleSprites.removeElement(stone);
        } finally {
            canvas.visibleSprites.removeElement(hero);
        }
    }

    @Test
    public void aStrikeHitsOnlyWhenItsBoxMeetsAHittableLiveEnemy() {
        PlayerRole hero = hero();
        EnemySprite mon = enemy(xiaoyao, hero.x + 20, hero.y - 4);
        assertFalse(hero.collidesWith(mon));
        strike(hero);
        assertTrue(hero.collidesWith(mon));
        mon.stunTimer = 5;
        assertFalse(hero.collidesWith(mon));
        mon.stunTimer = 0;
        mon.x += 40;
        assertFalse(hero.collidesWith(mon));
        mon.x -= 40;
        mon.hp = 0;
        assertFalse(hero.collidesWith(mon));
    }

    @Test
    public void heroDamageScalesByComboMoveIsAtLeastOneAndCritsHalfAgainOrIsDodged() {
        PlayerRole hero = hero();
        strike(hero);
        EnemySprite mon = enemy(xiaoyao, hero.x + 20, hero.y);
        mon.hp = mon.maxHp = 10000;
        hero.attack = 100;
        hero.comboCount = 0;
        mon.defense = 100;
        hero.critRate = 0;
        // move 5 deals 70% of 100*100/200 = 50 plus up to 3: 35..37
        hero.applyHitEffect(mon);
        int dealt = 10000 - mon.hp;
        assertTrue(dealt >= 35 && dealt <= 37);
        assertEquals(dealt, mon.damageNumbers[0]);
        assertFalse(mon.critical);
        assertEquals(2, mon.actionId);
        hero.critRate = 10001;
        hero.comboCount = 0;
        mon.hp = 10000;
        hero.applyHitEffect(mon);
        dealt = 10000 - mon.hp;
        assertTrue(mon.critical);
        assertTrue(dealt >= 52 && dealt <= 55);
        hero.attack = 1;
        mon.defense = 10000;
        mon.hp = 10000;
        hero.applyHitEffect(mon);
        assertEquals(9999, mon.hp);
        // outside the dodge window the enemy only flashes the dodge picture
        mon.maxMissRoll = -1;
        hero.applyHitEffect(mon);
        assertEquals(9999, mon.hp);
        assertEquals(10, mon.flashTimers[1]);
    }

    @Test
    public void enemyHitsHalveTheDamageStunTheHeroAndBreakHisComboUnlessHeDodges() {
        PlayerRole hero = hero();
        EnemySprite mon = enemy(xiaoyao, hero.x + 20, hero.y);
        mon.attackPower = 100;
        mon.critChance = 0;
        hero.comboCount = 4;
        int hp = hero.hp;
        int whole = 100 * 100 / (100 + hero.getDefense());
        mon.applyHit(hero);
        assertTrue(hp - hero.hp >= whole >> 1 && hp - hero.hp <= (whole + (whole >> 4)) >> 1);
        assertEquals(2, hero.actionId);
        assertEquals(10, hero.stunTimer);
        assertEquals(0, hero.comboCount);
        hp = hero.hp;
        hero.maxMissRoll = -1;
        mon.applyHit(hero);
        assertEquals(hp, hero.hp);
        assertEquals(10, hero.flashTimers[1]);
    }

    @Test
    public void deathKillsForExpOnceAndTheHeroStaysDeadUntilReset() {
        PlayerRole player = canvas.player;
        ScriptInterpreter.putGlobal("event", new IntValue(0));
        EnemySprite mon = enemy(xiaoyao, 0, 0);
        int exp = player.expCur;
        int level = player.level;
        int drops = canvas.pickups.size();
        mon.applyDamage(mon.hp + 5);
        assertTrue(mon.isDead());
        assertEquals(4, mon.actionId);
        // level 0 is worth calcExpReward(0) = 25, and no drop comes before main task 0 begins
        assertTrue(player.level > level || player.expCur == exp + 25);
        assertEquals(drops, canvas.pickups.size());
        mon.applyDamage(5);
        assertTrue(player.level > level || player.expCur == exp + 25);

        PlayerRole hero = hero();
        hero.applyDamage(hero.hp);
        assertEquals(4, hero.actionId);
        hero.setAction(0);
        assertEquals(4, hero.actionId);
        hero.reset();
        assertEquals(0, hero.actionId);
        assertEquals(hero.maxHp, hero.hp);
    }

    @Test
    public void bossesDropFixedLootOnceMainTaskZeroHasBegun() {
        ScriptInterpreter.putGlobal("event", new IntValue(1));
        int drops = canvas.pickups.size();
        EnemySprite stone = enemy(boss, 0, 0);
        stone.applyDamage(stone.hp);
        // 5000 money, a gem and a stone, plus what the roll adds
        assertTrue(canvas.pickups.size() >= drops + 3);
        canvas.pickups.setSize(drops);
        ScriptInterpreter.putGlobal("event", new IntValue(0));
    }

    @Test
    public void theRevivePromptAsksFor5000AndSaysWhenMoneyIsShort() throws Exception {
        PlayerRole player = canvas.player;
        player.bag.addAmount(4999 - player.bag.amount);
        GameCanvas.screenState = 22;
        Emulator.press(-6);
        Emulator.waitFor(() -> GameCanvas.screenState == 17, 3000);
        assertEquals(4999, player.bag.amount);
        assertTrue(((java.util.Vector) canvas.dialogScroller.lines.elementAt(0)).contains("金钱不足"));
        canvas.dialogScroller = null;
        GameCanvas.soundEnabled = false;
        GameCanvas.screenState = 21;
    }

    @Test
    public void expThresholdsLevelUpRefillsAndDoubleExpNeedsItsFlag() {
        PlayerRole hero = hero();
        // one gain can pass several thresholds: 40 to level 2, 160 more to level 3
        hero.hp = 1;
        hero.addExp(40 + 160 + 7);
        assertEquals(3, hero.level);
        assertEquals(7, hero.expCur);
        assertEquals(10, hero.freePoints);
        assertEquals(2, hero.bonusPoints);
        assertEquals(hero.maxHp, hero.hp);
        EnemySprite mon = enemy(xiaoyao, 0, 0);
        GameCanvas.bonusActive = false;
        assertEquals(25, mon.rollAttack());
        GameCanvas.bonusActive = true;
        assertEquals(50, mon.rollAttack());
        GameCanvas.bonusActive = false;
    }

    /** Whether drawing on a white screen colours the pixel (x, y). */
    static boolean drawnAt(Consumer<Graphics> draw, int x, int y) {
        Image screen = Image.createImage(240, 320);
        draw.accept(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xFFFFFF) != 0xFFFFFF;
    }

    @Test
    public void posesDrawWhereTheyAreToldAndAnimationsMirrorWhenAsked() {
        ActionSet set = SpriteBase.loadActionSet("attack", new String[]{"attack"});
        // attack.n's pose 0 is a 16-pixel square left of and above its anchor; mirrored, right of it
        assertTrue(drawnAt(g -> set.drawPoseIndex(g, 0, 50, 60), 45, 50));
        assertTrue(drawnAt(g -> set.drawAnimationAt(g, 0, 0, 50, 60, true), 65, 50));
        assertFalse(drawnAt(g -> set.drawAnimationAt(g, 0, 0, 50, 60, true), 45, 50));
    }

    @Test
    public void spritesAreInViewOnlyOfTheRectangleGiven() {
        EnemySprite mon = enemy(xiaoyao, 100, 100);
        assertTrue(mon.isInsideView(90, 90, 20, 20));
        assertFalse(mon.isInsideView(0, 0, 50, 50));
        ActorSprite npc = actor();
        npc.x = 100;
        npc.y = 100;
        assertTrue(npc.isInsideView(90, 80, 20, 20));
        assertFalse(npc.isInsideView(0, 0, 50, 50));
    }

    /**
     * An actor on attack.n, whose animation 0 runs through poses 0, 1, 2 and 3; its palette entry
     * is null, which loads the image untinted.
     */
    static ActorSprite actor() {
        SpriteInfo info = new SpriteInfo();
        info.actionName = "attack";
        info.imageNames = new String[]{"attack"};
        info.paletteNames = new String[]{null};
        return new ActorSprite(999, info, 0, 0);
    }

    /** A looping action shows frame 0 on its first tick, then each frame once a loop. */
    static void loopsThroughEveryFrame(SpriteBase sprite, Runnable tick) {
        for (int t = 0; t < 6; t++) {
            tick.run();
            assertSame(sprite.actionSet.poses[t % 4], sprite.pose);
        }
    }

    @Test
    public void anUntintedActorAndLoopingActionsShowEveryFrameOnceALoop() {
        ActorSprite npc = actor();
        loopsThroughEveryFrame(npc, npc::update);
        EnemySprite mon = enemy(xiaoyao, 0, 0);
        mon.actionSet = npc.actionSet;
        mon.loadFrame();
        loopsThroughEveryFrame(mon, mon::updateAi);
        PlayerRole hero = hero();
        hero.actionSet = npc.actionSet;
        hero.setDirection(0);
        hero.updateAi();
        loopsThroughEveryFrame(hero, hero::advanceFrame);
    }

    @Test
    public void aSort211EffectStrikesAtItsBoxAndPassesFramesWithoutOne() {
        PlayerRole player = canvas.player;
        canvas.player = hero();
        boss.code = 211;
        try {
            // eff-boss2: frame 1 has no strike box, frame 2 one 32 pixels right of where it is cast
            EnemySprite wolf = enemy(boss, canvas.player.x - 32, canvas.player.y);
            wolf.frozen = true;
            wolf.frameIndex = 8;
            wolf.castSkill();
            wolf.update();
            assertEquals(0, canvas.player.stunTimer);
            wolf.update();
            assertEquals(10, canvas.player.stunTimer);
        } finally {
            boss.code = 209;
            canvas.player = player;
        }
    }

    /** Feeds the pipe a picture in two parts, as a packed resource's stream hands it over. */
    static void feed(File pipe, byte[] picture) {
        Thread writer = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe)) {
                out.write(picture, 0, 102);
                out.flush();
                Thread.sleep(300);
                out.write(picture, 102, picture.length - 102);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.setDaemon(true);
        writer.start();
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void picturesLoadWholeWhenTheirStreamArrivesInParts() throws Exception {
        byte[] picture = Files.readAllBytes(Paths.get("src/main/resources/pic/menu.p"));
        File pipe = new File("src/test/resources/parts.p");
        File palette = new File("src/test/resources/parts.pt");
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        // a palette file with nothing past its 4-byte prefix leaves the picture as it is
        Files.write(palette.toPath(), new byte[4]);
        try {
            int[] whole = pixels(GameUtil.loadImage("/pic/menu.p"));
            feed(pipe, picture);
            assertArrayEquals(whole, pixels(GameUtil.loadImage("/parts.p")));
            feed(pipe, picture);
            assertArrayEquals(whole, pixels(GameUtil.loadImagePair("/parts.p", "/parts.pt")));
        } finally {
            pipe.delete();
            palette.delete();
        }
    }
}
