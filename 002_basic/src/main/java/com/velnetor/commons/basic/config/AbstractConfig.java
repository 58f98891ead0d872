/*
 * Base for key-value configs where a subclass supplies only getString and inherits typed readers,
 * listener bookkeeping and locking on the manager's lock. Each typed getter goes through get,
 * which parses only when the key is present, and orDefault turns a missing key into the caller's
 * default. Subclasses call fireChange after replacing their content, ideally while holding lock(),
 * so that lockAndListen can rely on the same lock.
 */
package com.velnetor.commons.basic.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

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
        // Listeners are held in a copy-on-write list, so this loop walks a snapshot, and adding or
        // removing a listener from inside onEvent does not disturb it.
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
        // Reading and registering under the lock that MapConfig also holds while replacing content
        // and firing means no change can slip in between the runnable's read and the listener's
        // registration.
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

    /**
     * 读取 key 并用 parser 转换, 未找到则返回 null
     */
    private <T> T get(String key, Function<String, T> parser) {
        String value = getString(key);
        // A missing key returns null without calling the parser; a present but malformed number
        // makes Integer.valueOf, Long.valueOf or Double.valueOf throw NumberFormatException, which
        // is not caught here.
        return value != null ? parser.apply(value) : null;
    }

    private static <T> T orDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        return orDefault(getDouble(key), defaultValue);
    }

    @Override
    public Double getDouble(String key) {
        return get(key, Double::valueOf);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return orDefault(getInteger(key), defaultValue);
    }

    @Override
    public Integer getInteger(String key) {
        return get(key, Integer::valueOf);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return orDefault(getLong(key), defaultValue);
    }

    @Override
    public Long getLong(String key) {
        return get(key, Long::valueOf);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return orDefault(getString(key), defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return orDefault(getBoolean(key), defaultValue);
    }

    /**
     * Boolean.valueOf never fails: "TRUE" gives true, while "yes" or "1" give false, not the
     * default.
     */
    @Override
    public Boolean getBoolean(String key) {
        return get(key, Boolean::valueOf);
    }
}
