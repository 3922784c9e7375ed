/*
 * Plain data for a creature. It holds base combat stats and their per-level growth, a move
 * interval, an AI type, skill cooldowns, ranges, ids and chances, a size class and a boss flag. It
 * adds no behaviour to SpriteInfo.
 */
package unnamed;

public  class Region extends SpriteInfo
{
    public int hp;
    public int mp;
    public int[] attackPowers;
    public int accuracy;
    public int defense;
    public int evasion;
    public int critChance;
    public byte level;
    public short hpGrowth;
    public short mpGrowth;
    public short[] attackPowerGrowths;
    public short accuracyGrowth;
    public short defenseGrowth;
    public short evasionGrowth;
    public short critGrowth;
    public short moveInterval;
    public byte aiType;
    public short[] skillCooldowns;
    public short[] skillRanges;
    public byte[] skillIds;
    public byte[] skillChances;
    public byte sizeClass;
    public boolean boss;
}
