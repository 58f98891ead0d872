/*
 * Checks DynamicSemaphore, LiteCondition, DynamicScheduledExecutorService, SimpleThreadFactory and
 * SleepUtils.sleepSilently. Blocking calls run on helper threads made by start(). spinUntil polls
 * a waiting count or thread state for up to ten seconds, so every release or signal is sent only
 * after the waiter is parked. assertEnds then checks that the thread finished within ten seconds.
 */
package com.velnetor.commons.basic.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnetor.commons.basic.SleepUtils;
import com.velnetor.commons.basic.dispose.Disposable;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class SynchronizersTest {
    /**
     * Yields instead of sleeping, and fails the test after ten seconds instead of hanging.
     */
    private static void spinUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.yield();
        }
    }

    private static Thread start(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    private static void assertEnds(Thread t) throws InterruptedException {
        t.join(10_000);
        assertFalse(t.isAlive());
    }

    @Test
    void semaphoreCountsWaitsAndWakes() throws Exception {
        DynamicSemaphore s = new DynamicSemaphore(1);
        // Max 1 with its one permit used: both tryAcquire forms fail, the timed one after 10 ms.
        s.acquire();
        assertFalse(s.tryAcquire());
        assertFalse(s.tryAcquire(10, TimeUnit.MILLISECONDS));

        Thread waiter = start(s::acquire);
        // The release comes only after the waiter is counted, so it has to wake the waiter rather
        // than let it pass straight through.
        spinUntil(() -> s.stat().getWaiting() == 1);
        s.release();
        assertEnds(waiter);
        // The permit passed to the waiter, so one is still used.
        assertEquals(1, s.stat().getUsed());

        waiter = start(s::acquire);
        spinUntil(() -> s.stat().getWaiting() == 1);
        // Raising the max to 2 gives the waiter a permit without any release, and used becomes 2.
        s.setMax(2);
        assertEnds(waiter);
        assertEquals(2, s.stat().getUsed());
        assertEquals(2, s.stat().getMax());
        // Releasing both leaves 2 free, so a two-permit timed acquire succeeds within its 10 ms.
        s.release(2);
        assertTrue(s.tryAcquire(2, 10, TimeUnit.MILLISECONDS));

        // a release wakes a waiter that fits, even when the first waiter needs more
        Thread big = start(() -> s.acquire(2));
        spinUntil(() -> s.stat().getWaiting() == 1);
        Thread small = start(s::acquire);
        spinUntil(() -> s.stat().getWaiting() == 2);
        // This frees one permit, which small takes; the later release of 2 then covers big's
        // request.
        s.release();
        assertEnds(small);
        s.release(2);
        assertEnds(big);

        // Zero is refused for the max and for every permit count.
        assertThrows(IllegalArgumentException.class, () -> s.setMax(0));
        assertThrows(IllegalArgumentException.class, () -> s.acquire(0));
        assertThrows(IllegalArgumentException.class, () -> s.tryAcquire(0));
        assertThrows(IllegalArgumentException.class, () -> s.release(0));
    }

    @Test
    void liteConditionWakesWaitersOnSignal() throws Exception {
        LiteCondition condition = new LiteCondition();
        AtomicBoolean flag = new AtomicBoolean();
        // Both threads wait for the flag and are released only after it is set and signalAll is
        // called.
        Thread a = start(() -> condition.wait(flag::get));
        Thread b = start(() -> condition.wait(flag::get));
        spinUntil(() -> a.getState() == Thread.State.WAITING && b.getState() == Thread.State.WAITING);
        flag.set(true);
        condition.signalAll();
        assertEnds(a);
        assertEnds(b);
        // A condition that never holds returns zero or less once the 1 ms budget runs out.
        assertTrue(condition.waitNanos(() -> false, TimeUnit.MILLISECONDS.toNanos(1)) <= 0);

        // two signals before a woken waiter holds the lock again wake both waiters
        ReentrantLock lock = new ReentrantLock();
        // The condition is bound to an outside lock so the test can signal twice while holding it.
        LiteCondition held = new LiteCondition(lock);
        AtomicInteger signals = new AtomicInteger();
        Thread c = start(() -> held.wait(() -> signals.get() > 0));
        Thread d = start(() -> held.wait(() -> signals.get() > 1));
        // Both waiters must have given up the lock and be parked before any signal is sent.
        spinUntil(() -> !lock.hasQueuedThreads() && c.getState() == Thread.State.WAITING
                && d.getState() == Thread.State.WAITING);
        // c needs signals above 0 and d needs it above 1; neither can recheck before unlock, and
        // by then both conditions hold.
        lock.lock();
        signals.set(1);
        held.signal();
        signals.set(2);
        held.signal();
        lock.unlock();
        assertEnds(c);
        assertEnds(d);
    }

    @Test
    void dynamicScheduleRunsWithSuppliedDelaysUntilDisposed() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        DynamicScheduledExecutorService dynamic = DynamicScheduledExecutorService.wrap(scheduler);
        AtomicInteger runs = new AtomicInteger();
        AtomicInteger delays = new AtomicInteger();
        AtomicReference<Disposable> disposable = new AtomicReference<>();
        CountDownLatch disposed = new CountDownLatch(1);
        // The task is rescheduled after each run using the delay the supplier returns; the first
        // run and the first delay call both throw, and neither stops the schedule.
        disposable.set(dynamic.dynamic(() -> {
            int run = runs.incrementAndGet();
            if (run == 1) {
                throw new IllegalStateException("boom");
            }
            if (run == 3) {
                // Run 3 disposes its own schedule from inside the task.
                disposable.get().dispose();
                disposed.countDown();
            }
        }, Duration.ofMillis(100), () -> {
            if (delays.incrementAndGet() == 1) {
                throw new IllegalStateException("boom");
            }
            return Duration.ofMillis(1);
        }));
        assertTrue(disposed.await(10, TimeUnit.SECONDS));
        assertTrue(disposable.get().isDisposed());
        CountDownLatch later = new CountDownLatch(1);
        // Waits another 50 ms on the same scheduler; runs still at 3 shows nothing ran after
        // dispose.
        scheduler.schedule(later::countDown, 50, TimeUnit.MILLISECONDS);
        assertTrue(later.await(10, TimeUnit.SECONDS));
        assertEquals(3, runs.get());
        scheduler.shutdownNow();

        // Each null argument is refused with NullPointerException.
        assertThrows(NullPointerException.class, () -> dynamic.dynamic(null, Duration.ZERO, () -> Duration.ZERO));
        assertThrows(NullPointerException.class, () -> dynamic.dynamic(() -> {
        }, null, () -> Duration.ZERO));
        assertThrows(NullPointerException.class, () -> dynamic.dynamic(() -> {
        }, Duration.ZERO, null));
    }

    @Test
    void threadFactoryNamesThreadsAndSleepIsSilent() {
        // Threads are named prefix-index counting from 0; false gives non-daemon threads, while
        // the one-argument form gives daemon threads.
        SimpleThreadFactory factory = new SimpleThreadFactory("worker", false);
        assertEquals("worker-0", factory.newThread(() -> {
        }).getName());
        Thread second = factory.newThread(() -> {
        });
        assertEquals("worker-1", second.getName());
        assertFalse(second.isDaemon());
        assertTrue(new SimpleThreadFactory("d").newThread(() -> {
        }).isDaemon());

        // With the interrupt flag already set, sleepSilently throws nothing, and the flag ends up
        // cleared.
        Thread.currentThread().interrupt();
        SleepUtils.sleepSilently(10_000);
        assertFalse(Thread.currentThread().isInterrupted());
    }
}
