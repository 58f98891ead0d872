/*
 * Runs a task on an executor without overlap and merges triggers: wip counts them, only the
 * trigger that lifts it from zero submits run0, and run0 reruns the task until every counted
 * trigger is covered. The delayed constructor wraps a scheduler as the executor.
 */
package com.velnetor.commons.basic.concurrent;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步的限流+序列化任务
 *
 * <p>任务一定不会并发执行, 也就是不存在两个任务同时在执行(会抑制/限流)
 */
@ThreadSafe
public class AsyncThrottleSerializingTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncThrottleSerializingTask.class);
    private final Executor executor;
    private final Runnable task;
    private final AtomicInteger wip = new AtomicInteger();

    public AsyncThrottleSerializingTask(Runnable task, Executor executor) {
        this.task = Objects.requireNonNull(task);
        this.executor = Objects.requireNonNull(executor);
    }

    public AsyncThrottleSerializingTask(Runnable task, ScheduledExecutorService executor, Duration delay) {
        this.task = Objects.requireNonNull(task);
        Objects.requireNonNull(executor);
        final long mills = delay.toMillis();
        this.executor = t -> executor.schedule(t, mills, TimeUnit.MILLISECONDS);
    }

    public void trigger() {
        // Triggers while wip is nonzero only raise the count for the running loop to see.
        if (wip.getAndIncrement() == 0) {
            executor.execute(this::run0);
        }
    }

    private void run0() {
        int delta = wip.get();
        do {
            try {
                task.run();
            } catch (Throwable e) {
                LOGGER.error("Exception when executing task {}", task, e);
            }
            // Removes the triggers already covered; with 3 seen and 2 added during the run, wip
            // becomes 2 and one more run covers both.
            delta = wip.addAndGet(-delta);
        } while (delta != 0);
    }
}
