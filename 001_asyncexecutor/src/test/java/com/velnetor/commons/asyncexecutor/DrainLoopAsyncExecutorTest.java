/*
 * Checks DrainLoopAsyncExecutor, which starts published tasks up to a max-WIP limit and holds the
 * rest in a bounded buffer until a running task calls its Ack. Each test builds its own executor
 * and publishes tasks that either keep their Ack or use it at once. It then reads wip and buffer
 * counts from stat(). The counts are read right after publish returns, so the tests expect a task
 * that fits under the limit to have started by then, on the calling thread unless an Executor is
 * passed.
 */
package com.velnetor.commons.asyncexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnetor.commons.basic.Ack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DrainLoopAsyncExecutorTest {
    @Test
    void runsAtMostMaxWipUntilAcked() throws Exception {
        // Max WIP 2 and buffer 16: of the ten tasks below, two start and eight wait, which the
        // asserts after the loop check.
        DrainLoopAsyncExecutor e = new DrainLoopAsyncExecutor(2, 16);
        BlockingQueue<Ack> acks = new LinkedBlockingQueue<>();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 10; i++) {
            e.publish(ack -> {
                // Records the peak number of tasks that have started but not yet acked; the task
                // keeps its slot because it does not ack here.
                maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                // The real ack is handed to the acker thread through the queue, so the slot stays
                // taken until that thread runs this.
                acks.add(() -> {
                    running.decrementAndGet();
                    done.incrementAndGet();
                    ack.ack();
                });
            });
        }
        assertEquals(2, e.stat().getWip());
        assertEquals(8, e.stat().getBufferedSize());
        // Each ack frees a slot and starts a buffered task, which puts its own ack on the queue,
        // so ten takes release all ten tasks.
        Thread acker = new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                try {
                    acks.take().ack();
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        acker.start();
        // The join is bounded, so if acks stalled, the done count below fails instead of the test
        // hanging.
        acker.join(10_000);
        assertEquals(10, done.get());
        // A peak of 2 shows the limit held while acks and new starts interleaved across threads.
        assertEquals(2, maxRunning.get());
        assertEquals(0, e.stat().getWip());
    }

    @Test
    void fullBufferRefusedAndSetMaxWipLetsMoreRun() {
        // Max WIP 1 and buffer 4: five tasks fit (one running, four buffered), and the sixth is
        // refused with false from tryPublish and IllegalStateException from publish.
        DrainLoopAsyncExecutor e = new DrainLoopAsyncExecutor(1, 4);
        List<Ack> acks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // acks::add keeps each started task's Ack so the test can release it later.
            assertTrue(e.tryPublish(acks::add));
        }
        assertFalse(e.tryPublish(acks::add));
        assertThrows(IllegalStateException.class, () -> e.publish(acks::add));
        Stat stat = e.stat();
        assertEquals(1, stat.getWip());
        assertEquals(1, stat.getMaxWip());
        assertEquals(4, stat.getBufferedSize());
        assertEquals(4, stat.getBufferSize());

        // After the ack below frees the one running slot, the drain under the new limit of 3
        // starts three buffered tasks: 3 running, 4 minus 3 leaves 1 buffered.
        e.setMaxWip(3);
        acks.get(0).ack();
        assertEquals(3, e.stat().getWip());
        assertEquals(1, e.stat().getBufferedSize());

        // Both limits must be at least 1.
        assertThrows(IllegalArgumentException.class, () -> new DrainLoopAsyncExecutor(0, 4));
        assertThrows(IllegalArgumentException.class, () -> new DrainLoopAsyncExecutor(1, 0));
    }

    @Test
    void throwingTaskFreesItsSlot() {
        DrainLoopAsyncExecutor e = new DrainLoopAsyncExecutor(1, 4);
        AtomicInteger ran = new AtomicInteger();
        // This task throws without acking, yet its slot is released, so with max WIP 1 the second
        // task runs inline during its publish.
        e.publish(ack -> {
            throw new IllegalStateException("boom");
        });
        e.publish(ack -> ran.incrementAndGet());
        assertEquals(1, ran.get());
    }

    @Test
    void maxDelayRunsDelayedInsteadOfLateTask() {
        DrainLoopAsyncExecutor e = new DrainLoopAsyncExecutor(1, 4);
        List<String> log = new ArrayList<>();
        // A max delay of -1 makes the task already late, so the delayed callback runs in its place
        // and the slot is freed without any ack.
        e.publish(ack -> log.add("late"), -1, () -> log.add("delayed"));
        // The 60-second max delay is not reached, so the task itself runs, and its ack brings wip
        // back to 0.
        assertTrue(e.tryPublish(ack -> {
            log.add("in time");
            ack.ack();
        }, 60_000, () -> log.add("delayed")));
        assertEquals(List.of("delayed", "in time"), log);
        assertEquals(0, e.stat().getWip());
    }

    @Test
    void executorFormRunsOnExecutorAndAcksWhenTaskEnds() throws Exception {
        DrainLoopAsyncExecutor e = new DrainLoopAsyncExecutor(1, 4);
        // The thread gets a fixed name so the task can record where it ran.
        ExecutorService pool = Executors.newSingleThreadExecutor(r -> new Thread(r, "pool"));
        try {
            List<String> threads = new ArrayList<>();
            CountDownLatch second = new CountDownLatch(1);
            // This task throws on the pool thread, but the executor form acks when the task ends,
            // which lets the second task start.
            e.publish(pool, () -> {
                threads.add(Thread.currentThread().getName());
                throw new IllegalStateException("boom");
            });
            e.publish(pool, second::countDown);
            assertTrue(second.await(10, TimeUnit.SECONDS));
            assertEquals(List.of("pool"), threads);
        } finally {
            pool.shutdownNow();
        }
    }
}
