/*
 * Ack is a completion callback: once wraps a Runnable that only the first ack runs, noop ignores
 * acks, and safelyExecute acks after a task runs on an executor.
 */
package com.velnetor.commons.basic;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

@FunctionalInterface
public interface Ack {
    static Ack once(Runnable runnable) {
        return new OnceAck(runnable);
    }

    static Ack noop() {
        return Noop.INSTANCE;
    }

    void ack();

    /**
     * ack一定会被执行到, 即使executor.execute抛出异常
     */
    @Deprecated
    default void safelyExecute(final Executor executor, final Runnable task) {
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } finally {
                    ack();
                }
            });
        } catch (Throwable e) {
            // If submission throws, ack here before rethrowing so the caller's ack still happens.
            ack();
            throw e;
        }
    }

    final class Noop implements Ack {
        public static final Noop INSTANCE = new Noop();

        private Noop() {
        }

        @Override
        public void ack() {

        }
    }

    final class OnceAck extends AtomicReference<Runnable> implements Ack {
        public OnceAck(Runnable runnable) {
            lazySet(Objects.requireNonNull(runnable));
        }

        @Override
        public void ack() {
            // getAndSet(null) lets exactly one caller take the task, even across threads; later
            // calls see null and do nothing.
            Runnable task = getAndSet(null);
            if (task != null) {
                task.run();
            }
        }
    }
}
