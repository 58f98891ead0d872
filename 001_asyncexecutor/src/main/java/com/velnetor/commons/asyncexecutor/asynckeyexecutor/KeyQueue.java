/*
 * Holds one key's waiting tasks for its executor, whose drain loop calls add and run. run hands
 * the head task an Ack that calls back into the executor's ack for this queue.
 */
package com.velnetor.commons.asyncexecutor.asynckeyexecutor;

import com.velnetor.commons.basic.Ack;

import java.util.LinkedList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyQueue {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyQueue.class);

    final Object key;
    final LinkedList<Consumer<Ack>> cached = new LinkedList<>();
    private final DrainLoopAsyncKeySerialExecutor executor;
    long lastAddTime;
    long lastAckTime;
    /**
     * 是否已经运行了
     */
    boolean running;

    KeyQueue(Object key, DrainLoopAsyncKeySerialExecutor executor) {
        this.key = key;
        this.executor = executor;
    }

    void add(Consumer<Ack> task) {
        lastAddTime = System.currentTimeMillis();
        cached.add(task);
    }


    private void ack() {
        executor.ack(this);
    }

    void run() {
        // Needs a nonempty list; removeFirst throws on an empty one.
        Consumer<Ack> task = cached.removeFirst();
        running = true;
        Ack ack = Ack.once(this::ack);
        try {
            task.accept(ack);
        } catch (Throwable e) {
            LOGGER.error("Exception caught when executing user task", e);
            // A task that throws is acked here so its key is not left waiting forever.
            ack.ack();
        }
    }
}
