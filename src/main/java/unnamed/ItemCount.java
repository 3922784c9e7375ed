/*
 * A counted stone item with kind tag 2. value selects stone kind 0 or 1, which fixes its name,
 * description and icon. getPower reports the held count, and the count changes either by adding or
 * by replacement.
 */
package unnamed;

public final class ItemCount extends Effect
{
    public static final String[] STONE_NAMES = new String[]{"强化石", "天界石"};
    public static final String[] STONE_DESCS = new String[]
    {
        "可以强化装备，但是有失败的概率。",
        "可以强化装备，强化百分百成功。"
    };

    int count;
    public String name;
    public String description;

    public ItemCount(int kind, int amount)
    {
        super((byte)2);
        this.value = kind;
        this.count = amount;
        // Kinds other than 0 and 1 get an empty name and an empty description.
        this.name = (this.value == 0) ? STONE_NAMES[0] :
            ((this.value == 1) ? STONE_NAMES[1] : "");
        this.description = (this.value == 0) ? STONE_DESCS[0] :
            ((this.value == 1) ? STONE_DESCS[1] : "");
    }

    public final void addCount(int amount)
    {
        this.count += amount;
    }

    /**
     * Sets the count to the argument, unlike addCount, which adds to it.
     */
    public final void onTick(int count)
    {
        this.count = count;
        return;
    }
    public final int getPower()
    {
        return this.count;
    }
    public final int getIconIndex()
    {
       // Every kind except 1 maps to icon 0. iconIndexOf gives the same mapping for a kind when no
       // instance exists.
       switch(this.value)
       {
           case 0: return 0;
           case 1: return 1;
           default: return 0;
       }
    }
    public static final int iconIndexOf(int kind)
    {
       switch(kind)
       {
           case 0: return 0;
           case 1: return 1;
           default: return 0;
       }
    }
}
