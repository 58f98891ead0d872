/*
 * Feeds queued items to one consumer, with at most one thread consuming at a time: add enqueues
 * then drains, and drain claims the context by CASing the thread field from null to the current
 * thread. A thread that fails the claim returns and leaves its item for the owner; a reentrant add
 * from inside the consumer enqueues and returns the same way.
 */
package com.velnetor.commons.basic.concurrent;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可重入的同步上下文.
 * <p>
 * 一个消费者, 一个消息队列, 一个循环锁. 同一时刻只有一个线程在消费队列
 */
public class SynchronizationContext3<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizationContext3.class);

    private static final AtomicReferenceFieldUpdater<SynchronizationContext3, Thread> THREAD_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(SynchronizationContext3.class, Thread.class, "thread");
    private final ConcurrentLinkedQueue<T> q = new ConcurrentLinkedQueue<>();
    private final Consumer<T> consumer;
    /**
     * Owner while draining and null otherwise; read by isCurrentThreadInContext.
     */
    private volatile Thread thread;

    public SynchronizationContext3(Consumer<T> consumer) {
        this.consumer = Objects.requireNonNull(consumer);
    }

    public static <T> SynchronizationContext3<T> create(Consumer<T> consumer) {
        return new SynchronizationContext3<>(consumer);
    }

    public void add(T t) {
        q.offer(t);
        drain();
    }

    public boolean isCurrentThreadInContext() {
        return thread == Thread.currentThread();
    }

    public void drain() {
        Thread thread = Thread.currentThread();
        ConcurrentLinkedQueue<T> q = this.q;
        do {
            // Failing means another thread, or this one deeper in the stack, holds the context and
            // will see the item.
            if (!THREAD_UPDATER.compareAndSet(this, null, thread)) {
                return;
            }
            T t;
            while ((t = q.poll()) != null) {
                try {
                    consumer.accept(t);
                } catch (Throwable e) {
                    LOGGER.error("Exception caught when run task", e);
                }
            }
            THREAD_UPDATER.set(this, null);
            // 释放后若其他线程在此期间加入了任务, 则重新尝试消费
        } while (!q.isEmpty());
    }
}
