package com.obbebex.ite.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MapHelper {

    private MapHelper() {
    }

    /**
     * @return the map stored under key, after storing a new empty one there if there was none
     */
    public static <K, K2, V2> Map<K2, V2> getOrCreateSubMap(final Map<K, Map<K2, V2>> map, final K key) {
        // A key mapped to null is treated as absent and gets a new map.
        Map<K2, V2> subMap = map.get(key);
        if (subMap == null) {
            // Always a HashMap, whatever kind of map the outer one is.
            subMap = new HashMap<K2, V2>();
            map.put(key, subMap);
        }
        return subMap;
    }

    /**
     * @return the keys of the map in their natural order
     */
    public static <K extends Comparable<? super K>> List<K> getOrderedKeys(final Map<K, ?> map) {
        // Copied, so sorting leaves the map untouched. A null key makes the sort throw.
        final List<K> keys = new ArrayList<K>(map.keySet());
        Collections.sort(keys);
        return keys;
    }
}
