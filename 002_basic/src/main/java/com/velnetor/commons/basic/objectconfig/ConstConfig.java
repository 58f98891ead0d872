/*
 * get hands back the stored ObjectNode itself, which must be non-null, so edits to that node are
 * seen by every holder.
 */
package com.velnetor.commons.basic.objectconfig;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Objects;

/**
 * 一个常量 Config, 创建时被赋值, 不可修改
 */
class ConstConfig implements Config {
    private final ObjectNode node;

    ConstConfig(ObjectNode node) {
        this.node = Objects.requireNonNull(node);
    }

    @Override
    public ObjectNode get() {
        return node;
    }
}
