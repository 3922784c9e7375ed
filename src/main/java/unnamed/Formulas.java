/*
 * Static combat and reward formulas. calcDamage and calcMoneyDrop add a random term from
 * GameUtil.randomBelow, and the others are deterministic.
 */
package unnamed;

public final class Formulas
{
    private static final byte[] PERCENTS = new byte[]{70, 80, 100, 30, 40, 120};
    public static final int calcDamage(int attack, int defense)
    {
        // attack²/(attack+defense): 100 and 100 give 50, with variance 50>>4 = 3. A zero sum throws
        // ArithmeticException.
        int damage = attack * attack / (attack + defense);
        int variance = damage >> 4;
        return damage + GameUtil.randomBelow(variance, true);
    }
    public static final int scaleByPercent(int amount, int index)
    {
        if(index < 0)
        {
            index = 0;
        }
        // A negative index is clamped to 0, and larger indices wrap modulo the six entries. Index
        // 7 picks 80, so an amount of 500 gives 400.
        int percent = PERCENTS[index % PERCENTS.length];
        return amount * percent / 100;
    }
    public static final int calcManaCost(int cost, int level)
    {
        // Cost 100 at level 3 gives 100+150 = 250, then 25×7 = 175.
        int total = cost + (cost * level >> 1);
        return total / 10 * 7;
    }
    public static final int calcExpReward(int level)
    {
        // Level 10 gives 50 + 25 = 75.
        int exp = level * 5;
        return exp + 25;
    }
    public static final int calcMoneyDrop(int level)
    {
        // Level 10 gives 20, plus the roll plus 1, plus 20.
        int base = level << 1;
        int roll = GameUtil.randomBelow(5, true);
        int total = base + (roll + 1);
        return total + 20;
    }
}
