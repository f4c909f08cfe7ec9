/*
 * Keeps a set of non-null objects in an open-addressing table with linear probing, where the slot
 * is spreadHash(hashCode) & mask. The table length is a power of two, because the constructor
 * sizes it with tableSizeFor and rehash doubles it. add puts an object in the first empty slot of
 * its probe chain and calls rehash once size reaches threshold. remove finds the entry the same
 * way and closes the gap by shifting later entries back, so no tombstones are needed and every
 * search may stop at the first null.
 */
package app.collect;

public final class ObjectHashSet {
    public Object[] table;
    public final float loadFactor;
    public int size;
    /**
     * Table length minus one; the constructor and rehash keep it in step with table.
     */
    public int mask;
    /**
     * Size at which add calls rehash: capacity times loadFactor, e.g. 16 × 0.75 = 12.
     */
    public int threshold;

    public ObjectHashSet() {
        this(16, 0.75f);
    }

    public ObjectHashSet(int expectedSize, float loadFactor) {
        this.loadFactor = loadFactor;
        int capacity = CapacityUtil.tableSizeFor(expectedSize);
        this.mask = capacity - 1;
        this.threshold = (int) (capacity * loadFactor);
        this.table = new Object[capacity];
    }

    /**
     * Multiplying by an odd constant pushes low bits upward, and the xor folds the upper half back
     * down, so the masked low bits depend on the whole hash code.
     */
    public static int spreadHash(int hashCode) {
        hashCode *= 0x9e3779b9;
        return hashCode ^ (hashCode >>> 16);
    }

    public boolean add(Object o) {
        Object[] table = this.table;
        int mask = this.mask;
        // o must not be null: null marks an empty slot, and its hashCode is called first.
        int index = spreadHash(o.hashCode()) & mask;

        Object current = table[index];
        if (current == null) {
            table[index] = o;
            // The resize happens after the insert, so with the defaults the 12th element grows the
            // table from 16 to 32 slots and sets threshold to 24.
            if (++this.size >= this.threshold) {
                rehash();
            }
            return true;
        } else if (current.equals(o)) {
            return false;
        } else {
            do {
                index = (index + 1) & mask;
                current = table[index];
                if (current == null) {
                    table[index] = o;
                    if (++this.size >= this.threshold) {
                        rehash();
                    }
                    return true;
                }
            } while (!current.equals(o));
            return false;
        }
    }

    public Object[] getTable() {
        return table;
    }

    public void rehash() {
        Object[] oldTable = table;
        int oldLength = oldTable.length;
        int newLength = oldLength << 1;
        int newMask = newLength - 1;
        Object[] newTable = new Object[newLength];
        int remaining = size;

        // Re-add existing elements
        for (int j = oldLength; remaining-- != 0;) {
            // Scans the old table downward from its end to the next occupied slot. The outer loop
            // moves one element per pass, counting down from size.
            while (true) {
                Object key = oldTable[--j];
                if (key != null) {
                    // Elements are already distinct, so placing one only probes for a free slot
                    // and makes no equals check.
                    int hash = spreadHash(key.hashCode()) & newMask;
                    if (newTable[hash] != null) {
                        do {
                            hash = (hash + 1) & newMask;
                        } while (newTable[hash] != null);
                    }
                    newTable[hash] = oldTable[j];
                    break;
                }
            }
        }

        mask = newMask;
        threshold = (int) (newLength * loadFactor);
        table = newTable;
    }

    public boolean remove(Object o) {
        Object[] table = this.table;
        int mask = this.mask;
        int index = spreadHash(o.hashCode()) & mask;

        Object current = table[index];
        if (current == null) {
            return false;
        } else if (current.equals(o)) {
            return shiftDeletes(index, table, mask);
        } else {
            do {
                index = (index + 1) & mask;
                current = table[index];
                if (current == null) {
                    return false;
                }
            } while (!current.equals(o));
            return shiftDeletes(index, table, mask);
        }
    }

    // Backward-shift deletion: moves following entries of the probe chain into the freed slot
    public boolean shiftDeletes(int pos, Object[] table, int mask) {
        int last = pos;
        // size drops before any shifting. The loop ends at the first null, and the last vacated
        // slot is then cleared.
        size--;
        while (true) {
            pos = (pos + 1) & mask;
            Object current = table[pos];
            if (current == null) {
                table[last] = null;
                return true;
            }
            int slot = spreadHash(current.hashCode()) & mask;
            // An entry may fill the gap only if its home slot is not cyclically between the gap
            // and its own position. With mask 15, last 3 and pos 5, home 2 gives 3 >= 2, so the
            // entry moves to slot 3. Home 4 gives 1 < 2, so it stays, because a probe starting at
            // 4 would never see slot 3.
            if (((pos - slot) & mask) >= ((pos - last) & mask)) {
                table[last] = current;
                last = pos;
            }
        }
    }
}
