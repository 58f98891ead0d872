/*
 * Checks Fields name registration, and that a started StatManager sums values per key and field
 * and prints them to standard output.
 */
package com.velnetor.commons.stat.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class DynamicStatManagerTest {
	@Test
	void sumsArePrintedOnceTheRingIsIdle() throws Exception {
		int a = Fields.register("dyn-a");
		int b = Fields.register("dyn-b");
		// Registering a name again returns its first index; an index outside the table gives null.
		assertEquals(a, Fields.register("dyn-a"));
		assertEquals("dyn-b", Fields.get(b));
		assertNull(Fields.get(-1));
		assertNull(Fields.get(Fields.getFields().length));

		PrintStream original = System.out;
		CountDownLatch printed = new CountDownLatch(1);
		AtomicReference<String> line = new AtomicReference<>();
		// Standard output is wrapped to catch the line for key k1 while still echoing everything;
		// the finally block restores it even when an assertion fails.
		System.setOut(new PrintStream(original) {
			@Override
			public void println(Object x) {
				if (String.valueOf(x).contains(" item=k1")) {
					line.set(String.valueOf(x));
					printed.countDown();
				}
				super.println(x);
			}
		});
		StatManager manager = new StatManager("dyn-test", 10, 5);
		try {
			manager.start();
			manager.add("k1", a, 1);
			manager.add("k1", a, 2);
			manager.add("k1", b, 5);
			assertTrue(printed.await(10, TimeUnit.SECONDS));
			// 1 + 2 added to dyn-a gives 3, and dyn-b holds the single 5.
			assertTrue(line.get().contains(" dyn-a=3"), line.get());
			assertTrue(line.get().contains(" dyn-b=5"), line.get());
		} finally {
			manager.stop();
			System.setOut(original);
		}
	}
}
