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
    public short range;
    /**
     * 单位名称
     */
    public String name;
    public String label;
    public String[] options;
    public byte level;
    public byte rank;
    public byte tier;
    public byte targetIndex;
    public boolean acted;
    
    public boolean dead;
    public int slot;
    
    /**
     * 构造函数
     * @param unit 单位索引
     */
    public UnitStats(int unit)
    {
        this.slot = unit;
    }
    
    public final void reset()
    {
        this.level = 0;
        this.targetIndex = -1;
        this.acted = false;
    }
    
    /**
     * 判断能否进阶
     */
    public final boolean canAdvance()
    {
        // Slots that are multiples of 6 start a chain and need no earlier unit.
        int i = this.slot % 6;
        if(i <= 0)
        {
            return true;
        }
        return PlayerRole.unitTable[this.slot - 1].level >= levelLimits[this.slot - 1];
    }
    
    /**
     * 升级
     */
    public final boolean levelUp()
    {
        this.acted = true;
        // The level is capped at 10, and calling this marks the unit as acted even when the cap is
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
    public final int getPower()
    {
        return Formulas.calcExpGain(this.cost, this.level);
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
     * 计算加血因子
     * @param health
     * @return
     */
    public final int bonusHealth(int health)
    {
        return (health * this.level) / 20;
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
     * 计算HP上限
     * @return
     */
    public final int getMaxHealth()
    {
        return 100 * this.level;
    }
    
    /**
     * 计算速度
     * @param speed 速度系数
     * @return
     */
    public final int bonusSpeed(int speed)
    {
        return (speed * this.level) / 20;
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
     * 计算防御
     * @param defense 防御系数
     * @return
     */
    public final int bonusDefense(int defense)
    {
        return (defense * this.level) / 20;
    }
    
    /**
     * 计算幸运
     * @param luck 幸运系数
     * @return
     */
    public final int bonusLuck(int luck)
    {
        return (luck * this.level) / 20;
    }
    
    /**
     * 计算战斗单位射程
     * @param range 射程系数
     */
    public final int bonusRange(int range)
    {
        return (range * this.level) / 20;
    }
    
    /**
     * 计算法力上限
     * @return
     */
    public final int getMaxMana()
    {
        return 100 * this.level;
    }
}
