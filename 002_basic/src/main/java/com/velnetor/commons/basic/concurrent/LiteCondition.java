/*
 * Wraps a lock and its condition so that signalling is skipped unless a waiter has raised an
 * atomic flag since the last signal. Waiters raise the flag under the lock before each test of
 * their predicate; signallers clear it with compare-and-set and only then lock and wake all
 * waiters.
 */
package com.velnetor.commons.basic.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

/**
 * 轻量级的Condition, 如果没有等待的线程, 则会跳过signal.
 */
public class LiteCondition {
    private final AtomicBoolean needNotify = new AtomicBoolean();
    private final Lock lock;
    private final Condition condition;

    public LiteCondition() {
        this(new ReentrantLock());
    }

    public LiteCondition(Lock lock) {
        this.lock = lock;
        this.condition = lock.newCondition();
    }

    public static LiteCondition create(Lock lock) {
        return new LiteCondition(lock);
    }

    /**
     * The flag is raised before each test while the lock is held, so a signaller that changes the
     * state after the test must wait for the lock, and that lock is only released once this thread
     * is parked.
     */
    public void wait(BooleanSupplier b) {
        lock.lock();
        try {
            do {
                needNotify.set(true);
                if (b.getAsBoolean()) {
                    break;
                }
                condition.awaitUninterruptibly();
            } while (true);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the time left once the predicate holds, or a value of zero or less when time runs
     * out first.
     */
    public long waitNanos(BooleanSupplier b, long nanos) throws InterruptedException {
        lock.lock();
        try {
            do {
                needNotify.set(true);
                if (b.getAsBoolean()) {
                    return nanos;
                }
                nanos = condition.awaitNanos(nanos);
            } while (nanos > 0);
            return nanos;
        } finally {
            lock.unlock();
        }
    }

    public void signal() {
        // The plain read avoids a write when nobody waits; among concurrent signallers, only the
        // one that wins the compare-and-set takes the lock.
        if (needNotify.get() && needNotify.compareAndSet(true, false)) {
            lock.lock();
            try {
                // needNotify 已被清除, 只唤醒一个会让其余的等待者错过之后的 signal
                condition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    public void signalAll() {
        if (needNotify.get() && needNotify.compareAndSet(true, false)) {
            lock.lock();
            try {
                condition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }
}
