package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormulasTest {

    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    @Test
    public void scaleByPercentClampsNegativeAndWrapsLargeIndices() {
        assertEquals(70, Formulas.scaleByPercent(100, -3));
        assertEquals(120, Formulas.scaleByPercent(100, 5));
        assertEquals(80, Formulas.scaleByPercent(100, 7));
    }

    @Test
    public void manaCostAndExpRewardFollowTheLevel() {
        assertEquals(175, Formulas.calcManaCost(100, 3));
        assertEquals(30, Formulas.calcExpReward(1));
    }

    @Test
    public void damageStaysWithinItsVariance() {
        for (int i = 0; i < 50; i++) {
            int damage = Formulas.calcDamage(100, 100);
            assertTrue(damage >= 47 && damage <= 53);
        }
    }
}
