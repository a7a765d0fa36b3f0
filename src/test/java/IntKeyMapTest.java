/*
 * Fills an IntKeyMap made with size 1 with 100 keys 1024 apart, negatives included, and checks
 * each lookup, that put returns the replaced value and that a missing key gives null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntKeyMapTest {
    @Test
    public void keepsEveryEntryOverRehashesAndReplacesOnPut() {
        IntKeyMap map = new IntKeyMap(1);
        for (int k = -40; k < 60; k++) map.put(k * 1024, "v" + k);
        for (int k = -40; k < 60; k++) assertEquals("v" + k, map.get(k * 1024));
        assertEquals("v7", map.put(7 * 1024, "w"));
        assertEquals("w", map.get(7 * 1024));
        assertNull(map.get(5));
    }
}
