/*
 * Keeps an inventory as a Vector of Effect entries with a separate amount clamped to 0..999999.
 * The number of entries is limited by capacity, which is 20 slots for each of six unlock flags.
 * Each add method first asks canAdd, which may show a full-bag dialog. It then tops up matching
 * entries to 99 before appending new ones. Removal cuts power from matching entries and drops any
 * that reach zero. read rebuilds a bag from a stream and recomputes capacity from the loaded
 * flags.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Bag {

    /**
     * Six unlock flags; computeCapacity counts each true flag as 20 slots, and read overwrites
     * them from the stream.
     */
    boolean[] slotsUnlocked;
    /**
     * Holds Effect instances; the methods cast each element to Effect or a subclass, so anything
     * else stored here fails at those casts.
     */
    public Vector items;
    Image image;
    /**
     * Limits the number of entries, not items: a stack of 99 counts as one entry.
     */
    private int capacity;
    /**
     * addAmount keeps this within 0..999999; read sets it straight from the stream without that
     * clamp.
     */
    int amount = 0;

    public Bag() {
        initialize();
    }

    /**
     * Clamps after adding, so a large delta never leaves the range; for example 999990 plus 20
     * stores 999999, and 5 minus 10 stores 0.
     */
    public final void addAmount(int delta) {
        this.amount += delta;
        if (this.amount > 999999) {
            this.amount = 999999;
        }

        if (this.amount < 0) {
            this.amount = 0;
        }

    }

    /**
     * Every slot starts unlocked, so a new bag has capacity 120 until read replaces the flags.
     */
    private final void initialize() {
        this.items = new Vector();
        this.slotsUnlocked = new boolean[6];

        for (int index = 0; index < 6; ++index) {
            this.slotsUnlocked[index] = true;
        }

        this.computeCapacity();
        this.image = GameUtil.loadImage("/pic/bag.p");
    }

    public final int count() {
        return this.items.size();
    }

    /**
     * Must run again after slotsUnlocked changes, since canAdd only reads this cached capacity.
     */
    private void computeCapacity() {
        this.capacity = 0;

        for (int index = 0; index < 6; ++index) {
            if (this.slotsUnlocked[index]) {
                this.capacity += 20;
            }
        }

    }

    /**
     * Fills matching stacks up to 99 in list order, then appends full stacks and one remainder.
     * For example, with one stack of 90 and amount 30: 90 is above 99 - 30, so that stack becomes
     * 99 and 21 carries on; with no further match a new stack of 21 is added.
     */
    public final boolean addStack(ItemName itemName, int amount) {
        if (!this.canAdd(new ItemStack(itemName, amount))) {
            return false;
        } else if (amount <= 0) {
            return false;
        } else {
            int remaining = amount;

            for (int index = 0; index < this.items.size(); ++index) {
                if (this.items.elementAt(index) instanceof ItemStack) {
                    ItemStack stack = (ItemStack) this.items.elementAt(index);
                    if (stack.template.id == itemName.id) {
                        // Written as count <= 99 - remaining so the check never adds the two
                        // values together.
                        if (stack.count <= 99 - remaining) {
                            stack.count += remaining;
                            return true;
                        }

                        // The overflow of a stack filled to 99 carries on to the next match.
                        remaining = stack.count + remaining - 99;
                        stack.count = 99;
                    }
                }
            }

            // Splits leftovers into stacks of 99, so 250 left becomes 99, 99 and then 52.
            while (remaining > 99) {
                this.items.addElement(new ItemStack(itemName, 99));
                remaining -= 99;
            }

            if (remaining > 0) {
                this.items.addElement(new ItemStack(itemName, remaining));
            }

            return true;
        }
    }

    /**
     * Follows the same steps as addStack, matching Gem entries by value and using onTick to set a
     * topped-up gem's count to 99. New gems copy the quality and colour of newGem, so the passed
     * object itself is never stored.
     */
    public final boolean addGem(Gem newGem) {
        if (!this.canAdd(newGem)) {
            return false;
        } else {
            int remaining = newGem.getPower();

            for (int index = 0; index < this.items.size(); ++index) {
                if (this.items.elementAt(index) instanceof Gem) {
                    Gem gem = (Gem) this.items.elementAt(index);
                    if (gem.value == newGem.value) {
                        if (gem.getPower() <= 99 - remaining) {
                            gem.addCount(remaining);
                            return true;
                        }

                        remaining = gem.getPower() + remaining - 99;
                        gem.onTick(99);
                    }
                }
            }

            while (remaining > 99) {
                this.items.addElement(new Gem(newGem.getQuality(), newGem.getColor(), 99));
                remaining -= 99;
            }

            if (remaining > 0) {
                this.items.addElement(new Gem(newGem.getQuality(), newGem.getColor(), remaining));
            }

            return true;
        }
    }

    /**
     * Merges like addGem but for ItemCount entries with equal value; new entries are built from
     * itemCount.value, not from the passed object.
     */
    public final boolean addItemCount(ItemCount itemCount) {
        if (!this.canAdd(itemCount)) {
            return false;
        } else {
            int remaining = itemCount.getPower();

            for (int index = 0; index < this.items.size(); ++index) {
                if (this.items.elementAt(index) instanceof ItemCount) {
                    ItemCount existing = (ItemCount) this.items.elementAt(index);
                    if (existing.value == itemCount.value) {
                        if (existing.getPower() <= 99 - remaining) {
                            existing.addCount(remaining);
                            return true;
                        }

                        remaining = existing.getPower() + remaining - 99;
                        existing.onTick(99);
                    }
                }
            }

            while (remaining > 99) {
                this.items.addElement(new ItemCount(itemCount.value, 99));
                remaining -= 99;
            }

            if (remaining > 0) {
                this.items.addElement(new ItemCount(itemCount.value, remaining));
            }

            return true;
        }
    }

    /**
     * Adds the whole amount to the first Resource with the same value, with no 99 limit. If none
     * exists, the passed object itself becomes the entry, so later changes to it show in the bag.
     */
    public final boolean addResource(Resource resource) {
        if (!this.canAdd(resource)) {
            return false;
        } else {
            int added = resource.getPower();

            int size = this.items.size();
            for (int index = 0; index < size; ++index) {
                if (this.items.elementAt(index) instanceof Resource) {
                    Resource existing = (Resource) this.items.elementAt(index);
                    if (existing.value == resource.value) {
                        existing.count += added;
                        return true;
                    }
                }
            }

            this.items.addElement(resource);
            return true;
        }
    }

    /**
     * Takes amount from entries matching itemType and typeValue in list order, across as many
     * entries as needed. Only types 1, 2 and 3 are handled; any other type leaves the bag
     * unchanged. For example, removing 120 from stacks of 99 and 40 clears the first and leaves 19
     * in the second.
     */
    public final void removeItems(int itemType, int typeValue, int amount) {
        for (int index = 0; index < this.items.size(); ++index) {
            // Every element must be an Effect or this cast throws.
            Effect effect = (Effect) this.items.elementAt(index);
            byte type;
            if (itemType == (type = effect.type)) {
                int power = effect.getPower();
                switch (type) {
                    case 1:
                        if (effect.value == typeValue && amount > 0) {
                            this.reduceEntry(effect, amount);
                            // power was read before reduceEntry, so this subtracts what the entry
                            // held.
                            if ((amount -= power) <= 0) {
                                return;
                            }
                            // the entry was used up and removed, so look at this index again
                            --index;
                        }
                        break;
                    case 2:
                        if (effect.value == typeValue && amount > 0) {
                            this.reduceEntry(effect, amount);
                            if ((amount -= power) <= 0) {
                                return;
                            }
                            --index;
                        }
                        break;
                    case 3:
                        if (effect.value == typeValue && amount > 0) {
                            this.reduceEntry(effect, amount);
                            if ((amount -= power) <= 0) {
                                return;
                            }
                            --index;
                        }
                        break;
                }

            }
        }

    }

    /**
     * Returns the power of the first type 4 entry whose value equals id, or 0 when none matches;
     * later matching entries are not added.
     */
    public final int countOf(int id) {
        for (int size = this.items.size(), index = 0; index < size; ++index) {
            Effect effect = (Effect) this.items.elementAt(index);
            if (effect.type == 4 && id == effect.value) {
                return effect.getPower();
            }
        }

        return 0;
    }

    /**
     * Groups type 1 entries by value: groups keeps the first entry of each value, and outCounts at
     * the same index gets the summed power. For example, values 6, 6, 11 with powers 10, 5, 3 give
     * two groups with counts 15 and 3. outCounts needs a slot for every distinct value.
     */
    public final Vector groupByType(int[] outCounts) {
        Vector groups = new Vector();
        int size = this.items.size();

        for (int index = 0; index < size; ++index) {
            boolean isNew = true;
            Effect effect = (Effect) this.items.elementAt(index);
            if (effect.type == 1) {
                for (int groupIndex = 0; groupIndex < groups.size(); ++groupIndex) {
                    Effect group = (Effect) groups.elementAt(groupIndex);
                    if (effect.value == group.value) {
                        outCounts[groupIndex] += effect.getPower();
                        isNew = false;
                        break;
                    }
                }

                if (isNew) {
                    groups.addElement(effect);
                    // A new group assigns rather than adds, so stale numbers in outCounts are
                    // overwritten.
                    outCounts[groups.size() - 1] = effect.getPower();
                }
            }
        }

        return groups;
    }

    /**
     * Zeroes outCounts, then adds the power of each type 2 entry at value modulo the array length;
     * with length 4, value 6 goes to index 2. An empty array throws on the modulo once a type 2
     * entry exists.
     */
    public final void tallyByKind(int[] outCounts) {
        int size = this.items.size();
        int length = outCounts.length;

        int index;
        for (index = 0; index < length; ++index) {
            outCounts[index] = 0;
        }

        for (index = 0; index < size; ++index) {
            Effect effect = (Effect) this.items.elementAt(index);
            if (effect.type == 2) {
                outCounts[effect.value % length] += effect.getPower();
            }
        }

    }

    public final void removeEntry(Effect entry) {
        this.items.removeElement(entry);
    }

    /**
     * Sets the entry's power to its current power minus amount via onTick. It drops the entry once
     * that is zero or below, so the bag keeps no empty entries.
     */
    public final void reduceEntry(Effect entry, int amount) {
        entry.onTick(entry.getPower() - amount);
        if (entry.getPower() <= 0) {
            this.items.removeElement(entry);
        }

    }

    /**
     * Converts usedCount gems of gem's value into resultCount gems of the next quality. A
     * resultCount of zero or less changes nothing. If the upgraded gems do not fit after the
     * removal, the used count is added back at the old quality and false is returned.
     */
    public final boolean replaceGem(Gem gem, int usedCount, int resultCount) {
        if (resultCount <= 0) {
            return false;
        } else {
            this.removeItems(1, gem.value, usedCount);
            Gem upgraded;
            if (!this.canAdd(upgraded = new Gem(gem.getQuality() + 1,
                    gem.getColor(), resultCount))) {
                // no room for the result: give the used gems back
                this.addGem(new Gem(gem.getQuality(), gem.getColor(), usedCount));
                return false;
            } else {
                this.addGem(upgraded);
                return true;
            }
        }
    }

    /**
     * A non-null buff takes one whole slot; canAdd refuses type 0 entries whenever the bag is at
     * capacity.
     */
    public final boolean addBuff(Buff buff) {
        if (!this.canAdd(buff)) {
            return false;
        } else {
            if (buff != null) {
                this.items.addElement(buff);
            }

            return true;
        }
    }

    /**
     * index must be within 0..count()-1, or Vector throws.
     */
    public final void removeAt(int index) {
        this.items.removeElementAt(index);
    }

    /**
     * Reads six slot flags, the amount and an entry count, then for each entry a kind byte and a
     * first byte followed by kind-specific bytes. Kinds 0 to 4 build Buff, Gem, ItemCount,
     * ItemStack or Resource entries; any other kind consumes only its two bytes. Any exception
     * stops reading, and the bag keeps what was read so far.
     */
    public static Bag read(DataInputStream in) {
        Bag bag = new Bag();

        try {
            for (int index = 0; index < bag.slotsUnlocked.length; ++index) {
                bag.slotsUnlocked[index] = in.readBoolean();
            }

            bag.amount = in.readInt();
            int entryCount = in.readInt();

            for (int index = 0; index < entryCount; ++index) {
                byte kind = in.readByte();
                byte first = in.readByte();
                if (kind == 0) {
                    Buff buff;
                    (buff = new Buff(GameCanvas.itemDescriptors[first])).enhanceLevel = in
                            .readByte();
                    buff.gems = Buff.loadGems(in);
                    bag.items.addElement(buff);
                } else {
                    byte second;
                    if (kind == 3) {
                        second = in.readByte();
                        ItemStack stack = new ItemStack(GameCanvas.itemNames[first], second);
                        bag.items.addElement(stack);
                    } else if (kind == 1) {
                        second = in.readByte();
                        byte third = in.readByte();
                        // Written as colour, then quality, then count.
                        Gem gem = new Gem(second, first, third);
                        bag.items.addElement(gem);
                    } else if (kind == 2) {
                        second = in.readByte();
                        ItemCount itemCount = new ItemCount(first, second);
                        bag.items.addElement(itemCount);
                    } else if (kind == 4) {
                        second = in.readByte();
                        Resource resource = new Resource(first, second);
                        bag.items.addElement(resource);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("read bag error");
        }

        // Recomputes capacity from the loaded flags; this runs even after a read error.
        bag.computeCapacity();
        return bag;
    }

    /**
     * Shows one of two dialogs: one when all six slots are unlocked, the other when any slot is
     * still locked.
     */
    private void showFullMessage() {
        boolean allUnlocked = true;

        for (int index = 0; index < 6; ++index) {
            if (!this.slotsUnlocked[index]) {
                allUnlocked = false;
                break;
            }
        }

        if (allUnlocked) {
            GameCanvas.instance.showDialog("包裹已满", 0, (byte) 1);
        } else {
            GameCanvas.instance.showDialog("需要开启更多的包裹空间", 0, (byte) 1);
        }

    }

    /**
     * True only when the first Resource entry with the same value holds at least its own maxStack;
     * false otherwise or when there is none.
     */
    public final boolean hasEnough(Resource resource) {
        for (int size = this.items.size(), index = 0; index < size; ++index) {
            Effect effect = (Effect) this.items.elementAt(index);
            if (effect.type == 4) {
                if (effect.value == resource.value) {
                    Resource owned;
                    if ((owned = (Resource) effect).getPower() < owned.maxStack) {
                        return false;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Decides whether there is room and shows the full dialog on refusal. Below capacity, an entry
     * is allowed. At capacity, only a non-type-0 entry passes, and only if its power fits onto an
     * existing entry of the same type and value within 99. For example, at capacity an existing
     * stack of 60 accepts 30 but not 50.
     */
    private boolean canAdd(Effect entry) {
        boolean full;
        if (this.items.size() < this.capacity) {
            full = false;
        } else {
            full = true;
            if (entry.type != 0) {
                int size = this.items.size();
                byte type = entry.type;
                int power = entry.getPower();
                int value = entry.value;
                // a full bag still takes what fits onto an existing stack
                for (int index = 0; index < size; ++index) {
                    Effect existing = (Effect) this.items.elementAt(index);
                    if (existing.type == type && existing.value == value
                            && existing.getPower() + power <= 99) {
                        full = false;
                        break;
                    }
                }
            }
        }

        if (full) {
            this.showFullMessage();
            return false;
        } else {
            // A full bag got here only because the amount fits onto an existing stack.
            if (entry.type != 0 && this.items.size() < this.capacity) {
                int power = entry.getPower();
                // Counts the 99-size stacks needed by rounding up. For example, power 150 needs 2.
                // Below capacity this still applies when the amount would merge into a stack.
                int slotsNeeded = power / 99;
                if (power % 99 != 0) {
                    ++slotsNeeded;
                }

                if (slotsNeeded > this.capacity - this.items.size()) {
                    this.showFullMessage();
                    return false;
                }
            }

            return true;
        }

    }
}
