/*
 * Holds an item's static data in public fields: id, icon index, name, description, required level,
 * slot, image name and price. It also holds a set of stat bonuses and rates. describe returns the
 * name wrapped in a colour markup tag.
 */
package unnamed;

public final class ItemDescriptor {

    public byte id;

    public byte iconIndex;

    public String name;

    public String description;

    public byte requiredLevel;

    public byte slot;

    public String imageName;

    public int price;

    public short hpBonus;

    public short mpBonus;

    public short attackBonus;

    public short defenseBonus;

    public short conBonus;

    public short strBonus;

    public short wisBonus;

    public short dexBonus;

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
