package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemRulesTest {

    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    @Test
    public void gemBonusFollowsColourAndQuality() {
        Gem yellow = new Gem(2, 1, 1);
        assertEquals("大黄色宝石", yellow.name);
        assertEquals("敏捷增加20", yellow.description);
        assertEquals(20, yellow.attributeBonuses[1]);
        assertEquals(0, yellow.attributeBonuses[0]);
        Gem coloured = new Gem(3, 4, 1);
        for (int i = 0; i < 4; ++i) {
            assertEquals(40, coloured.attributeBonuses[i]);
        }
        assertEquals(19, coloured.value);
    }

    @Test
    public void equipmentEnhancementScalesAttributesAndCost() {
        ItemDescriptor sword = new ItemDescriptor();
        sword.description = "剑";
        sword.attackBonus = 12;
        sword.strBonus = 25;
        sword.requiredLevel = 5;
        Buff buff = new Buff(sword);
        buff.enhanceLevel = 3;
        buff.gems[0] = new Gem(0, 0, 1);
        assertEquals(4000, buff.getCost());
        assertEquals(32, buff.getEnhanceBonus(25));
        assertEquals("剑攻击+12,力量+32.\n需要等级:5.\n孔1宝石:力量增加5\n强化3次", buff.describe());
    }

    @Test
    public void gemSlotsSaveAndLoadInOrder() throws Exception {
        Buff buff = new Buff(new ItemDescriptor());
        buff.gems[1] = new Gem(1, 2, 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        buff.save(new DataOutputStream(bytes));
        // slot 1 alone is not saved while slot 0 is empty
        assertEquals(1, bytes.size());

        buff.gems[0] = new Gem(3, 4, 1);
        bytes.reset();
        buff.save(new DataOutputStream(bytes));
        Gem[] gems = Buff.loadGems(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, gems[0].getQuality());
        assertEquals(4, gems[0].getColor());
        assertEquals(2, gems[1].getColor());
    }
}
