/*
 * Collects long-array samples from named counters and reports their sums once per flush interval.
 * Every counter operation becomes an event on one multi-producer Disruptor ring. Each Worker is
 * its own handler on that ring, sees every event and acts only on those whose index matches its
 * partition, so each counter's buffer is only touched by one thread. A Worker flushes when a batch
 * ends or a wait times out after its next interval boundary has passed, and it packs the non-empty
 * buffers into FlushData for the Reporter. start must be called before events are consumed.
 */
package com.velnetor.commons.stat.v2;

import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.LifecycleAware;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.TimeoutHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.velnetor.commons.basic.concurrent.SimpleThreadFactory;
import com.velnetor.commons.stat.StringsKey;
import com.velnetor.commons.stat.dynamic.TimeoutSleepingWaitStrategy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class StatManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(StatManager.class);
	private final Map<String, LongStatCounterImpl> counters = new ConcurrentHashMap<>();
	private final Disruptor<Event> disruptor;
	private final RingBuffer<Event> ringBuffer;
	private final int workers;
	private final long interval;
	private final Reporter reporter;
	private final String name;

	public StatManager(StatManagerConfig config, Reporter reporter) {
		Objects.requireNonNull(config);
		this.name = Objects.requireNonNull(config.getName());
		this.reporter = Objects.requireNonNull(reporter);
		this.interval = config.getFlushInterval().toMillis();
		disruptor = new Disruptor<>(
			Event::new,
			config.getBufferSize(),
			new SimpleThreadFactory(name),
			ProducerType.MULTI,
			new TimeoutSleepingWaitStrategy(TimeUnit.MILLISECONDS.toNanos(1), 100)
		);
		// With no worker count set, one worker is used per four processors, limited to 1..4. For
		// example, 8 CPUs give 2 workers, 2 CPUs give 0, which becomes 1, and 32 CPUs give 8,
		// which is capped at 4.
		if (config.getWorkers() <= 0) {
			workers = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));
		}
		else {
			workers = config.getWorkers();
		}
		// Each Worker is registered as a separate parallel handler, so every event is delivered to
		// all of them and filtered by index.
		for (int i = 0; i < workers; i++) {
			disruptor.handleEventsWith(new Worker(i));
		}
		disruptor.setDefaultExceptionHandler(new StatExceptionHandler());
		ringBuffer = disruptor.getRingBuffer();
	}

	public static Builder builder(String name) {
		return new Builder(name);
	}

	/**
	 * Synchronized so that two callers with the same name cannot both register a counter; a
	 * duplicate name returns the existing instance. A closed counter is dropped from the map, so
	 * the same name then gets a new counter.
	 */
	public synchronized LongStatCounter create(String name) {
		LongStatCounterImpl exist = this.counters.get(name);
		if (exist != null) {
			return exist;
		}
		// Masking clears the sign bit so the modulo is never negative. For example, a hashCode of
		// -7 becomes 2147483641, and 2147483641 % 4 gives partition 1.
		final int partition = (name.hashCode() & Integer.MAX_VALUE) % workers;
		final LongStatCounterImpl counter = new LongStatCounterImpl(partition, name, this);
		counters.put(name, counter);

		// The add event is published before the counter is returned, so in ring order it comes
		// before any of that counter's data events. Publishing in finally releases the claimed
		// slot even if filling it fails, because an unpublished sequence would stall the
		// consumers.
		final long cursor = ringBuffer.next();
		try {
			Event event = ringBuffer.get(cursor);
			event.index = partition;
			event.type = Event.TYPE_ADD_COUNTER;
			event.counter = counter;
		} finally {
			ringBuffer.publish(cursor);
		}
		return counter;
	}

	/**
	 * The values array is stored as given and summed later on the worker thread.
	 */
	void queue(StringsKey key, long[] values, LongStatCounterImpl counter) {
		long cursor = ringBuffer.next();
		try {
			final Event e = ringBuffer.get(cursor);
			e.index = counter.partition;
			e.type = Event.TYPE_DATA;
			e.key = key;
			e.values = values;
			e.counter = counter;
		} finally {
			ringBuffer.publish(cursor);
		}
	}

	/**
	 * 启动
	 */
	public StatManager start() {
		disruptor.start();
		return this;
	}

	/**
	 * 尝试停止
	 */
	public void stop() {
		// Halting the processors runs each Worker's onShutdown, which makes a final flush.
		disruptor.halt();
	}

	void remove(LongStatCounterImpl counter) {
		// The two-argument remove only deletes the entry while it still maps to this instance, so
		// a newer counter under the same name is kept.
		counters.remove(counter.name, counter);
		long cursor = ringBuffer.next();
		try {
			final Event e = ringBuffer.get(cursor);
			e.index = counter.partition;
			e.type = Event.TYPE_REMOVE_COUNTER;
			e.counter = counter;
		} finally {
			ringBuffer.publish(cursor);
		}
	}

	public static class Builder {
		private StatManagerConfig config = new StatManagerConfig();
		private Reporter reporter;

		private Builder(String name) {
			config.setName(Objects.requireNonNull(name));
		}


		public Builder bufferSize(int bufferSize) {
			config.setBufferSize(bufferSize);
			return this;
		}

		public Builder flushInterval(Duration flushInterval) {
			config.setFlushInterval(flushInterval);
			return this;
		}

		public Builder workers(int workers) {
			config.setWorkers(workers);
			return this;
		}

		public Builder reporter(Reporter reporter) {
			this.reporter = reporter;
			return this;
		}

		public StatManager build() {
			Objects.requireNonNull(reporter);
			return new StatManager(config, reporter);
		}
	}

	/**
	 * Slots are preallocated by the ring and reused, so every publish overwrites type, index and
	 * counter.
	 */
	private static class Event {
		static final int TYPE_DATA = 0;
		static final int TYPE_ADD_COUNTER = 1;
		static final int TYPE_REMOVE_COUNTER = 2;
		int type = TYPE_DATA;
		int index;
		StringsKey key;
		long[] values;
		LongStatCounterImpl counter;

		/**
		 * Drops references so that a reused slot does not keep keys and arrays reachable until it
		 * is overwritten.
		 */
		void clearData() {
			this.key = null;
			this.values = null;
			this.counter = null;
		}
	}

	private class StatExceptionHandler implements ExceptionHandler<Event> {
		@Override
		public void handleEventException(Throwable ex, long sequence, Event event) {
			LOGGER.error("[{}] handleEventException", name, ex);
		}

		@Override
		public void handleOnStartException(Throwable ex) {
			LOGGER.error("[{}] handleOnStartException", name, ex);
		}

		@Override
		public void handleOnShutdownException(Throwable ex) {
			LOGGER.error("[{}] handleOnShutdownException", name, ex);
		}
	}

	/**
	 * Worker线程 有自己的一批常驻的计数器 在flush时先flush自己的计数器的buffer 然后进行打包 上报
	 */
	private class Worker implements EventHandler<Event>, TimeoutHandler, LifecycleAware {
		final int index;
		/**
		 * 缓存的常驻计数器 在flush时则进行对每个计数器进行打包 成为FlushData
		 */
		final List<LongStatCounterImpl> counters = new ArrayList<>();
		/**
		 * 预估的当前时间戳
		 */
		long estimatedTimestamp;
		/**
		 * 下一次执行flush的时间
		 */
		long nextFlushTime;
		/**
		 * 标记当前counters 是否有被标记为删除的
		 */
		boolean removeDeletedCounters;

		Worker(int index) {
			this.index = index;
			this.nextFlushTime = nextFlushTime();
		}

		private long nextFlushTime() {
			// Rounds the current time down to an interval boundary and adds one interval. For
			// example, with an interval of 60000 at time 125000 this gives 180000.
			return (System.currentTimeMillis() / interval) * interval + interval;
		}

		@Override
		public void onEvent(Event e, long sequence, boolean endOfBatch) throws Exception {
			try {
				// Every worker receives every event, so events from other partitions are ignored
				// here.
				if (index != e.index) {
					return;
				}
				if (e.type == Event.TYPE_DATA) {
					try {
						//已移除的计数器不再累加
						if (!e.counter.deleted) {
							e.counter.add0(e.key, e.values);
						}
					} finally {
						e.clearData();
					}
				}
				else if (e.type == Event.TYPE_ADD_COUNTER) {
					counters.add(e.counter);
					e.counter = null;
				}
				else if (e.type == Event.TYPE_REMOVE_COUNTER) {
					// The counter stays in the list until the next flush, so its remaining buffer
					// is still reported.
					e.counter.deleted = true;
					removeDeletedCounters = true;
				}
			} finally {
				// The flush check runs at batch ends, so under steady load flushes still happen
				// without waiting for a timeout.
				if (endOfBatch) {
					maybeFlush();
				}
			}
		}

		private void maybeFlush() {
			estimatedTimestamp = System.currentTimeMillis();
			if (estimatedTimestamp < nextFlushTime) {
				return;
			}
			try {
				flush();
			} finally {
				// Recomputed in finally, so a failing flush or report does not retry on every
				// later event.
				nextFlushTime = nextFlushTime();
			}
		}

		private void flush() {
			//没有计数器，快速返回
			if (counters.isEmpty()) {
				return;
			}
			//用于填充 FlushData
			final long timestamp = nextFlushTime;
			final long now = System.currentTimeMillis();

			final List<FlushData.CounterData> data = new ArrayList<>(counters.size());
			for (LongStatCounterImpl counter : counters) {
				if (!counter.buffer.isEmpty()) {
					data.add(new FlushData.CounterData(counter.name, counter.getAndClear()));
				}
			}
			//被移除的计数器在flush出剩余的buffer之后再清理
			if (removeDeletedCounters) {
				removeDeletedCounters = false;
				counters.removeIf(c -> c.deleted);
			}
			// Runs on the worker thread. If counters exist but all their buffers were empty, an
			// empty list is still reported.
			reporter.report(new FlushData(timestamp, now, data));
		}

		/**
		 * 等待超时时尝试flush
		 *
		 * @param sequence
		 */
		@Override
		public void onTimeout(long sequence) throws Exception {
			// Lets a flush happen while no events arrive.
			maybeFlush();
		}

		@Override
		public void onStart() {
		}

		/**
		 * 停止时flush剩余的buffer
		 */
		@Override
		public void onShutdown() {
			// Flushes whatever is left without checking nextFlushTime.
			flush();
		}
	}


}
