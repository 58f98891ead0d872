/*
 * Factory for composite and map-backed configs. It also supplies a shared lock and a scheduler.
 * Configs created by one manager belong to it, and the composite only accepts children whose
 * manager is the same instance.
 */
package com.velnetor.commons.basic.config;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;

public interface Manager {
    Config.Composite composite(Config... configs);

    Config.Composite composite(List<Config> configs);

    MapConfig createMapConfig(Map<String, String> map);

    MapConfig createMapConfig(Properties properties);

    MapConfig createMapConfig(File file);

    MapConfig createMapConfig(InputStream inputStream);

    MutableMapConfig createMutableMapConfig();

    MutableMapConfig createMutableMapConfig(Map<String, String> map);

    //返回这个特定的 Manager 的锁
    Lock lock();

    //获取配置管理器的调度池
    ScheduledExecutorService scheduler();
}
