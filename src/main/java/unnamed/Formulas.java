package unnamed;

public final class Formulas
{
    private static final byte[] PERCENTS = new byte[]{70, 80, 100, 30, 40, 120};
    public static final int calcDamage(int amount, int bonus)
    {
        // amount²/(amount+bonus): 100 and 100 give 50, with variance 50>>4 = 3. A zero sum throws
        // ArithmeticException.
        int damage = amount * amount / (amount + bonus);
        int variance = damage >> 4;
        return damage + GameUtil.randomBelow(variance, true);
    }
    public static final int scaleByPercent(int amount, int index)
    {
        if(index < 0)
        {
            index = 0;
        }
        // Negative indices become 0 and larger ones wrap modulo 6.
        int percent = PERCENTS[index % PERCENTS.length];
        return amount * percent / 100;
    }
    public static final int calcExpGain(int exp, int level)
    {
        // 100 exp at level 3 gives 100+150 = 250, then 25×7 = 175.
        int total = exp + (exp * level >> 1);
        return total / 10 * 7;
    }
    public static final int calcCost(int level)
    {
        int cost = level * 5;
        return cost + 25;
    }
    public static final int calcMaxHp(int level)
    {
        int base = level << 1;
        int roll = GameUtil.randomBelow(5, true);
        int total = base + (roll + 1);
        int bonus = 20;
        return total + bonus;
    }
}
