/*
 * A material item with kind tag 4. The constructor maps the material index to a display name, a
 * description and a maximum stack size, and getPower returns the held count. Materials 2, 4, 6, 8,
 * 9, 11, 12, 14 and 15 stack to 10, and the rest stack to 1.
 */
package unnamed;

public final class Resource extends Effect
{
    public String materialName;
    public String description;

    /**
     * count is stored as given and is not checked against maxStack here.
     */
    int count;
    int maxStack;

    public Resource(int material, int count)
    {
        super((byte)4);
        this.value = material;
        // getPower returns this second argument, not the material.
        this.count = count;
        // This default covers any material outside 0 to 15. Such a material also leaves
        // materialName and description null, because no case sets them.
        this.maxStack = 1;
        switch(this.value)
        {
        case 0:
            this.materialName = "药锅";
            this.description = "罗斯福的药锅";
            this.maxStack = 1;
            break;
        case 1:
            this.materialName = "锤子";
            this.description = "沃尔的锤子";
            this.maxStack = 1;
            break;
        case 2:
            this.materialName = "兽骨";
            this.description = "野兽的骨头";
            this.maxStack = 10;
            break;
        case 3:
            this.materialName = "鲜花";
            this.description = "美丽的鲜花";
            this.maxStack = 1;
            break;
        case 4:
            this.materialName = "魔精";
            this.description = "恶魔的精华";
            this.maxStack = 10;
            break;
        case 5:
            this.materialName = "包裹";
            this.description = "一个奇怪的包裹";
            this.maxStack = 1;
            break;
        case 6:
            this.materialName = "蜘蛛丝";
            this.description = "蜘蛛的丝";
            this.maxStack = 10;
            break;
        case 7:
            this.materialName = "育母蜘蛛丝";
            this.description = "育母蜘蛛的丝";
            this.maxStack = 1;
            break;
        case 8:
            this.materialName = "恶魔爪子";
            this.description = "恶魔锋利的爪子";
            this.maxStack = 10;
            break;
        case 9:
            this.materialName = "冰晶";
            this.description = "一种特殊晶体";
            this.maxStack = 10;
            break;
        case 10:
            this.materialName = "冰山雪莲";
            this.description = "冰山上的雪莲";
            this.maxStack = 1;
            break;
        case 11:
            this.materialName = "怪物皮毛";
            this.description = "从怪物身上得到的皮毛";
            this.maxStack = 10;
            break;
        case 12:
            this.materialName = "寒铁";
            this.description = "寒冷且魔法储存很好的铁块";
            this.maxStack = 10;
            break;
        case 13:
            this.materialName = "魔草";
            this.description = "一种有魔力的草，可让人变美";
            this.maxStack = 1;
            break;
        case 14:
            this.materialName = "萨钢";
            this.description = "魔法储存很好的金属";
            this.maxStack = 10;
            break;
        case 15:
            this.materialName = "怪物铠甲";
            this.description = "从怪物身上得到的铠甲";
            this.maxStack = 10;
            break;
        }
    }

    public final int getPower()
    {
        return this.count;
    }
}
