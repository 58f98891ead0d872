package com.velnetor.commons.basic.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Config 的基类: 监听器, 锁, 以及基于 {@link #getString(String)} 的各种类型的读取
 */
public abstract class AbstractConfig implements Config {
    protected final Manager manager;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    protected AbstractConfig(Manager manager) {
        this.manager = manager;
    }

    protected void lock() {
        manager.lock().lock();
    }

    protected void unlock() {
        manager.lock().unlock();
    }

    /**
     * 通知所有监听器配置发生了变化
     */
    protected void fireChange() {
        Event event = new Event(this);
        for (Listener l : listeners) {
            l.onEvent(event);
        }
    }

    @Override
    public void addListener(Listener l) {
        listeners.add(l);
    }

    @Override
    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    @Override
    public void lockAndListen(Runnable runnable, Listener listener) {
        lock();
        try {
            runnable.run();
            addListener(listener);
        } finally {
            unlock();
        }
    }

    @Override
    public Manager manager() {
        return manager;
    }

    @Override
    public String name() {
        return getClass().getSimpleName();
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        Double value = getDouble(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public Double getDouble(String key) {
        String value = getString(key);
        return value != null ? Double.valueOf(value) : null;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        Integer value = getInteger(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public Integer getInteger(String key) {
        String value = getString(key);
        return value != null ? Integer.valueOf(value) : null;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        Long value = getLong(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public Long getLong(String key) {
        String value = getString(key);
        return value != null ? Long.valueOf(value) : null;
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = getBoolean(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public Boolean getBoolean(String key) {
        String value = getString(key);
        return value != null ? Boolean.valueOf(value) : null;
    }
}
