// Chained hash map with int keys (avoids Integer boxing)
public class IntKeyMap {
    /**
     * Each bucket is a singly linked chain. A key's bucket is the key with its sign bit cleared,
     * modulo the array length.
     */
    private HashEntry[] buckets;
    private int count;
    private int threshold;

    public IntKeyMap( int capacity ) {
        // Clamping to at least 1 keeps the modulo from dividing by zero. For example, capacity 0
        // gives one bucket and threshold 0, so the first put rehashes.
        int initCap = Math.max( 1, capacity );
        buckets = new HashEntry[initCap];
        threshold = ( initCap * 3 ) >> 2;
    }

    public Object get( int key ) {
        for( HashEntry entry = buckets[ ( key & 0x7fffffff ) % buckets.length ]; entry != null; entry = entry.next ) {
            // Keys are stored in the hash field and compared by exact int equality.
            if( entry.hash == key )
                return entry.value;
        }
        return null;
    }

    private void rehash() {
        int oldCap = buckets.length;
        HashEntry[] oldBuckets = buckets;
        // Capacity grows to double plus one: 1 → 3 → 7, with threshold 0 → 2 → 5.
        int newCap = ( oldCap * 2 ) + 1;
        HashEntry[] newBuckets = new HashEntry[ newCap ];
        threshold = ( newCap * 3 ) >> 2;
        buckets = newBuckets;
        for( int i = oldCap; i-- > 0; ) {
            for( HashEntry entry = oldBuckets[i]; entry != null; ) {
                HashEntry rehashed = entry;
                entry = entry.next;
                // Entries are relinked rather than recreated. Each chain's order reverses because
                // entries are pushed onto the front.
                int slot = ( rehashed.hash & 0x7fffffff ) % newCap;
                rehashed.next = newBuckets[slot];
                newBuckets[slot] = rehashed;
            }
        }
    }

    public Object put( int key, Object val ) {
        HashEntry[] table = buckets;
        int slot = ( key & 0x7fffffff ) % table.length;
        for( HashEntry current = table[ slot ]; current != null; current = current.next ) {
            if( current.hash == key ) {
                Object oldVal = current.value;
                current.value = val;
                return oldVal;
            }
        }
        // Growth is checked only for a new key, before it is inserted. The recursive put
        // recomputes slot against the grown table.
        if( count >= threshold ) {
            rehash();
            return put( key, val );
        }
        HashEntry newEntry = new HashEntry();
        newEntry.hash = key;
        newEntry.value = val;
        newEntry.next = table[slot];
        table[slot] = newEntry;
        count++;
        return null;
    }
}
