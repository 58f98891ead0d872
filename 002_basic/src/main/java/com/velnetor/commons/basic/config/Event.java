package com.velnetor.commons.basic.config;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * 配置变化事件
 */
@Getter
@RequiredArgsConstructor
public class Event {
    /**
     * 发生变化的 Config
     */
    private final Config config;
}
