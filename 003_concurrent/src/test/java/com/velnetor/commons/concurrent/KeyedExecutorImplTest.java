/*
 * Checks that KeyedExecutorImpl on a shared pool runs the tasks of one key one at a time in
 * submission order, while tasks of other keys do not wait behind them.
 */
package com.velnetor.commons.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class KeyedExecutorImplTest {
	@Test
	void keyRunsInOrderAloneWhileOtherKeysRunInParallel() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			KeyedExecutor<String> executor = new KeyedExecutorImpl<>(pool);
			CountDownLatch otherKeyRan = new CountDownLatch(1);
			CountDownLatch done = new CountDownLatch(1);
			AtomicBoolean parallel = new AtomicBoolean();
			AtomicInteger active = new AtomicInteger();
			AtomicInteger maxActive = new AtomicInteger();
			List<Integer> order = Collections.synchronizedList(new ArrayList<>());

			// This first "a" task blocks until the "b" task runs; if "b" were queued behind "a",
			// the await would time out and parallel would stay false.
			executor.execute("a", () -> {
				try {
					parallel.set(otherKeyRan.await(10, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			for (int i = 0; i < 100; i++) {
				int n = i;
				executor.execute("a", () -> {
					// active counts the key-a tasks running at once, and maxActive keeps the peak,
					// which must stay 1.
					maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
					order.add(n);
					active.decrementAndGet();
					// Task 50 throws, yet tasks 51 to 99 must still run in order, so one failure
					// must not stall the key.
					if (n == 50) {
						throw new IllegalStateException("boom");
					}
					if (n == 99) {
						done.countDown();
					}
				});
			}
			executor.execute("b", otherKeyRan::countDown);

			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertTrue(parallel.get());
			assertEquals(1, maxActive.get());
			assertEquals(100, order.size());
			for (int i = 0; i < 100; i++) {
				assertEquals(i, order.get(i));
			}
		} finally {
			pool.shutdownNow();
		}
	}
}
