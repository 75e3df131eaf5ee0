/*
 * Process-wide singleton mapping each name to a stable notification id: the first request for a
 * name takes the next counter value, starting at 1, and later requests return that same id.
 */
package com.pa.common_base.util;

import java.util.HashMap;
import java.util.Map;

public class NotificationIds {
    private static NotificationIds instance = new NotificationIds();

    public static NotificationIds getInstance() {
        return instance;
    }

    private final Map<String, Integer> map = new HashMap<>();
    private int counter = 0;

    public int getUniqueIdentifier(String name) {
        Integer id = map.get(name);

        if (id != null) {
            return id;
        } else {
            counter++;
            map.put(name, counter);
            return counter;
        }
    }
}
