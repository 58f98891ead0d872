/*
 * Builds Config objects from Jackson trees parsed from JSON or YAML text, files or streams, and
 * binds trees or configs to typed objects. Two shared mappers are set up once in the static block
 * to register discovered modules and to tolerate empty beans and unknown properties. Trees this
 * class parses are wrapped without copying, since no caller holds them, while caller-supplied
 * nodes are deep-copied so later edits by the caller don't reach the config. @SneakyThrows lets
 * checked parse and reflection exceptions propagate undeclared.
 */
package com.velnetor.commons.basic.objectconfig;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import lombok.SneakyThrows;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Config 相关的工具类
 *
 * @see Config
 */
public final class ConfigFactory {
    public static final ObjectMapper JSON_OM = new ObjectMapper();
    public static final YAMLMapper YAML_M = new YAMLMapper();

    static {
        JSON_OM.findAndRegisterModules();
        JSON_OM.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // Unknown fields are skipped during binding, so a config section may carry keys the target
        // class lacks.
        JSON_OM.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        YAML_M.findAndRegisterModules();
        YAML_M.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        YAML_M.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    private ConfigFactory() {
    }

    public static Config fromNode(ObjectNode node) {
        return new ConstConfig(node.deepCopy());
    }

    @SneakyThrows
    public static Config fromJson(File file) {
        return fromNode(JSON_OM.readTree(file), false);
    }

    @SneakyThrows
    public static Config fromJson(String content) {
        return fromNode(JSON_OM.readTree(content), false);
    }

    @SneakyThrows
    public static Config fromYaml(File file) {
        return fromNode(YAML_M.readTree(file), false);
    }

    @SneakyThrows
    public static Config fromYaml(String content) {
        return fromNode(YAML_M.readTree(content), false);
    }

    @SneakyThrows
    public static Config fromYaml(InputStream is) {
        return fromNode(YAML_M.readTree(is), false);
    }

    public static Config fromNode(JsonNode node) {
        return fromNode(node, true);
    }

    /**
     * A missing or null root becomes an empty object: fromJson("null") gives an empty config,
     * while fromJson("[1]") throws because an array root is not an ObjectNode.
     */
    private static Config fromNode(JsonNode node, boolean copy) {
        if (node.isMissingNode() || node.isNull()) {
            node = JSON_OM.createObjectNode();
        }
        if (!node.isObject()) {
            throw new IllegalStateException("node is not ObjectNode");
        }
        return new ConstConfig(copy ? (ObjectNode) node.deepCopy() : (ObjectNode) node);
    }

    /**
     * 复合多个 Config 成为一个新的 Config
     */
    public static Config composite(Config... configs) {
        // The list is copied, so later changes to the caller's array or list do not alter the
        // composite; the Config elements themselves are shared.
        return new Composite(new ArrayList<>(Arrays.asList(configs)));
    }

    public static Config composite(List<Config> configs) {
        return new Composite(new ArrayList<>(configs));
    }

    /**
     * 将一个 ObjectNode 根据 jsonPointer 映射成对象, 节点不存在时返回默认构造的实例
     */
    @SneakyThrows
    public static <T> T bindOnce(ObjectNode node, String jsonPointer, Class<T> clazz) {
        // A null pointer binds the whole node. With node {"a":{"b":1}}, "/a" binds {"b":1}, "/x"
        // is missing and yields a fresh instance from the declared no-arg constructor, and "/a/b"
        // throws since 1 is not an object.
        final JsonNode t = jsonPointer == null ? node : node.at(jsonPointer);
        if (t.isMissingNode()) {
            return clazz.getDeclaredConstructor().newInstance();
        }
        if (!t.isObject()) {
            throw new IllegalStateException("node is not ObjectNode");
        }
        return bindOnce((ObjectNode) t, clazz);
    }

    @SneakyThrows
    public static <T> T bindOnce(ObjectNode node, Class<T> clazz) {
        return JSON_OM.treeToValue(node, clazz);
    }

    @SneakyThrows
    public static <T> T bindOnce(Config cfg, Class<T> clazz) {
        // Binds whatever tree cfg.get() returns, using the same lenient JSON mapper.
        return JSON_OM.treeToValue(cfg.get(), clazz);
    }

    /**
     * 将一个 Config 与 jsonPointer/clazz 产生动态关联
     */
    @SneakyThrows
    public static <T> BizConfigHolder<T> bind(Config config, String jsonPointer, Class<T> clazz) {
        return new BizConfigHolderImpl<>(config, jsonPointer, clazz);
    }
}
