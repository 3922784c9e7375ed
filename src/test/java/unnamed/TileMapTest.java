package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TileMapTest {

    @Test
    public void aDoorFollowsTheBlockedBitThatTheScriptSwitches() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(16);
        out.writeShort(16);
        out.writeShort(2);
        out.writeShort(1);
        out.writeInt(0);
        out.write(new byte[]{0, 1, 0, 0, 8});
        out.write(new byte[]{0, 1, 0, 0, 0});
        TileMap map = new TileMap(240, 320);
        map.load(bytes.toByteArray());
        assertFalse(map.isPassable(0, 0));
        assertTrue(map.isPassable(1, 0));
        // Script command 44 (setTileFlag) sets and clears bit 3 of a cell's flags.
        map.tileFlags[0][0] &= ~8;
        map.tileFlags[1][0] |= 8;
        assertTrue(map.isPassable(0, 0));
        assertFalse(map.isPassable(1, 0));
    }
}
