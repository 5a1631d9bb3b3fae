package com.dorlebex.sdk.api.general.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Page html kept in memory by url, so a page can be shown again without fetching it; an entry
 * without html is not kept.
 */
public class CacheManager {
    private static CacheManager instance;
    /**
     * Guarded by this instance's lock; nothing here removes an entry.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    public synchronized void put(String key, String baseUrl, String html) {
        // A null html is dropped, so contains() is true only for entries that have html.
        if (html != null) {
            // A second put under the same key replaces the earlier entry.
            entries.put(key, new Entry(baseUrl, html));
        }
    }

    public synchronized Entry get(String key) {
        return entries.get(key);
    }

    public static class Entry {
        private final String baseUrl;
        private final String html;

        Entry(String baseUrl, String html) {
            this.baseUrl = baseUrl;
            this.html = html;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getHtml() {
            return html;
        }
    }
}
