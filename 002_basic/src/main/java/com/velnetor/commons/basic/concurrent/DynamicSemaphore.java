/*
 * Counting permit limiter whose limit can be changed while threads hold or wait for permits. One
 * lock guards the three counters, and one condition parks threads whose request does not fit.
 * Every acquire variant loops until used + n fits within max, counting itself in waiting while
 * parked. Release and setMax wake all waiters only when a waiter might now fit. A stat snapshot
 * reads all three counters under the lock.
 */
package com.velnetor.commons.basic.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Getter;
import lombok.ToString;

/**
 * 一个并发量可以动态调整的Semaphore
 */
public class DynamicSemaphore {
    private final Lock lock = new ReentrantLock();
    private final Condition available = lock.newCondition();
    /**
     * After setMax lowers the limit, used may stay above max; new acquires then block until
     * releases bring used + n back within max.
     */
    private int max;
    private int used;
    /**
     * Threads currently parked in an acquire loop; setMax and release skip signalling when it is
     * zero.
     */
    private int waiting;

    public DynamicSemaphore(int max) {
        this.max = max;
    }

    public void setMax(int max) {
        if (max <= 0) {
            throw new IllegalArgumentException("setMax " + max);
        }
        lock.lock();
        try {
            int oldMax = this.max;
            this.max = max;
            // Only a larger limit can let a waiter through. A lower or equal limit skips the
            // wake-up, and all waiters are woken because each needs a different n.
            if (waiting > 0 && max > oldMax) {
                available.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    public void acquire(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("acquire " + n);
        }
        lock.lock();
        try {
            // Rechecked after every wake-up, since another thread may take the freed permits
            // first; with max 3 and used 2, acquire(2) waits until used drops to 1.
            while (used + n > max) {
                ++waiting;
                try {
                    // An interrupt does not end this wait; the thread's interrupt status is set
                    // again when it returns.
                    available.awaitUninterruptibly();
                } finally {
                    --waiting;
                }
            }
            used += n;
        } finally {
            lock.unlock();
        }
    }

    public void acquire() {
        acquire(1);
    }

    public void acquireInterruptibly() throws InterruptedException {
        acquireInterruptibly(1);
    }

    public void acquireInterruptibly(int n) throws InterruptedException {
        if (n <= 0) {
            throw new IllegalArgumentException("acquire " + n);
        }
        // An interrupt ends the wait both here and in await, and the finally still decrements
        // waiting before the exception leaves.
        lock.lockInterruptibly();
        try {
            while (used + n > max) {
                ++waiting;
                try {
                    available.await();
                } finally {
                    --waiting;
                }
            }
            used += n;
        } finally {
            lock.unlock();
        }
    }

    public boolean tryAcquire() {
        return tryAcquire(1);
    }

    public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
        return tryAcquire(1, timeout, unit);
    }

    public boolean tryAcquire(int n, long timeout, TimeUnit unit) throws InterruptedException {
        if (n <= 0) {
            throw new IllegalArgumentException("acquire " + n);
        }
        // A zero or negative timeout becomes a single non-blocking attempt.
        if (timeout <= 0) {
            return tryAcquire(n);
        }
        long nanos = unit.toNanos(timeout);
        lock.lock();
        try {
            while (used + n > max) {
                ++waiting;
                try {
                    // awaitNanos returns the time left: with a 100 ms timeout and a wake-up after
                    // 40 ms with no room, about 60 ms remain and the loop waits again. At zero or
                    // below it gives up without taking permits.
                    nanos = available.awaitNanos(nanos);
                    if (nanos > 0) {
                        continue;
                    }
                    return false;
                } finally {
                    --waiting;
                }
            }
            used += n;
        } finally {
            lock.unlock();
        }
        return true;
    }

    public boolean tryAcquire(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("acquire " + n);
        }
        lock.lock();
        try {
            if (used + n > max) {
                return false;
            }
            used += n;
            return true;
        } finally {
            lock.unlock();
        }
    }

    public void release(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("release " + n);
        }
        lock.lock();
        try {
            used -= n;
            // No waiter can fit while used still meets max; with max 2 and used 3, release(1)
            // leaves used at 2 and wakes nobody.
            if (waiting <= 0 || used >= max) {
                return;
            }
            // 等待者需要的数量各不相同, 全部唤醒让能满足的先拿到
            available.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void release() {
        release(1);
    }

    public Stat stat() {
        Stat stat = new Stat();
        lock.lock();
        try {
            stat.max = max;
            stat.used = used;
            stat.waiting = waiting;
        } finally {
            lock.unlock();
        }
        return stat;
    }

    /**
     * Holder filled only by stat(); read-only through the Lombok getters.
     */
    @ToString
    public static class Stat {
        /**
         * 最大并发量
         */
        @Getter
        private int max;
        /**
         * 占用的并发
         */
        @Getter
        private int used;
        /**
         * 一共有多少线程在等待执行
         */
        @Getter
        private int waiting;
    }
}
