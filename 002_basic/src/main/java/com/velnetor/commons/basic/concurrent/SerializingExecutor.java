/*
 * An Executor that runs submitted tasks one at a time, in queue order, on a backing executor.
 * execute puts each task in a multi-producer single-consumer JCTools queue and counts it in wip.
 * Only the submitter that raises wip from zero schedules drain, which polls and runs tasks until
 * the count it consumed drops to zero.
 */
package com.velnetor.commons.basic.concurrent;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.ThreadSafe;

import org.jctools.queues.MessagePassingQueue;
import org.jctools.queues.MpscChunkedArrayQueue;
import org.jctools.queues.MpscUnboundedArrayQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 强制序列化任务的执行, 同一时刻只会有一个线程在执行提交的任务
 * <p>
 * maxCapacity为0时队列是无界的, 所以要慎重使用
 */
@ThreadSafe
public class SerializingExecutor implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(SerializingExecutor.class);

    private static final int CHUNK_SIZE = 4096;
    private final Executor executor;
    private final MessagePassingQueue<Runnable> queue;
    private final AtomicInteger wip = new AtomicInteger(0);

    public SerializingExecutor(Executor executor) {
        this(executor, CHUNK_SIZE, 0);
    }

    public SerializingExecutor(Executor executor, int chunkSize, int maxCapacity) {
        this.executor = Objects.requireNonNull(executor);
        // maxCapacity 0 picks an unbounded queue; any other value caps it, so offer can fail and
        // execute rejects the task.
        if (maxCapacity == 0) {
            queue = new MpscUnboundedArrayQueue<>(chunkSize);
        } else {
            queue = new MpscChunkedArrayQueue<>(chunkSize, maxCapacity);
        }
    }

    @Override
    public void execute(Runnable task) {
        if (!queue.offer(Objects.requireNonNull(task, "task is null"))) {
            throw new RejectedExecutionException("Task " + task + " rejected from " + this);
        }
        // Any nonzero previous count means a drain is already pending or running and will pick
        // this task up.
        final int w = wip.getAndIncrement();
        if (w != 0) {
            return;
        }
        try {
            executor.execute(this::drain);
        } catch (Throwable e) {
            // 无法提交时在当前线程执行
            drain();
            LOGGER.error("Exception caught when schedule drain", e);
        }
    }

    private void drain() {
        // Single consumer: wip stays above zero until this loop exits, so no second drain polls
        // the queue concurrently, which the MPSC queue requires.
        int delta = wip.get();
        for (; ; ) {
            Runnable r;
            while ((r = queue.poll()) != null) {
                try {
                    r.run();
                } catch (Throwable e) {
                    LOGGER.error("Exception while executing runnable " + r, e);
                }
            }
            delta = wip.addAndGet(-delta);
            if (delta == 0) {
                break;
            }
        }
    }
}
