/*
 * Declares an executor for tasks that take an Ack. It has publish and boolean tryPublish variants,
 * including ones that run a plain Runnable on a given Executor or impose a maximum start delay,
 * plus a stat snapshot.
 */
package com.velnetor.commons.asyncexecutor;

import com.velnetor.commons.basic.Ack;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * 一个简单地异步任务执行器
 */
public interface AsyncExecutor {
     void start();

     void stop();

     void publish(Consumer<Ack> asyncTask);

     void publish(Consumer<Ack> asyncTask, long maxDelayMs, Runnable delayed);

     void publish(Executor executor, Runnable syncTask);

     Stat stat();

     boolean tryPublish(Consumer<Ack> asyncTask);

     boolean tryPublish(Executor executor, Runnable syncTask);

     boolean tryPublish(Consumer<Ack> asyncTask, long maxDelayMs, Runnable delayed);
}
