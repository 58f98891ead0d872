/*
 * Thread factory naming threads prefix-N, with N counting from 0 per factory, e.g. prefix worker
 * gives worker-0, worker-1.
 */
package com.velnetor.commons.basic.concurrent;

import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class SimpleThreadFactory implements ThreadFactory {
    private final String prefix;
    private final AtomicLong ai = new AtomicLong();
    private final boolean daemon;

    public SimpleThreadFactory(String prefix) {
        // The single-argument form makes daemon threads, which do not keep the JVM alive.
        this(prefix, true);
    }

    public SimpleThreadFactory(String prefix, boolean daemon) {
        this.prefix = Objects.requireNonNull(prefix);
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        String name = prefix + "-" + ai.getAndIncrement();
        Thread t = new Thread(r, name);
        t.setDaemon(daemon);
        return t;
    }
}
