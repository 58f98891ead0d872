/*
 * Config backed by an immutable snapshot map that is swapped whole on each update. Updates copy
 * the input under the manager lock and may fire change events, while reads go straight to the
 * current snapshot.
 */
package com.velnetor.commons.basic.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 以一个 Map 保存内容的 Config
 */
public class MapConfig extends AbstractConfig {
    /**
     * Volatile so that getString and asMap see a newly published map without taking the lock.
     */
    private volatile Map<String, String> map = Collections.emptyMap();

    public MapConfig(Manager manager) {
        super(manager);
    }

    public MapConfig(Manager manager, Map<String, String> map) {
        super(manager);
        internalSetMap(map, false);
    }

    public MapConfig(Manager manager, Properties properties) {
        super(manager);
        internalSetMap(properties, false);
    }

    protected void internalSetMap(Map<String, String> map, boolean fire) {
        lock();
        try {
            // Copying first means later changes to the caller's map or Properties never leak into
            // this config.
            this.map = Collections.unmodifiableMap(new HashMap<>(map));
            if (fire) {
                fireChange();
            }
        } finally {
            unlock();
        }
    }

    protected void internalSetMap(Properties properties, boolean fire) {
        Map<String, String> map = new HashMap<>();
        // stringPropertyNames includes inherited defaults and skips entries whose key or value is
        // not a String.
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        internalSetMap(map, fire);
    }

    @Override
    public Map<String, String> asMap() {
        return map;
    }

    @Override
    public String getString(String key) {
        return map.get(key);
    }
}
