package unnamed;

/**
 * Holds fields only. Each is zero, null or false until assigned.
 */
public  class Region extends SpriteInfo
{
    public int hp;
    public int mp;
    public int[] dropItemIds;
    public int attack;
    public int defense;
    public int speed;
    public int exp;
    public byte level;
    public short width;
    public short height;
    public short[] frameIndexes;
    public short frameCount;
    public short attackRange;
    public short moveRange;
    public short hitRate;
    public short dodgeRate;
    public byte aiType;
    public short[] animFrames;
    public short[] animTimings;
    public byte[] skillIds;
    public byte[] dropChances;
    public byte sizeClass;
    public boolean boss;
}
