/*
 * Process-wide map from string keys to SessionDTO, reached through the lazily created getInstance.
 * getFullData returns the live map, so SessionClearTask deletes entries straight from it; writes
 * and deletes are package-level, lookups are public.
 */
package com.lantazo.webserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StoredSessionData {

    private static StoredSessionData instance;
    private final Map<String, SessionDTO> data;

    public StoredSessionData() {
        data = new ConcurrentHashMap<String, SessionDTO>();
    }

    public static StoredSessionData getInstance() {
        if (instance == null) {
            instance = new StoredSessionData();
        }
        return instance;
    }

    protected Map<String, SessionDTO> getFullData() {
        return data;
    }

    protected void deleteData(String key) {
        data.remove(key);
    }

    protected SessionDTO setData(String key, SessionDTO value) {
        return data.put(key, value);
    }

    public SessionDTO getData(String key) {
        // Returns null for a key that is not stored.
        if (data.containsKey(key)) {
            return data.get(key);
        }
        return null;
    }
}
