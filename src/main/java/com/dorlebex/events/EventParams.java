package com.dorlebex.events;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extra data of an event: named values plus free items appended in order.
 */
public class EventParams {
    /**
     * Insertion order is kept. Putting a key again replaces its value in its first place.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private final List<String> items = new ArrayList<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void append(String item) {
        items.add(item);
    }

    @Override
    public String toString() {
        // For example, {a=1} [x, y]. The item list is left out when empty.
        return values + (items.isEmpty() ? "" : " " + items);
    }
}
