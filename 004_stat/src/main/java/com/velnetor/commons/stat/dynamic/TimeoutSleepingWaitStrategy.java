/*
 * A WaitStrategy for the Disruptor consumer that polls the sequence it depends on, parking a fixed
 * time between checks. After a run of unsuccessful parks it throws TimeoutException, so an idle
 * consumer is woken up periodically.
 */
package com.velnetor.commons.stat.dynamic;

import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.TimeoutException;
import com.lmax.disruptor.WaitStrategy;

import java.util.concurrent.locks.LockSupport;

/**
 * 如果不幸没有获得数据, 则每次Sleep指定时间, 连续Sleep指定次数后抛出TimeoutException
 */
public class TimeoutSleepingWaitStrategy implements WaitStrategy {
    private final long sleepTimeNs;
    private final int timeoutTimes;

    public TimeoutSleepingWaitStrategy(final long sleepTimeNs, final int timeoutTimes) {
        this.sleepTimeNs = sleepTimeNs;
        this.timeoutTimes = timeoutTimes;
    }

    @Override
    public long waitFor(
            final long sequence,
            final Sequence cursor,
            final Sequence dependentSequence,
            final SequenceBarrier barrier) throws AlertException, TimeoutException {
        long availableSequence;
        // 连续sleep次数
        int counter = 0;
        // Returns the highest available sequence, which may exceed the requested one and lets the
        // consumer handle a batch.
        while ((availableSequence = dependentSequence.get()) < sequence) {
            // Lets a halted consumer leave the loop through AlertException instead of sleeping
            // until timeout.
            barrier.checkAlert();
            LockSupport.parkNanos(this.sleepTimeNs);
            // The check follows the park, so it throws on park timeoutTimes + 1: with 10, the
            // eleventh fruitless park throws.
            if (counter++ == this.timeoutTimes) {
                throw TimeoutException.INSTANCE;
            }
        }

        return availableSequence;
    }

    @Override
    public void signalAllWhenBlocking() {
        // NOP
    }
}
