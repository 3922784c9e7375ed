package unnamed;

/**
 * 战斗单位状态
 * 
 *
 */
public final class UnitStats
{
    /**
     * 进阶时前一单位需达到的等级
     */
    private static byte[] levelLimits = {
                    5, 5, 5, 5, 5, 0
                   ,5, 5, 5, 5, 5, 0
                   ,5, 5, 5, 5, 5
    };
    /**
     * 基础值，用于计算攻击力
     */
    public short baseValue;
    /**
     * 成长值，乘以等级后用于计算攻击力
     */
    public short growth;
    /**
     * 用于计算法力需求
     */
    public short cost;
    public short cooldown;
    /**
     * 单位名称
     */
    public String name;
    public String label;
    public String[] options;
    public byte level;
    public byte rank;
    public byte iconIndex;
    public byte boundSlot;
    public boolean learned;
    
    public boolean bindable;
    public int id;
    
    /**
     * 构造函数
     * @param id 单位索引
     */
    public UnitStats(int id)
    {
        this.id = id;
    }
    
    public final void reset()
    {
        this.level = 0;
        this.boundSlot = -1;
        this.learned = false;
    }
    
    /**
     * 判断能否进阶
     */
    public final boolean canAdvance()
    {
        // Ids that are multiples of 6 start a chain and need no earlier unit.
        int i = this.id % 6;
        if(i <= 0)
        {
            return true;
        }
        return PlayerRole.skillTable[this.id - 1].level >= levelLimits[this.id - 1];
    }
    
    /**
     * 升级
     */
    public final boolean levelUp()
    {
        this.learned = true;
        // The level is capped at 10, and calling this marks the unit as learned even when the cap is
        // reached.
        if(this.level < 10)
        {
            this.level++;
            return true;
        }
        return false;
    }
    
    /**
     * 得到法力需求
     * @return
     */
    public final int getManaCost()
    {
        return Formulas.calcManaCost(this.cost, this.level);
    }
    
    /**
     * 计算攻击力
     * @param power
     * @return
     */
    public final int calcDamage(int power)
    {
        return (power / 2) + this.baseValue + (this.growth * this.level);
    }
    
    /**
     * 计算力量加成
     * @param strength
     * @return
     */
    public final int bonusStrength(int strength)
    {
        return (strength * this.level) / 20;
    }
    
    /**
     * 计算等级加成
     * @return
     */
    public final int levelBonus()
    {
        return 5 * this.level;
    }
    
    /**
     * 计算命中加成
     * @return
     */
    public final int accuracyBonus()
    {
        return 100 * this.level;
    }
    
    /**
     * 计算敏捷加成
     * @param dexterity 敏捷
     * @return
     */
    public final int bonusDexterity(int dexterity)
    {
        return (dexterity * this.level) / 20;
    }
    
    /**
     * 得到等级
     * @return
     */
    public final int getLevel()
    {
        return this.level;
    }
    
    /**
     * 计算耐力加成
     * @param constitution 耐力
     * @return
     */
    public final int bonusConstitution(int constitution)
    {
        return (constitution * this.level) / 20;
    }
    
    /**
     * 计算智慧加成
     * @param wisdom 智慧
     * @return
     */
    public final int bonusWisdom(int wisdom)
    {
        return (wisdom * this.level) / 20;
    }
    
    /**
     * 计算伤害加成
     * @param damage 伤害
     */
    public final int bonusDamage(int damage)
    {
        return (damage * this.level) / 20;
    }
    
    /**
     * 计算暴击加成
     * @return
     */
    public final int critBonus()
    {
        return 100 * this.level;
    }
}
