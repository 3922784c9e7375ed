/*
 * An equipment item built from an ItemDescriptor, holding up to two inlaid gems and an enhancement
 * level. save writes the gem slots to a stream, and the static loadGems reads them back in the
 * same byte order. describe builds display text from the descriptor's stat bonuses and scales the
 * four attribute bonuses by the enhancement level through getEnhanceBonus. getCost also rises with
 * the enhancement level.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Buff extends Effect
{
    /**
     * Always two slots, created by the constructor. save treats them as filled in order, so slot 1
     * is written only when slot 0 is also filled.
     */
    public Gem[] gems;                 // inlay gems
    public byte enhanceLevel;  // enhancement level

    ItemDescriptor template;

    public Buff(ItemDescriptor info)
    {
        // Passes kind tag 0 to Effect; value then takes the descriptor id.
        super((byte)0);
        this.template = info;
        this.value = info.id;
        this.gems = new Gem[2];
    }
    public final int getCost()
    {
        // Cost rises by 1000 per level: level 0 costs 1000 and level 4 costs 5000.
        return 1000 * (this.enhanceLevel + 1);
    }

    public final void save(DataOutputStream dos)
    {
        // Count of filled slots, read from slot 0 first: an empty slot 0 gives 0 whatever slot 1
        // holds.
        int count = (this.gems[0] == null) ? 0 : ((this.gems[1] == null) ? 1 : 2);
        try
        {
            // Record layout is a count byte, then a quality byte and a colour byte per gem. loadGems
            // reads the same order, so the two must change together.
            dos.writeByte(count);
            if(count > 0)
            {
                dos.writeByte(this.gems[0].getQuality());
                dos.writeByte(this.gems[0].getColor());
            }
            if(count > 1)
            {
                dos.writeByte(this.gems[1].getQuality());
                dos.writeByte(this.gems[1].getColor());
            }
        }
        catch(Exception err)
        {
            System.out.println("save equip stones error!" + err);
        }
    }
    /**
     * Always returns a two-element array. Slots the count byte does not cover stay null. On a read
     * error, any slot read before the error is kept. Each gem is built from its quality and colour
     * bytes with a third argument of 1.
     */
    public static Gem[] loadGems(DataInputStream dis)
    {
        Gem[] gems = new Gem[2];
        try
        {
            byte count = dis.readByte();
            if(count > 0)
            {
                gems[0] = new Gem(dis.readByte(), dis.readByte(), 1);
            }
            if(count > 1)
            {
                gems[1] = new Gem(dis.readByte(), dis.readByte(), 1);
            }
        }
        catch(IOException ioErr)
        {
            System.out.println("read equip stones error!" + ioErr);
        }
        return gems;
    }
    public final int getPower()
    {
        return 1;
    }
    public final int getEnhanceBonus(int base)
    {
        // Adds 10% of base per level, with integer division. Base 25 at level 3 gives 25 + 750/100
        // = 32.
        return base + base * this.enhanceLevel * 10 / 100;
    }
    public final String describe()
    {
        // The text starts with description and then lists only positive stats. Only the first stat
        // has no leading comma, so a zero attackBonus makes the list start with a comma.
        StringBuffer stats = new StringBuffer(
            this.template.description);
        if(this.template.attackBonus > 0)
        {
            stats.append("攻击+" + this.template.attackBonus);
        }
        if(this.template.defenseBonus > 0)
        {
            stats.append(",防御+" + this.template.defenseBonus);
        }
        if(this.template.hpBonus > 0)
        {
            stats.append(",生命+" + this.template.hpBonus);
        }
        if(this.template.mpBonus > 0)
        {
            stats.append(",魔法+" + this.template.mpBonus);
        }
        if(this.template.strBonus > 0)
        {
            stats.append(",力量+" + getEnhanceBonus(this.template.strBonus));
        }
        if(this.template.dexBonus > 0)
        {
            stats.append(",敏捷+" + getEnhanceBonus(this.template.dexBonus));
        }
        if(this.template.wisBonus > 0)
        {
            stats.append(",智慧+" + getEnhanceBonus(this.template.wisBonus));
        }
        if(this.template.conBonus > 0)
        {
            stats.append(",耐力+" + getEnhanceBonus(this.template.conBonus));
        }
        if(this.template.critRate > 0)
        {
            stats.append(",暴击+" + this.template.critRate);
        }
        if(this.template.accuracyRate > 0)
        {
            stats.append(",命中+" + this.template.accuracyRate);
        }
        if(this.template.evasionRate > 0)
        {
            stats.append(",闪避+" + this.template.evasionRate);
        }
        stats.append(".");
        stats.append("\n需要等级:" + this.template.requiredLevel);
        stats.append(".");
        // The gem and enhancement text follows the required-level line. Slot 2's text joins slot
        // 1's on the same line after a period.
        String gemInfo = "";
        if(this.gems[0] != null)
        {
            gemInfo += "\n孔1宝石:" + this.gems[0].description;
        }
        if(this.gems[1] != null)
        {
            gemInfo += ".孔2宝石:" + this.gems[1].description;
        }
        // The enhancement line appears only for a positive level, so level 0 adds nothing.
        if(this.enhanceLevel > 0)
        {
            gemInfo += "\n强化" + this.enhanceLevel + "次";
        }
        stats.append(gemInfo);
        return stats.toString();
    }
}
