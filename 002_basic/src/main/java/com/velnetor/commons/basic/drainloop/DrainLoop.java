/*
 * Serializes drainLoop0 with a work-in-progress counter instead of a lock.
 */
package com.velnetor.commons.basic.drainloop;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * drain-loop 基类: 同一时刻只有一个线程在执行 {@link #drainLoop0()},
 * 其他线程在此期间的调用不会丢失, 而是由正在执行的线程再循环一次
 */
public abstract class DrainLoop {
	private final AtomicInteger drainLoopWip = new AtomicInteger();

	protected void drainLoop() {
		if (drainLoopWip.getAndIncrement() != 0) {
			return;
		}
		// Example: while the first pass runs, two more calls raise the counter from 1 to 3;
		// subtracting 1 leaves 2, so the loop runs again, and subtracting 2 leaves 0, so it exits.
		int delta = drainLoopWip.get();
		do {
			drainLoop0();
			delta = drainLoopWip.addAndGet(-delta);
		} while (delta != 0);
	}

	protected abstract void drainLoop0();
}
