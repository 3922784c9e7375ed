package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.fenroto.client.GameMidlet;

/**
 * The shipped story as a player meets it, one job after the other in one game: the elder's talk, its
 * scene, the trigger tile's activation gate to stage 2, and "to be continued" back to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    private static GameCanvas canvas;
    private static PlayerRole hero;
    private static SpriteBase elder;

    @BeforeClass
    public static void newGame() throws Exception {
        canvas = Emulator.newGame();
        hero = canvas.player;
        for (int i = 0; i < canvas.allSprites.size(); i++) {
            SpriteBase sprite = (SpriteBase) canvas.allSprites.elementAt(i);
            if (sprite.id == 300) {
                elder = sprite;
            }
        }
    }

    /** Presses a key until the condition holds; false if it never does. */
    private static boolean walk(int key, Callable<Boolean> until) throws Exception {
        for (int i = 0; i < 40 && !until.call(); i++) {
            Emulator.press(key);
        }
        return until.call();
    }

    @Test
    public void a_fireNextToTheElderTurnsHimAndOpensHisMessageBox() throws Exception {
        // the elder stands on tile (4, 10), facing down; the hero comes down from (5, 5)
        assertEquals(1, elder.direction);
        assertTrue(walk(-2, () -> hero.y >= 140));
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 14, 3000);
        // he is below the hero, so he turns up; the script waits on the box
        assertEquals(0, elder.direction);
        assertEquals(2, canvas.scriptState);
        // his text has at least two pages whatever the font: down shows the second, up the first
        // again, fire pages on and closes after the last
        ScrollingText text = canvas.messageBox;
        int pages = (text.lines.size() + text.lineCount - 1) / text.lineCount;
        assertTrue(pages >= 2);
        Emulator.press(-2);
        Emulator.waitFor(() -> text.firstLine == text.lineCount, 3000);
        Emulator.press(-1);
        Emulator.waitFor(() -> text.firstLine == 0, 3000);
        for (int page = 1; page < pages; page++) {
            int first = page * text.lineCount;
            Emulator.press(-5);
            Emulator.waitFor(() -> text.firstLine == first, 3000);
            assertEquals(14, GameCanvas.screenState);
        }
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState != 14, 3000);
    }

    @Test
    public void a_theMessageBoxTextLaysOutIconTagsAndATrailingBracket() {
        // the two-line box the elder's talk opens, here with the emote icons
        ActionSet icons = SpriteBase.loadActionSet("biaoqing", new String[]{"biaoqing"});
        Vector line = (Vector) new ScrollingText("a<i=0>b<", 0, 0, Font.getDefaultFont(), 12, icons, 16).lines.elementAt(0);
        assertEquals(2, ((MarkupTag) line.elementAt(2)).kind);
        assertEquals("b<", line.lastElement());
    }

    @Test
    public void b_theSceneResumesTheScriptAfterEachPart() throws Exception {
        int elderX = elder.x;
        int heroY = hero.y;
        // full-screen text, any key
        Emulator.waitFor(() -> GameCanvas.screenState == 17, 3000);
        Emulator.press(-1);
        // camera pan there and back, the elder's walk, the hero's walk, a timed wait, the elder's
        // action, the typewriter page (fire skips a line), the closing pop-up (any key)
        Emulator.waitFor(() -> GameCanvas.screenState == 24, 20000);
        assertEquals(elderX + 28, elder.x);
        assertEquals(heroY + 12, hero.y);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 17, 5000);
        Emulator.press(-1);
        Emulator.waitFor(() -> GameCanvas.screenState == 12 && canvas.scriptState == 0, 3000);
        // the pan's speed is the camera's own: the minimap keeps stage 1's height
        assertEquals(160, canvas.minimapHeight);

        // a second talk only shows the pop-up; he faces the hero, and walking away turns him back
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 17, 3000);
        assertEquals(2, elder.direction);
        Emulator.press(-1);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 3000);
        Emulator.press(-3);
        Emulator.waitFor(() -> elder.direction == 1, 3000);
    }

    /**
     * Walks down onto the trigger tiles (26-27, 37) and answers the activation purchase with OK; the
     * script steps the hero back off the trigger, up onto (26, 36).
     */
    private static void walkOntoTheTriggerAndAnswerTheGate(boolean paid) throws Exception {
        assertTrue(hero.x + "," + hero.y, walk(-2, () -> GameMidlet.display.getCurrent() instanceof OrderScreen));
        assertEquals(0, GameCanvas.smsResult);
        ((OrderScreen) GameMidlet.display.getCurrent()).setPaid(paid);
        Emulator.press(-6);
        Emulator.waitFor(() -> GameMidlet.display.getCurrent() == canvas && !GameCanvas.smsPending, 3000);
        // the dialog hid the game in free play: the right soft key resumes it there
        Emulator.press(-7);
        Emulator.waitFor(() -> GameCanvas.screenState == 12, 3000);
        assertEquals(30, canvas.tileMap.columns);
        assertTrue(hero.y + hero.height <= 37 * 16);
    }

    @Test
    public void c_theTriggerTileMeetsTheActivationGateAndUnpaidStaysOnStageOne() throws Exception {
        // the enemies of the combat job are taken off the map, so only the walk decides here
        for (int i = canvas.allSprites.size() - 1; i >= 0; i--) {
            int kind = ((SpriteBase) canvas.allSprites.elementAt(i)).kind;
            if (kind == 9 || kind == 10) {
                canvas.allSprites.removeElementAt(i);
            }
        }
        // round the walls to the trigger's column (26 or 27)
        assertTrue(walk(-2, () -> hero.y >= 338));
        assertTrue(walk(-4, () -> hero.x + (hero.width >> 1) >= 26 * 16));
        int money = hero.bag.amount;
        walkOntoTheTriggerAndAnswerTheGate(false);
        assertEquals(money, hero.bag.amount);
    }

    @Test
    public void d_paidTheGateOpensAndTheTriggerLoadsStageTwo() throws Exception {
        // on again; this test's own call makes the billing stand-in answer paid
        int money = hero.bag.amount;
        walkOntoTheTriggerAndAnswerTheGate(true);
        assertEquals(money + 10000, hero.bag.amount);
        // open now: the next time on the trigger loads stage 2
        assertTrue(hero.x + "," + hero.y, walk(-2, () -> GameCanvas.screenState == 9));
        // loading screen, then the new 20x25 map with the hero on (5, 5), the title and the autosave
        Emulator.waitFor(() -> canvas.tileMap != null && canvas.tileMap.columns == 20 && GameCanvas.screenState != 9, 20000);
        assertEquals(5, hero.tileX);
        assertEquals(5, hero.tileY);
        assertEquals("第二关", canvas.stageTitle);
        assertEquals("第二关", canvas.saveSlotInfo[0]);
    }

    @Test
    public void e_toBeContinuedReturnsToTheTitleOnAnyKey() throws Exception {
        Emulator.waitFor(() -> GameCanvas.screenState == 23, 5000);
        assertNotNull(canvas.toBeContinuedImage);
        // no key counts before 10 frames
        Emulator.press(-5);
        assertEquals(23, GameCanvas.screenState);
        Emulator.waitFor(() -> canvas.fadeCounter >= 10, 3000);
        Emulator.press(-5);
        Emulator.waitFor(() -> GameCanvas.screenState == 5, 5000);
        // the key that left the picture does not also start a new game over autosave slot 0
        Thread.sleep(2000);
        assertEquals(5, GameCanvas.screenState);
        assertEquals("第二关", canvas.saveSlotInfo[0]);
    }
}
