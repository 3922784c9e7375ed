package unnamed;

/**
 * Plain record of one item's fields, read straight by callers.
 */
public final class ItemDescriptor {

    public byte kind;

    public byte subKind;

    public String name;

    public String iconPath;

    public byte rarity;

    public byte level;

    public String tag;

    public int price;

    public short statOne;

    public short statTwo;

    public short statThree;

    public short statFour;

    public short statFive;

    public short statSix;

    public short statSeven;

    public short statEight;

    public short statNine;

    public short statTen;

    public short statEleven;

    /**
     * Wraps the name in a colour tag using the second entry of GameData.colorCodes.
     */
    public final String describe() {
        return " <c=" + GameData.colorCodes[1] + ",-1,1>"
                + this.name + "</c>";
    }
}
