/*
 * Merges child configs into one JSON object in list order, so later children win.
 */
package com.velnetor.commons.basic.objectconfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

/**
 * 复合多个 Config: 后面的子配置按 key 覆盖前面的, 嵌套的对象逐层合并
 */
class Composite implements Config {
    private final ObjectNode node = ConfigFactory.JSON_OM.createObjectNode();

    Composite(List<Config> children) {
        for (Config child : children) {
            merge(node, child.get());
        }
    }

    /**
     * Example: merging {a:{x:1}} and then {a:{y:2},b:3} gives {a:{x:1,y:2},b:3}. When either side
     * is not an object, the later value replaces the old one whole.
     */
    private static void merge(ObjectNode to, ObjectNode from) {
        for (Map.Entry<String, JsonNode> e : from.properties()) {
            JsonNode old = to.get(e.getKey());
            if (old instanceof ObjectNode && e.getValue() instanceof ObjectNode) {
                merge((ObjectNode) old, (ObjectNode) e.getValue());
            } else {
                // The deep copy means merge only recurses into nodes owned by this composite, so
                // children's trees are never modified.
                to.set(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    @Override
    public ObjectNode get() {
        return node;
    }
}
