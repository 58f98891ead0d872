/*
 * Checks Ack.once and Ack.noop, and Acks.execute, which runs a task on an executor and acks once
 * the task is over, including when it throws or the executor refuses it. Ack is written as a
 * lambda throughout, so a plain action serves as an ack.
 */
package com.velnetor.commons.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class AckTest {
    @Test
    void onceRunsItsActionOnce() {
        AtomicInteger n = new AtomicInteger();
        // once wraps the action so that repeated ack calls run it a single time; noop does
        // nothing.
        Ack ack = Ack.once(n::incrementAndGet);
        ack.ack();
        ack.ack();
        Ack.noop().ack();
        assertEquals(1, n.get());
    }

    @Test
    void executeAcksAfterTaskAlsoWhenItThrowsOrIsRefused() throws Exception {
        List<String> log = new ArrayList<>();
        // Runnable::run executes inline, so the log must show the task before the ack.
        Acks.execute(() -> log.add("ack"), Runnable::run, () -> log.add("task"));
        assertEquals(List.of("task", "ack"), log);

        CountDownLatch acked = new CountDownLatch(1);
        // The task throws on its own thread, and the latch shows the ack still ran.
        Acks.execute(acked::countDown, r -> new Thread(r).start(), () -> {
            throw new IllegalStateException("boom");
        });
        assertTrue(acked.await(10, TimeUnit.SECONDS));

        AtomicInteger refusedAcks = new AtomicInteger();
        // The executor refuses the task; the rejection reaches the caller, and the ack has still
        // run exactly once.
        assertThrows(RejectedExecutionException.class, () -> Acks.execute(refusedAcks::incrementAndGet, r -> {
            throw new RejectedExecutionException();
        }, log::clear));
        assertEquals(1, refusedAcks.get());
    }
}
