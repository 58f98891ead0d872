package com.velnetor.commons.basic.config;

import java.util.List;
import java.util.Map;

/**
 * 保存任意 key 与 value.
 *
 */
public interface Config {

    /**
     * 可以简单的用一个 Map 来包装一个配置
     *
     * @return
     */
    Map<String, String> asMap();

    /**
     * 获取一个 key 对应的 double, 若未找到则返回 default
     *
     * @param key
     * @param defaultValue
     * @return
     */
    double getDouble(String key, double defaultValue);

    /**
     * 获取一个 key 对应的 double, 若未找到则返回 null
     *
     * @param key
     * @return
     */
    Double getDouble(String key);

    int getInt(String key, int defaultValue);

    Integer getInteger(String key);

    long getLong(String key, long defaultValue);

    Long getLong(String key);

    String getString(String key, String defaultValue);

    String getString(String key);

    boolean getBoolean(String key, boolean defaultValue);

    Boolean getBoolean(String key);

    /**
     * 增加一个配置变化的监听器
     *
     * @param l
     */
    void addListener(Listener l);

    /**
     * 获取创建该 Config 的 Manager
     *
     * @return
     */
    Manager manager();

    /**
     * 该 Config 的名字
     *
     * @return
     */
    String name();

    /**
     * 移除一个配置变化的监听器
     *
     * @param l
     */
    void removeListener(Listener l);

    /**
     * 在锁内执行 runnable 并添加 listener, 保证期间 config 不发生变化
     *
     * @param runnable
     * @param listener
     */
    void lockAndListen(Runnable runnable, Listener listener);

    /**
     * 组合配置. 所有子配置事件变化时自身也会收到事件.
     */
    interface Composite extends Config {
        List<Config> children();
    }
}
