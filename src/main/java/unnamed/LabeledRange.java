package unnamed;

/**
 * The script of a map tile, run when the player steps onto the tile at tileX, tileY.
 */
public final class LabeledRange
{
    public int tileX, tileY;
    public String script;
    public LabeledRange(int tileX, int tileY, String script)
    {
        this.tileX = tileX;
        this.tileY = tileY;
        this.script = script;
    }
}
