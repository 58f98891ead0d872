/*
 * Reschedules a task on a ScheduledExecutorService after each run, asking a supplier for the next
 * delay every time. dynamic builds a DynamicTask, schedules it with the initial delay and returns
 * the task's Swap disposable. Each successful schedule puts the newest future into that Swap, so
 * the handle the caller holds always refers to the most recent pending run.
 */
package com.velnetor.commons.basic.concurrent;

import com.velnetor.commons.basic.dispose.Disposable;
import com.velnetor.commons.basic.dispose.Disposables;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 让一个定时任务执行的间隔经常变化
 */
public final class DynamicScheduledExecutorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicScheduledExecutorService.class);

    private final ScheduledExecutorService scheduler;

    public DynamicScheduledExecutorService(ScheduledExecutorService scheduler) {
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler is null");
    }

    public Disposable dynamic(Runnable task, Duration initDelay, Supplier<Duration> delayProvider) {
        Objects.requireNonNull(task, "task is null");
        Objects.requireNonNull(initDelay, "initDelay is null");
        Objects.requireNonNull(delayProvider, "delayProvider is null");

        final DynamicTask dt = new DynamicTask(task, delayProvider);
        dt.schedule(initDelay);

        return dt.d;
    }

    public static DynamicScheduledExecutorService wrap(ScheduledExecutorService scheduler) {
        return new DynamicScheduledExecutorService(scheduler);
    }

    private class DynamicTask implements Runnable {
        private final Runnable task;
        private final Supplier<Duration> delaySupplier;
        private final Disposable.Swap d = Disposables.swap();
        /**
         * Fallback delay reused when the supplier throws; written by schedule and read by the next
         * run on the scheduler thread.
         */
        private Duration lastDelay;

        DynamicTask(Runnable task, Supplier<Duration> delaySupplier) {
            this.task = task;
            this.delaySupplier = delaySupplier;
        }

        @Override
        public void run() {
            // Task failures are logged and swallowed so a throwing task still gets rescheduled.
            try {
                task.run();
            } catch (Throwable e) {
                LOGGER.error("Exception caught when running task", e);
            }
            // If the supplier throws, the previous delay stands, e.g. 5s stays 5s, so the chain
            // continues.
            Duration delay = lastDelay;
            try {
                delay = delaySupplier.get();
            } catch (Throwable e) {
                LOGGER.error("Exception caught when get next delay", e);
            }
            schedule(delay);
        }

        void schedule(Duration delay) {
            lastDelay = delay;
            try {
                final ScheduledFuture<?> future = scheduler.schedule(this, delay.toMillis(), TimeUnit.MILLISECONDS);
                Disposable d = Disposables.fromFuture(future);
                this.d.update(d);
            } catch (Throwable e) {
                LOGGER.error("Exception caught when schedule next task", e);
                this.d.dispose();
            }
        }
    }
}
