/*
 * A factory that builds every kind of Config this package offers: composites, read-only map
 * configs from a map, Properties, a file or a stream, and mutable map configs. Each config
 * receives this manager, so its manager() returns the creator. Through this manager, the configs
 * share one lock and one scheduled thread pool.
 */
package com.velnetor.commons.basic.config;

import com.velnetor.commons.basic.concurrent.SimpleThreadFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultManager implements Manager {
    /**
     * A single lock per manager, returned by lock(); any config that reaches it through its
     * manager uses this same instance.
     */
    private final Lock lock = new ReentrantLock();
    private final ScheduledExecutorService scheduler;

    public DefaultManager() {
        this(new ManagerConfig());
    }

    public DefaultManager(ManagerConfig config) {
        // Pool size comes from ManagerConfig, so the no-argument constructor gives one scheduler
        // thread.
        this.scheduler = Executors.newScheduledThreadPool(config.getSchedulerThreadCount(),
                new SimpleThreadFactory("DefaultManager"));
    }

    @Override
    public Config.Composite composite(Config... configs) {
        return new DefaultCompositeConfig(this, configs);
    }

    @Override
    public Config.Composite composite(List<Config> configs) {
        return new DefaultCompositeConfig(this, configs);
    }

    @Override
    public MapConfig createMapConfig(Map<String, String> map) {
        return new MapConfig(this, map);
    }

    @Override
    public MapConfig createMapConfig(Properties properties) {
        return new MapConfig(this, properties);
    }

    @Override
    public MapConfig createMapConfig(File file) {
        try {
            return Utils.fromPropertiesFile(this, file);
        } catch (IOException e) {
            // The checked IOException is rethrown as an unchecked IllegalStateException that keeps
            // the original as its cause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public MapConfig createMapConfig(InputStream inputStream) {
        try {
            return Utils.fromPropertiesStream(this, inputStream);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public MutableMapConfig createMutableMapConfig() {
        return new MutableMapConfig(this);
    }

    @Override
    public MutableMapConfig createMutableMapConfig(Map<String, String> map) {
        return new MutableMapConfig(this, map);
    }


    @Override
    public Lock lock() {
        return lock;
    }

    @Override
    public ScheduledExecutorService scheduler() {
        return scheduler;
    }
}
