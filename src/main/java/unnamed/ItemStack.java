package unnamed;

public final class ItemStack extends Effect
{
    public ItemName template;
    public int count;
    public short secondsLeft;
    public long lastTickTime;

    public ItemStack(ItemName name, int count)
    {
        // Passes kind tag 3, and value copies the template's id.
        super((byte)3);
        this.template = name;
        this.count = count;
        this.value = name.id;
    }

    public final int getPower()
    {
        return this.count;
    }
    /**
     * Replaces count with the argument instead of adding to it.
     */
    public final void onTick(int amount)
    {
        this.count = amount;
    }
}
