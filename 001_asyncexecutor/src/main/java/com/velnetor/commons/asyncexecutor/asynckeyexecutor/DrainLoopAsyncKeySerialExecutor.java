/*
 * Runs tasks so that tasks sharing a key execute one after another, while different keys proceed
 * independently. Callers on any thread put actions on a bounded multi-producer queue, and task
 * acks go onto a second one. Whichever thread wins the drainLoop counter drains both queues, so
 * the key map and the wip and queuedSize counters are updated by one thread at a time. Each key's
 * KeyQueue runs its first task at once and holds later tasks until that one acks; ackNow then
 * starts the next task or drops the idle key.
 */
package com.velnetor.commons.asyncexecutor.asynckeyexecutor;

import com.velnetor.commons.basic.Ack;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jctools.queues.MpscChunkedArrayQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于队列和drain-loop的 {@link AsyncKeySerialExecutor} 实现
 */
@SuppressWarnings("WeakerAccess")
public class DrainLoopAsyncKeySerialExecutor implements AsyncKeySerialExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DrainLoopAsyncKeySerialExecutor.class);

    private final MpscChunkedArrayQueue<Action> actionQ;
    private final MpscChunkedArrayQueue<KeyQueue> ackQ;

    /**
     * Live key queues by key; read and written only from within the drain loop.
     */
    private final Map<Object, KeyQueue> map = new HashMap<>();

    /**
     * Count of drainLoop requests not yet handled; the caller that raises it from zero becomes the
     * only drainer.
     */
    private final AtomicInteger drainLoopWip = new AtomicInteger();

    private final TaskFunction tf;
    private final int loopSize;

    private final AsyncKeySerialExecutorConfig config;
    private final int ackRetries;
    private final int keyCacheLimit;

    /**
     * 正在执行的key队列的数量
     */
    private int wip;
    /**
     * Tasks held waiting in key queues, not counting the task each running key is executing.
     */
    private int queuedSize;

    DrainLoopAsyncKeySerialExecutor(AsyncKeySerialExecutorConfig config, TaskFunction tf) {
        this.config = Objects.requireNonNull(config);
        this.tf = Objects.requireNonNull(tf);

        if (config.getActionBufferSize() < 1) {
            throw new IllegalArgumentException("actionBufferSize < 1");
        }
        this.actionQ = new MpscChunkedArrayQueue<>(config.getActionBufferSize());

        if (config.getAckBufferSize() < 1) {
            throw new IllegalArgumentException("ackBufferSize < 1");
        }
        this.ackQ = new MpscChunkedArrayQueue<>(config.getAckBufferSize());

        if (config.getLoopSize() < 1) {
            throw new IllegalArgumentException("loopSize < 1");
        }
        this.loopSize = config.getLoopSize();

        if (config.getAckRetries() < 1) {
            throw new IllegalArgumentException("ackRetries < 1");
        }
        this.ackRetries = config.getAckRetries();

        if (config.getKeyCacheLimit() < 1) {
            throw new IllegalArgumentException("keyCacheLimit < 1");
        }
        this.keyCacheLimit = config.getKeyCacheLimit();
    }

    @Override
    public <K> void execute(K key, Consumer<Ack> task) {
        Action action = new Action(key, task);
        // Fails fast rather than blocking when the bounded action queue is full.
        if (!actionQ.offer(action)) {
            throw new IllegalStateException("action queue is full");
        }
        drainLoop();
    }

    @Override
    public Stat stat() {
        Stat stat = new Stat();
        stat.setQueuedSize(queuedSize);
        stat.setWip(wip);
        return stat;
    }

    /**
     * Called by the drainer for a key whose current task acked; the next cached task runs on this
     * same thread.
     */
    void ackNow(KeyQueue kq) {
        kq.lastAckTime = System.currentTimeMillis();
        if (kq.cached.isEmpty()) {
            wip--;
            kq.running = false;
            // 空闲的key队列从map中移除, 下次有任务时重新创建
            map.remove(kq.key);
        } else {
            queuedSize--;
            kq.run();
        }
    }

    /**
     * Retries the offer up to ackRetries times back to back with no pause; if every try fails the
     * ack is only logged, not queued.
     */
    void ack(KeyQueue kq) {
        for (int i = 0; i < ackRetries; ++i) {
            if (ackQ.offer(kq)) {
                drainLoop();
                return;
            }
        }
        LOGGER.error("ack queue is full, key: {}", kq);
    }

    private void drainLoop() {
        // A nonzero prior value means another thread is draining; the increment makes it do
        // another pass, so this call returns.
        if (drainLoopWip.getAndIncrement() != 0) {
            return;
        }
        int delta = drainLoopWip.get();
        do {
            boolean actionQueueEmpty = consumeActions();
            boolean ackQueueEmpty = consumeAcks();
            if (actionQueueEmpty && ackQueueEmpty) {
                // Subtracts only the requests already seen: with 1 seen and 2 arriving meanwhile,
                // the result is 2, so another pass runs with delta 2.
                delta = drainLoopWip.addAndGet(-delta);
                if (delta == 0) {
                    return;
                }
            }
        } while (true);
    }


    /**
     * @return 返回 `true` 代表消耗了所有的, `false` 代表没有消耗完所有的
     */
    private boolean consumeAcks() {
        for (int i = 0; i < loopSize; ++i) {
            KeyQueue kq = this.ackQ.relaxedPoll();
            if (kq == null) {
                return true;
            }
            ackNow(kq);
        }
        return false;
    }

    /**
     * Returns true only when the queue ran empty within loopSize polls.
     */
    private boolean consumeActions() {
        for (int i = 0; i < loopSize; ++i) {
            Action a = this.actionQ.relaxedPoll();
            if (a == null) {
                return true;
            }
            Object key = a.key;
            KeyQueue kq = map.get(key);
            if (kq == null) {
                kq = new KeyQueue(key, this);
                map.put(key, kq);
            }
            // This key's count is removed here and added back at the end, so add, compact, run and
            // trim are all reflected; e.g. 2 cached, add makes 3, compact to 1 leaves queuedSize 1
            // lower.
            queuedSize -= kq.cached.size();
            kq.add(a.task);
            if (kq.cached.size() > 1) {
                tf.compact(kq);
            }

            // An idle key starts right away; run removes the task from cached, so it is not
            // counted as queued.
            if (!kq.running && !kq.cached.isEmpty()) {
                wip++;
                kq.run();
            }

            // Overflow discards the oldest waiting tasks: with keyCacheLimit 16 and 17 cached, the
            // first is dropped without ever running.
            while (kq.cached.size() > keyCacheLimit) {
                kq.cached.removeFirst();
            }

            queuedSize += kq.cached.size();
        }
        return false;
    }
}
