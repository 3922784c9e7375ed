package unnamed;

/**
 * Plain record of per-sprite data; the arrays list frame and sound names by name.
 */
public class SpriteInfo {
    public short code;
    public String name;
    public String label;
    public String[] frameNames;
    public byte kind;
    public String[] soundNames;
}
