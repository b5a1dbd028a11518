package util;

import core.KeyValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Maps built from key-value entries, in entry order. */
public abstract class Maps {
    public static LinkedHashMap mapOf(KeyValue... entries) {
        LinkedHashMap map = new LinkedHashMap(mapCapacity(entries.length));
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }

    public static Map readOnlyMapOf(KeyValue... entries) {
        return Collections.unmodifiableMap(mapOf(entries));
    }

    /** A hash capacity that holds the expected number of entries without a resize. */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75F + 1.0F) : Integer.MAX_VALUE;
    }
}
