package com.velnetor.commons.basic.function;

/**
 * 三参数回调, 类似 java 自带的 BiConsumer
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
