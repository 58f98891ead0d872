/*
 * Checks that UpdateConfigTask polls a map supplier on a fixed period and pushes each result into
 * a MutableMapConfig, which fires its listeners.
 */
package com.velnetor.commons.basic.config.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnetor.commons.basic.config.DefaultManager;
import com.velnetor.commons.basic.config.MutableMapConfig;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class UpdateConfigTaskTest {
	@Test
	void pollsSupplierAndSetsChangedMap() throws Exception {
		MutableMapConfig config = new DefaultManager().createMutableMapConfig();
		CountDownLatch changed = new CountDownLatch(1);
		config.addListener(e -> changed.countDown());
		AtomicInteger calls = new AtomicInteger();
		// The first call throws, so the latch only trips if the task survives that failure and
		// polls again 5 ms later.
		UpdateConfigTask task = new UpdateConfigTask(config, () -> {
			if (calls.incrementAndGet() == 1) {
				throw new IllegalStateException("boom");
			}
			return Map.of("k", "v");
		}, Duration.ofMillis(5));
		task.start();
		try {
			assertTrue(changed.await(10, TimeUnit.SECONDS));
			assertEquals("v", config.getString("k"));
		} finally {
			// Stopping in finally ends polling even when an assertion fails.
			task.stop();
		}
	}
}
