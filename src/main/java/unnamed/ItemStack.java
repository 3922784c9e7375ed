package unnamed;

public final class ItemStack extends Effect
{
    public ItemName template;
    public int level;
    public short durability;
    public long cooldown;

    public ItemStack(ItemName name, int power)
    {
        // Passes kind tag 3, and value copies the template's type.
        super((byte)3);
        this.template = name;
        this.level = power;
        this.value = name.type;
    }

    public final int getPower()
    {
        return this.level;
    }
    /**
     * Replaces level with the argument instead of adding to it.
     */
    public final void onTick(int amount)
    {
        this.level = amount;
    }
}
