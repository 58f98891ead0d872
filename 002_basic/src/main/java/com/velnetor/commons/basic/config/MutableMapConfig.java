/*
 * A MapConfig whose contents can be replaced after construction, from either a Map or Properties.
 * Both setters delegate to the inherited internalSetMap with the flag set to true.
 */
package com.velnetor.commons.basic.config;

import java.util.Map;
import java.util.Properties;

/**
 * 可以有改变内容的 MapConfig, 但同样在被修改后会发出事件
 *
 */
public class MutableMapConfig extends MapConfig {
    public MutableMapConfig(Manager manager) {
        super(manager);
    }

    public MutableMapConfig(Manager manager, Map<String, String> map) {
        super(manager, map);
    }

    public MutableMapConfig(Manager manager, Properties properties) {
        super(manager, properties);
    }

    /**
     * 在这里, 并不保证 map 是否真的改变了
     *
     * @param map
     */
    public void setMap(Map<String, String> map) {
        internalSetMap(map, true);
    }

    public void setMap(Properties properties) {
        internalSetMap(properties, true);
    }
}
