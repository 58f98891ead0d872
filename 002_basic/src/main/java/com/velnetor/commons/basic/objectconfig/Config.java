package com.velnetor.commons.basic.objectconfig;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * 以一个 json 对象表示的配置
 */
public interface Config {
    /**
     * 配置的内容, 调用者不应修改它
     */
    ObjectNode get();
}
