/*
 * Checks the drain-loop AsyncKeySerialExecutor, which runs tasks with the same key one at a time,
 * each one only after the previous one acks, while tasks with other keys run alongside. The task
 * helper logs each start and parks its Ack in held under the task's name, so each test decides
 * when every task finishes. Acks are sent from a separate thread that is joined, so each ack's
 * effects are done by the time the helper returns.
 */
package com.velnetor.commons.asyncexecutor.asynckeyexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnetor.commons.basic.Ack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class AsyncKeySerialExecutorTest {
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Ack> held = new HashMap<>();

    private Consumer<Ack> task(String name) {
        return ack -> {
            log.add(name);
            held.put(name, ack);
        };
    }

    private static void ackFromOtherThread(Ack ack) throws InterruptedException {
        Thread t = new Thread(ack::ack);
        t.start();
        t.join();
    }

    @Test
    void keyRunsInOrderAfterEachAckWhileOtherKeysRun() throws Exception {
        List<Integer> compacted = new ArrayList<>();
        AsyncKeySerialExecutor e = AsyncKeySerialExecutors.drainLoop(new AsyncKeySerialExecutorConfig(),
                kq -> compacted.add(kq.cached.size()));
        e.execute("a", task("a1"));
        e.execute("a", task("a2"));
        e.execute("a", task("a3"));
        e.execute("b", task("b1"));
        assertEquals(List.of("a1", "b1"), log);
        assertEquals(List.of(2), compacted);
        // a1 and b1 are running; a2 and a3 wait, which gives two queued.
        assertEquals(2, e.stat().getWip());
        assertEquals(2, e.stat().getQueuedSize());

        // Acking a1 starts a2 on key a and leaves b1 untouched.
        ackFromOtherThread(held.get("a1"));
        assertEquals(List.of("a1", "b1", "a2"), log);
        ackFromOtherThread(held.get("a2"));
        ackFromOtherThread(held.get("b1"));
        ackFromOtherThread(held.get("a3"));
        assertEquals(List.of("a1", "b1", "a2", "a3"), log);
        assertEquals(0, e.stat().getWip());
        assertEquals(0, e.stat().getQueuedSize());
        // Reads the private map by reflection: once every task has acked, no per-key entry is left
        // behind.
        Field keyQueues = DrainLoopAsyncKeySerialExecutor.class.getDeclaredField("map");
        keyQueues.setAccessible(true);
        assertEquals(Map.of(), keyQueues.get(e));
    }

    @Test
    void oldestWaitingTasksDroppedPastKeyCacheLimit() throws Exception {
        AsyncKeySerialExecutorConfig config = new AsyncKeySerialExecutorConfig();
        // With a limit of 2, queuing t2, t3 and t4 behind the running t1 drops the oldest waiter,
        // t2.
        config.setKeyCacheLimit(2);
        AsyncKeySerialExecutor e = AsyncKeySerialExecutors.drainLoop(config, kq -> {
        });
        for (int i = 1; i <= 4; i++) {
            e.execute("k", task("t" + i));
        }
        assertEquals(2, e.stat().getQueuedSize());
        // t2 never runs, so the log goes straight from t1 to t3.
        ackFromOtherThread(held.get("t1"));
        ackFromOtherThread(held.get("t3"));
        assertEquals(List.of("t1", "t3", "t4"), log);
    }

    @Test
    void configBelowOneRefused() {
        AsyncKeySerialExecutorConfig config = new AsyncKeySerialExecutorConfig();
        // A loop size below 1 is refused when the executor is built.
        config.setLoopSize(0);
        assertThrows(IllegalArgumentException.class, () -> AsyncKeySerialExecutors.drainLoop(config, kq -> {
        }));
    }
}
