package unnamed;

/**
 * 游戏物品数据
 * 
 *
 */
public final class ItemData
{
    public String description;          // 物品描述
    public String code;                 // 物品编号
    public String title;                // 物品名称
    public int count;                   // 物品数量
    public boolean enabled;             // 是否可用
    public boolean locked;              // 是否锁定
    
    public ItemData()
    {
    }
    
    public ItemData(String code, String title, String description, boolean enabled, int count)
    {
        this.code = code;
        this.title = title;
        this.description = description;
        this.enabled = enabled;
        this.count = count;
        this.locked = false;
    }
}
