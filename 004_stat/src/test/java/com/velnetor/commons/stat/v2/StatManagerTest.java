/*
 * Checks that v2 StatManager counters sum values per key and reach the reporter on the flush
 * interval, even when no more values arrive. report folds each flush into totals and releases a
 * permit. awaitTotal waits on those permits until a total matches or ten seconds pass.
 */
package com.velnetor.commons.stat.v2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnetor.commons.stat.StringsKey;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class StatManagerTest {
	private static final StringsKey K1 = StringsKey.of("k1");
	private static final StringsKey K2 = StringsKey.of("k2");
	private final Map<String, long[]> totals = new ConcurrentHashMap<>();
	private final Semaphore flushed = new Semaphore(0);

	private void report(FlushData data) {
		for (FlushData.CounterData cd : data.getData()) {
			// Totals are keyed "counter/key" and summed index by index over the earlier array's
			// length, so repeated flushes add up.
			cd.stats.forEach((key, values) -> totals.merge(cd.name + "/" + key, values, (a, b) -> {
				long[] sum = a.clone();
				for (int i = 0; i < sum.length; i++) {
					sum[i] += b[i];
				}
				return sum;
			}));
		}
		flushed.release();
	}

	/**
	 * Nothing more is added: an idle Worker must flush on its own once the interval has passed.
	 */
	private void awaitTotal(String name, long... expected) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!Arrays.equals(expected, totals.get(name))) {
			assertTrue(System.nanoTime() < deadline, name + " never reported");
			// The timed wait keeps the loop checking again even when no flush arrives.
			flushed.tryAcquire(20, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	void countersSumPerKeyAndReachReporterAfterInterval() throws Exception {
		StatManager manager = StatManager.builder("stat-test").bufferSize(1024).flushInterval(Duration.ofMillis(50))
				.reporter(this::report).build().start();
		try {
			LongStatCounter counter = manager.create("c");
			assertSame(counter, manager.create("c"));
			counter.add(K1, new long[] {1, 2});
			counter.bind(K1).add(new long[] {3, 4});
			counter.add(K2, new long[] {5});
			// k1 receives {1,2} and then {3,4} through bind, which gives {4,6}.
			awaitTotal("c/k1", 4, 6);
			awaitTotal("c/k2", 5);

			counter.add(K2, new long[] {1});
			// The K2 add made before close still counts (5 + 1 = 6). The K1 add made after close
			// must leave k1 at {4,6}, and the manager must still serve new counters.
			counter.close();
			counter.add(K1, new long[] {100, 100});
			manager.create("after").add(K1, new long[] {7});
			awaitTotal("c/k2", 6);
			awaitTotal("after/k1", 7);
			assertArrayEquals(new long[] {4, 6}, totals.get("c/k1"));
		} finally {
			manager.stop();
		}
		// Calls ReporterImpl directly on a hand-built FlushData; this passes if nothing throws.
		new ReporterImpl().report(new FlushData(1, 2, List.of(new FlushData.CounterData("c", Map.of(K1, new long[] {1})))));
	}
}
