package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BagTest {

    @BeforeClass
    public static void device() {
        Emulator.device();
    }

    private static ItemName potion(int type) {
        ItemName name = new ItemName();
        name.id = (byte) type;
        name.name = "potion" + type;
        return name;
    }

    private static int power(Bag bag, int index) {
        return ((Effect) bag.items.elementAt(index)).getPower();
    }

    @Test
    public void stacksFillToNinetyNineThenSplit() {
        Bag bag = new Bag();
        ItemName potion = potion(2);
        assertTrue(bag.addStack(potion, 95));
        assertTrue(bag.addStack(potion, 10));
        assertTrue(bag.addStack(potion, 200));
        // 95 + 10 gives 99 and 6; the 6 takes 93 more, the 107 left become 99 and 8.
        assertEquals(4, bag.count());
        assertEquals(99, power(bag, 0));
        assertEquals(99, power(bag, 1));
        assertEquals(99, power(bag, 2));
        assertEquals(8, power(bag, 3));

        bag.addItemCount(new ItemCount(1, 3));
        bag.addItemCount(new ItemCount(1, 4));
        bag.addItemCount(new ItemCount(0, 4));
        assertEquals(6, bag.count());
        assertEquals(7, power(bag, 4));
    }

    @Test
    public void twoPartlyFilledStacksTakeOnlyWhatIsAdded() {
        Bag bag = new Bag();
        ItemName potion = potion(2);
        bag.items.addElement(new ItemStack(potion, 50));
        bag.items.addElement(new ItemStack(potion, 60));
        bag.addStack(potion, 60);
        bag.items.addElement(new Gem(0, 1, 50));
        bag.items.addElement(new Gem(0, 1, 60));
        bag.addGem(new Gem(0, 1, 60));
        bag.items.addElement(new ItemCount(1, 50));
        bag.items.addElement(new ItemCount(1, 60));
        bag.addItemCount(new ItemCount(1, 60));
        // 50 + 60 + 60 of each kind is 99 and 71
        assertEquals(6, bag.count());
        for (int i = 0; i < 6; i += 2) {
            assertEquals(99, power(bag, i));
            assertEquals(71, power(bag, i + 1));
        }
    }

    @Test
    public void fullBagTopsUpAStackAndGivesSpentGemsBack() throws Exception {
        Emulator.startGame();
        Bag bag = new Bag();
        bag.addGem(new Gem(1, 3, 6));
        bag.addStack(potion(2), 5);
        while (bag.count() < 120) {
            bag.items.addElement(new ItemCount(0, 99));
        }
        assertTrue(bag.addStack(potion(2), 3));
        assertEquals(8, power(bag, 1));
        // no room for the bigger gem: the three spent ones come back
        assertFalse(bag.replaceGem((Gem) bag.items.elementAt(0), 3, 1));
        assertEquals(6, power(bag, 0));
        assertEquals(120, bag.count());
    }

    @Test
    public void removalSpansEntriesAndDropsEmptyOnes() {
        Bag bag = new Bag();
        bag.addGem(new Gem(0, 1, 99));
        bag.addGem(new Gem(0, 1, 10));
        bag.addGem(new Gem(0, 2, 5));
        bag.removeItems(1, new Gem(0, 1, 1).value, 100);
        assertEquals(2, bag.count());
        assertEquals(9, power(bag, 0));
        assertEquals(5, power(bag, 1));

        bag.reduceEntry((Effect) bag.items.elementAt(1), 5);
        assertEquals(1, bag.count());
    }

    @Test
    public void gemsCombineIntoTheNextQuality() {
        Bag bag = new Bag();
        bag.addGem(new Gem(1, 3, 5));
        assertTrue(bag.replaceGem((Gem) bag.items.elementAt(0), 3, 1));
        Gem rest = (Gem) bag.items.elementAt(0);
        Gem made = (Gem) bag.items.elementAt(1);
        assertEquals(2, rest.getPower());
        assertEquals(2, made.getQuality());
        assertEquals(3, made.getColor());
        assertEquals(1, made.getPower());
    }
}
