package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs gzip'd readUTF scripts from the resource root, as the game's scripts are stored. */
public class ScriptInterpreterTest {

    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    private static final class Host implements HostCallback {
        byte scriptState;
        String call;

        public byte getScriptState() {
            return scriptState;
        }

        public void setScriptState(byte scriptState) {
            this.scriptState = scriptState;
        }

        public Value invoke(Vector args, int command) {
            call = command + ":" + ScriptInterpreter.popInt(args) + "," + ScriptInterpreter.popString(args) + ","
                    + ScriptInterpreter.popBoolean(args);
            return new IntValue(99);
        }
    }

    private final Host host = new Host();

    @Before
    public void clearGlobals() {
        ScriptInterpreter.clearGlobals();
    }

    private byte run(String script) {
        new ScriptInterpreter(host).loadCode(script);
        return host.scriptState;
    }

    private static int global(String key) {
        return ScriptInterpreter.getGlobal(key).value;
    }

    @Test
    public void arithmeticComparisonsBranchesAndLoops() {
        assertEquals(3, run("/si-rules.s"));
        assertEquals(7, global("prec"));
        assertEquals(7, global("paren"));
        assertEquals(1, global("and"));
        assertEquals(2, global("or"));
        assertEquals(6, global("sum"));
    }

    @Test
    public void indentedBlocksRunAndACommentLineIsSkipped() {
        assertEquals(3, run("/si-lines.s"));
        assertEquals(0, global("comment"));
        assertEquals(1, global("indent"));
        assertEquals(2, global("after"));
    }

    @Test
    public void anArrayIndexMayReadAnArray() {
        run("/si-arrays.s");
        assertEquals(7, global("nested"));
    }

    @Test
    public void subStopsWithoutFinishingAndRetFinishes() {
        assertEquals(1, run("/si-sub.s"));
        assertEquals(1, global("flow"));
        assertEquals(3, run("/si-ret.s"));
        assertEquals(1, global("flow"));
    }

    @Test
    public void globalBuiltinsReadAndWriteTheSharedTable() {
        ScriptInterpreter.putGlobal("gold", new IntValue(40));
        run("/si-globals.s");
        assertEquals(42, global("gold"));
        assertEquals(1, global("fresh"));
    }

    @Test
    public void hostCommandGetsItsArgumentsInOrderAndReturnsAValue() {
        run("/si-host.s");
        assertEquals("32:7,lv5,true", host.call);
        assertEquals(99, global("ret"));
    }

    @Test
    public void aTypeMismatchKeepsTheValueAndAFailingLineEndsTheScript() {
        assertEquals(3, run("/si-errors.s"));
        assertEquals(1, global("kept"));
        assertEquals(0, global("after"));
    }
}
