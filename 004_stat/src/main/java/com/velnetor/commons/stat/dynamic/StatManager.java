/*
 * Collects counters from many threads and prints per-key sums. Callers of add write events into a
 * Disruptor ring buffer, and a single Worker thread adds each value into a map from key to field
 * index to running total. When the wait strategy finds no new events for a while it throws
 * TimeoutException, the Disruptor calls Worker.onTimeout, and that prints and clears the totals
 * once per interval. start must run before add or stop, because the Disruptor is only created
 * there.
 */
package com.velnetor.commons.stat.dynamic;

import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.TimeoutException;
import com.lmax.disruptor.TimeoutHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.velnetor.commons.basic.concurrent.SimpleThreadFactory;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.eclipse.collections.impl.map.mutable.primitive.IntLongHashMap;

/**
 * 统计管理器, 多线程可以向该对象中写入字段
 * 会定时打印. 如果距离上次打印超过指定时间, disruptor线程可能会显式地打印
 */
public class StatManager {
	private final String name;
	private final long sleepMs;
	private final int timeoutTimes;
	private Disruptor<Event> d;

	public StatManager(final String name) {
		this(name, 100L, 10);
	}

	public StatManager(final String name, final long sleepMs, final int timeoutTimes) {
		this.name = Objects.requireNonNull(name);
		this.sleepMs = sleepMs;
		this.timeoutTimes = timeoutTimes;
	}

	/**
	 * Claims a slot, overwrites every field of the reused event, then publishes it; next waits
	 * while all 65536 slots are unconsumed.
	 */
	public void add(final String key, final int field, final long value) {
		final RingBuffer<Event> rb = d.getRingBuffer();
		final long n = rb.next();
		final Event e = rb.get(n);
		e.type = Event.TYPE_DATA;
		e.key = key;
		e.field = field;
		e.value = value;
		rb.publish(n);
	}

	public void start() {
		// Multi-producer ring of 1 << 16 slots. With the defaults, the consumer parks 100 ms at a
		// time and times out after 11 idle parks.
		this.d = new Disruptor<>(Event::new,
				1 << 16,
				new SimpleThreadFactory(this.name),
				ProducerType.MULTI,
				new TimeoutSleepingWaitStrategy(TimeUnit.MILLISECONDS.toNanos(sleepMs), timeoutTimes));
		this.d.handleEventsWith(new Worker(1000L));
		this.d.start();
	}

	public void stop() {
		try {
			// Waits up to one second for queued events to be consumed; on timeout it only prints
			// the stack trace.
			this.d.shutdown(1L, TimeUnit.SECONDS);
		} catch (final TimeoutException e) {
			e.printStackTrace();
		}
	}

	@Data
	private static class Event {
		static final int TYPE_DATA = 0;
		static final int TYPE_PRINT = 1;

		int type;
		String key;
		int field;
		long value;
	}

	@Data
	private static class Entry {
		private IntLongHashMap ilm = new IntLongHashMap();
	}

	private static class Worker implements EventHandler<Event>, TimeoutHandler {
		/**
		 * Only the single consumer thread touches the map and builder, so neither is synchronized.
		 */
		private final Map<String, Entry> map = new HashMap<>();
		private final StringBuilder sb = new StringBuilder();
		private final long intervalMs;
		private long nextPrintTime;

		private Worker(final long intervalMs) {
			this.intervalMs = intervalMs;
			this.nextPrintTime = System.currentTimeMillis() + intervalMs;
		}

		@Override
		public void onEvent(final Event ev, final long sequence, final boolean endOfBatch) throws Exception {
			switch (ev.type) {
				case Event.TYPE_DATA:
					final Entry e = map.computeIfAbsent(ev.key, ignored -> new Entry());
					e.ilm.addToValue(ev.field, ev.value);
					break;
				case Event.TYPE_PRINT:
					print();
					break;
				default:
					break;
			}
		}

		/**
		 * Names come from the Fields registry, so field indexes passed to add are expected to be
		 * registered. One line per key, such as " item=login count=3 fail=1", then the map is
		 * cleared so the next line covers a fresh period.
		 */
		private void print() {
			final String[] fields = Fields.getFields();

			for (final Map.Entry<String, Entry> e : map.entrySet()) {
				sb.setLength(0);
				sb.append(LocalDateTime.now());
				sb.append(" item=");
				sb.append(e.getKey());
				e.getValue().ilm.forEachKeyValue((field, value) -> {
					sb.append(' ');
					sb.append(fields[field]);
					sb.append('=');
					sb.append(value);
				});
				System.out.println(sb);
			}
			map.clear();
		}

		@Override
		public void onTimeout(final long sequence) throws Exception {
			final long now = System.currentTimeMillis();
			// Timeouts can arrive more often than the interval, so it prints only after
			// nextPrintTime has passed and then moves the deadline forward.
			if (now > nextPrintTime) {
				print();
				nextPrintTime = now + intervalMs;
			}
		}
	}

}
