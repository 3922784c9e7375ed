/*
 * Represents a stackable gem of a given quality and colour. The constructor builds a display name
 * from a quality word and a colour word. It sets one attribute bonus from bonusValues by quality,
 * or all four for colour 4, and writes a short description naming the attribute and amount. It
 * also sets value so Bag can match gems by it. The count changes through addCount and onTick and
 * is read back by getPower.
 */
package unnamed;

public final class Gem extends Effect {

    /**
     * Bonus per quality, indexed by quality modulo 4, so quality 0 gives 5 and quality 3 gives 40.
     */
    private static final byte[] bonusValues = {
        5, 10, 20, 40
    };
    public String name;
    public String description;
    public short[] attributeBonuses = new short[4];
    private int count;
    private int color;
    private int quality;

    public Gem(int quality, int color, int count) {
        super((byte) 1);
        this.count = count;
        this.color = color;
        this.quality = quality;
        String gemName = "";
        switch (this.quality) {
            case 1:
                gemName = gemName + "小";
                break;
            case 2:
                gemName = gemName + "大";
                break;
            case 3:
                gemName = gemName + "完美的";
                break;
            default:
                gemName = gemName + "碎裂的";
        }

        switch (this.color) {
            case 1:
                gemName = gemName + "黄色";
                break;
            case 2:
                gemName = gemName + "紫色";
                break;
            case 3:
                gemName = gemName + "绿色";
                break;
            case 4:
                gemName = gemName + "彩色";
                break;
            default:
                gemName = gemName + "红色";
        }

        this.name = gemName + "宝石";
        String bonusText = "";
        switch (this.color) {
            case 1:
                bonusText = bonusText + "敏捷";
                this.attributeBonuses[1] = bonusValues[this.quality % 4];
                break;
            case 2:
                bonusText = bonusText + "智力";
                this.attributeBonuses[2] = bonusValues[this.quality % 4];
                break;
            case 3:
                bonusText = bonusText + "耐力";
                this.attributeBonuses[3] = bonusValues[this.quality % 4];
                break;
            case 4:
                bonusText = bonusText + "所有属性";
                this.attributeBonuses[0] = bonusValues[this.quality % 4];
                this.attributeBonuses[1] = bonusValues[this.quality % 4];
                this.attributeBonuses[2] = bonusValues[this.quality % 4];
                this.attributeBonuses[3] = bonusValues[this.quality % 4];
                break;
            default:
                bonusText = bonusText + "力量";
                this.attributeBonuses[0] = bonusValues[this.quality % 4];
        }

        bonusText = bonusText + "增加";
        bonusText = bonusText + bonusValues[this.quality % 4];
        this.description = bonusText;
        // Distinct for colours 0 to 4 at any quality: colour 3 at quality 2 gives 3 + 10 = 13. Bag
        // compares gems by this value.
        this.value = color + quality * 5;
    }

    public final void addCount(int amount) {
        this.count += amount;
    }

    /**
     * Overwrites the count rather than adding to it; Bag uses this to set a stack to 99 or to a
     * reduced count.
     */
    public final void onTick(int count) {
        this.count = count;
    }

    public final int getColor() {
        return this.color;
    }

    public final int getQuality() {
        return this.quality;
    }

    public final int getPower() {
        return this.count;
    }

    public final int getIconIndex() {
        // Four icons per colour: colour 2 at quality 3 gives 8 + 3 = 11.
        return (this.color << 2) + this.quality;
    }
}
