package unnamed;

/**
 * Plain record of per-sprite data; the arrays list image and palette names by name.
 */
public class SpriteInfo {
    public short code;
    public String name;
    public String actionName;
    public String[] imageNames;
    public byte kind;
    public String[] paletteNames;
}
