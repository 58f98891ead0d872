/*
 * Queues Ack-taking tasks in a bounded multi-producer queue and starts them in drainLoop0, never
 * letting more than maxWip run until their Ack fires. Each tryPublish offers to the buffer and
 * then calls the inherited drainLoop. Each ack lowers wip and drains again, so buffered tasks
 * start as slots free up. The maxWip counter can be shared with the caller and read on every drain
 * pass, so changes apply at runtime.
 */
package com.velnetor.commons.asyncexecutor;

import com.velnetor.commons.basic.Ack;
import com.velnetor.commons.basic.Acks;
import com.velnetor.commons.basic.drainloop.DrainLoop;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jctools.queues.MessagePassingQueue;
import org.jctools.queues.MpscChunkedArrayQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrainLoopAsyncExecutor extends DrainLoop implements AsyncExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DrainLoopAsyncExecutor.class);
    private final MessagePassingQueue<Consumer<Ack>> buffer;
    private final AtomicInteger maxWip;
    /**
     * Number of tasks started by drainLoop0 whose Ack has not yet come back through ack().
     */
    private final AtomicInteger wip = new AtomicInteger();

    public DrainLoopAsyncExecutor(int maxWip, int bufferSize) {
        this(new AtomicInteger(maxWip), bufferSize);
    }

    /**
     * The given AtomicInteger is kept as is, so later writes by its holder change the limit; only
     * its initial value is checked here.
     */
    public DrainLoopAsyncExecutor(AtomicInteger maxWip, int bufferSize) {
        if (maxWip.get() < 1) {
            throw new IllegalArgumentException("maxWip < 1");
        }
        if (bufferSize < 1) {
            throw new IllegalArgumentException("bufferSize < 1");
        }
        this.maxWip = maxWip;
        // Bounded queue: when offer fails, tryPublish returns false and publish throws.
        this.buffer = new MpscChunkedArrayQueue<>(bufferSize);
    }

    @Override
    public void start() {
        // nothing
    }

    @Override
    public void stop() {
        // nothing
    }

    @Override
    public void publish(Consumer<Ack> asyncTask) {
        if (!tryPublish(asyncTask)) {
            throw new IllegalStateException("buffer is full");
        }
    }

    @Override
    public void publish(Consumer<Ack> asyncTask, long maxDelayMs, Runnable delayed) {
        Objects.requireNonNull(asyncTask);
        // Delay is measured from publish to the moment the task is taken from the buffer. For
        // example, with maxDelayMs 100 and 150 ms spent buffered, the task is skipped and delayed
        // runs instead.
        long begin = System.currentTimeMillis();
        publish(ack -> {
            long d = System.currentTimeMillis() - begin;
            if (d > maxDelayMs) {
                if (delayed != null) {
                    delayed.run();
                }
                // Acking the skipped task frees the wip slot it was given, so the executor does
                // not stall.
                ack.ack();
            } else {
                asyncTask.accept(ack);
            }
        });
    }

    @Override
    public void publish(Executor executor, Runnable syncTask) {
        if (!tryPublish(executor, syncTask)) {
            throw new IllegalStateException("buffer is full");
        }
    }

    @Override
    public Stat stat() {
        Stat stat = new Stat();
        stat.setWip(wip.get());
        stat.setMaxWip(maxWip());
        stat.setBufferedSize(buffer.size());
        stat.setBufferSize(buffer.capacity());
        return stat;
    }

    @Override
    public boolean tryPublish(Consumer<Ack> asyncTask) {
        if (!buffer.offer(asyncTask)) {
            return false;
        }
        // Draining right after the offer lets the task start at once if a slot is free.
        drainLoop();
        return true;
    }

    @Override
    public boolean tryPublish(Executor executor, Runnable syncTask) {
        if (executor == null) {
            throw new IllegalArgumentException("executor is null");
        }
        if (syncTask == null) {
            throw new IllegalArgumentException("syncTask is null");
        }
        // The sync task is adapted through Acks.execute so it occupies a wip slot like any async
        // task.
        return tryPublish(ack -> Acks.execute(ack, executor, syncTask));
    }

    @Override
    public boolean tryPublish(Consumer<Ack> asyncTask, long maxDelayMs, Runnable delayed) {
        Objects.requireNonNull(asyncTask);
        long begin = System.currentTimeMillis();
        return tryPublish(ack -> {
            long d = System.currentTimeMillis() - begin;
            if (d > maxDelayMs) {
                if (delayed != null) {
                    delayed.run();
                }
                ack.ack();
            } else {
                asyncTask.accept(ack);
            }
        });
    }

    /**
     * Callback behind every Ack handed out in drainLoop0: it releases one slot and drains so the
     * next buffered task can start.
     */
    private void ack() {
        wip.decrementAndGet();
        drainLoop();
    }

    @Override
    protected void drainLoop0() {
        // The limit is checked before polling, so no task is removed from the buffer without a
        // free slot.
        while (wip.get() < maxWip()) {
            Consumer<Ack> consumer = buffer.poll();
            if (consumer == null) {
                break;
            }
            // Counted before accept because the task may ack synchronously inside accept, and that
            // decrement must find this increment.
            wip.incrementAndGet();
            Ack ack = Ack.once(this::ack);
            try {
                consumer.accept(ack);
            } catch (Throwable e) {
                // A throwing task has its Ack called here so its slot is released.
                ack.ack();
                LOGGER.error("user task throws exception", e);
            }
        }
    }

    private int maxWip() {
        int maxWip = this.maxWip.get();
        // Clamps to at least 1, so a shared counter set to 0 or below still lets one task run.
        return Math.max(1, maxWip);
    }

    public void setMaxWip(int maxWip) {
        // Values below 1 become 1; for example, setMaxWip(0) stores 1.
        if (maxWip < 1) {
            maxWip = 1;
        }
        this.maxWip.set(maxWip);
    }
}
