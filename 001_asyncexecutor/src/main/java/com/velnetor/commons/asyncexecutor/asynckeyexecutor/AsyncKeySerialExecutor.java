/*
 * Declares an executor that runs Ack tasks serially per key and reports queued size and wip
 * through its nested Stat.
 */
package com.velnetor.commons.asyncexecutor.asynckeyexecutor;

import com.velnetor.commons.basic.Ack;

import java.util.function.Consumer;

import lombok.Data;

/**
 * 按key串行异步执行器
 */
public interface AsyncKeySerialExecutor {
    /**
     * 执行一个异步/同步的任务
     */
    <K> void execute(K key, Consumer<Ack> task);

    Stat stat();

    @Data
    class Stat {
        private int queuedSize;
        private int wip;
    }
}
