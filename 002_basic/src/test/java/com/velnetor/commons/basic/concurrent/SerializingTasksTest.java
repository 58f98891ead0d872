/*
 * Checks AsyncThrottleSerializingTask, SerializingExecutor and SynchronizationContext3, none of
 * which may run two of its task bodies at the same time. Each body calls enter() on arrival and
 * decrements active on leaving, and maxActive keeps the peak, which each test expects to stay 1. A
 * four-thread pool, shut down after each test, backs the executors that need one. runThreads feeds
 * work from several named producer threads at once.
 */
package com.velnetor.commons.basic.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SerializingTasksTest {
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final AtomicInteger active = new AtomicInteger();
    private final AtomicInteger maxActive = new AtomicInteger();

    @AfterEach
    void shutdown() {
        pool.shutdownNow();
    }

    /**
     * Called at the start of a task body; maxActive keeps the largest value active has reached.
     */
    private void enter() {
        maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
    }

    /**
     * Every producer is started before any is joined, so their calls into the code under test
     * overlap.
     */
    private static void runThreads(int count, Runnable body) throws InterruptedException {
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            threads.add(new Thread(body, "producer-" + i));
        }
        threads.forEach(Thread::start);
        for (Thread t : threads) {
            t.join();
        }
    }

    @Test
    void throttleFoldsTriggersDuringRunIntoOneMoreRun() throws Exception {
        CountDownLatch firstEntered = new CountDownLatch(1);
        CountDownLatch releaseFirst = new CountDownLatch(1);
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch twoRuns = new CountDownLatch(2);
        CountDownLatch threeRuns = new CountDownLatch(3);
        // Run 1 blocks until released and run 2 throws, so the test covers both a busy period and
        // a failing run.
        AsyncThrottleSerializingTask task = new AsyncThrottleSerializingTask(() -> {
            enter();
            int run = runs.incrementAndGet();
            active.decrementAndGet();
            twoRuns.countDown();
            threeRuns.countDown();
            if (run == 1) {
                firstEntered.countDown();
                awaitQuietly(releaseFirst);
            } else if (run == 2) {
                throw new IllegalStateException("boom");
            }
        }, pool);
        task.trigger();
        assertTrue(firstEntered.await(10, TimeUnit.SECONDS));
        // These ten triggers arrive while run 1 is blocked; the test expects them to fold into one
        // further run.
        for (int i = 0; i < 10; i++) {
            task.trigger();
        }
        releaseFirst.countDown();
        // Only two runs are awaited here; the throw in run 2 must not stop a later trigger from
        // being served.
        assertTrue(twoRuns.await(10, TimeUnit.SECONDS));
        // This trigger comes after run 2 has counted down, so it yields exactly one more run
        // whether run 2 is still ending or already done; a total of 3 shows the ten earlier
        // triggers gave a single run.
        task.trigger();
        assertTrue(threeRuns.await(10, TimeUnit.SECONDS));
        assertEquals(3, runs.get());
        assertEquals(1, maxActive.get());
    }

    @Test
    void delayedThrottleWaitsFirst() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        CountDownLatch ran = new CountDownLatch(1);
        long begin = System.nanoTime();
        // The 50 ms delay holds off the first run, and the elapsed-time check shows the run waited
        // at least that long.
        new AsyncThrottleSerializingTask(ran::countDown, scheduler, Duration.ofMillis(50)).trigger();
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertTrue(System.nanoTime() - begin >= TimeUnit.MILLISECONDS.toNanos(50));
        scheduler.shutdownNow();
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            // A bounded wait that restores the interrupt flag instead of throwing, since a
            // Runnable body cannot throw checked exceptions.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void serializingExecutorRunsOneAtATimeInOrder() throws Exception {
        // Three producers each submit 200 numbered tasks; the plain ArrayList log relies on tasks
        // running one at a time.
        SerializingExecutor executor = new SerializingExecutor(pool);
        List<String> log = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(3 * 200);
        runThreads(3, () -> {
            String name = Thread.currentThread().getName();
            for (int i = 0; i < 200; i++) {
                int n = i;
                executor.execute(() -> {
                    enter();
                    log.add(name + ":" + n);
                    active.decrementAndGet();
                    done.countDown();
                    // Task 100 of each producer throws, and the tasks after it must still run.
                    if (n == 100) {
                        throw new IllegalStateException("boom");
                    }
                });
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, maxActive.get());
        // For each producer the numbers must run 0, 1, … 199 with no gaps, so tasks from one
        // thread keep their submit order.
        for (int p = 0; p < 3; p++) {
            int last = -1;
            for (String entry : log) {
                if (entry.startsWith("producer-" + p + ":")) {
                    int n = Integer.parseInt(entry.substring(entry.indexOf(':') + 1));
                    assertEquals(last + 1, n);
                    last = n;
                }
            }
            assertEquals(199, last);
        }

        // Its runner does nothing with the work it is given, so four submits are accepted and the
        // fifth is rejected with RejectedExecutionException.
        SerializingExecutor bounded = new SerializingExecutor(r -> {
        }, 2, 4);
        for (int i = 0; i < 4; i++) {
            bounded.execute(() -> {
            });
        }
        assertThrows(RejectedExecutionException.class, () -> bounded.execute(() -> {
        }));
    }

    @Test
    void synchronizationContextConsumesOneAtATimeWithoutNesting() throws Exception {
        List<String> log = new ArrayList<>();
        AtomicInteger consumed = new AtomicInteger();
        // A one-element array lets the consumer lambda refer to the context it is being passed to.
        SynchronizationContext3<Integer>[] ctx = new SynchronizationContext3[1];
        ctx[0] = SynchronizationContext3.create(i -> {
            enter();
            consumed.incrementAndGet();
            if (i < 0) {
                log.add("start " + i + " " + ctx[0].isCurrentThreadInContext());
                if (i == -1) {
                    // An add from inside the consumer must not nest: -2 starts only after -1 ends,
                    // as the expected log order shows.
                    ctx[0].add(-2);
                }
                log.add("end " + i);
            }
            active.decrementAndGet();
        });
        ctx[0].add(-1);
        assertEquals(List.of("start -1 true", "end -1", "start -2 true", "end -2"), log);
        // Outside the consumer, the calling thread is not in the context.
        assertFalse(ctx[0].isCurrentThreadInContext());

        // Four threads add 1,000 items each; with the two earlier items that makes 4,002 consumed,
        // still never more than one at a time.
        runThreads(4, () -> {
            for (int i = 0; i < 1000; i++) {
                ctx[0].add(i);
            }
        });
        assertEquals(4002, consumed.get());
        assertEquals(1, maxActive.get());
    }
}
