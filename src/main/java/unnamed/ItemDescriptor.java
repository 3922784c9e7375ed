package unnamed;

/**
 * Plain record of one item's fields, read straight by callers.
 */
public final class ItemDescriptor {

    public byte kind;

    public byte subKind;

    public String name;

    public String iconPath;

    public byte requiredLevel;

    public byte level;

    public String tag;

    public int price;

    public short hpBonus;

    public short mpBonus;

    public short attackBonus;

    public short defenseBonus;

    public short conRoll;

    public short strRoll;

    public short wisRoll;

    public short dexRoll;

    public short critRate;

    public short accuracyRate;

    public short evasionRate;

    /**
     * Wraps the name in a colour tag using the second entry of GameCanvas.colorCodes.
     */
    public final String describe() {
        return " <c=" + GameCanvas.colorCodes[1] + ",-1,1>"
                + this.name + "</c>";
    }
}
