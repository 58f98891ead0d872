/*
 * Keeps the running per-key sums for one named counter. add only hands each sample to the
 * manager's ring buffer; the Worker that owns this counter's partition later calls add0 to sum it
 * into buffer and getAndClear to take the buffer at flush time. That Worker also sets deleted when
 * the counter's remove event reaches it.
 */
package com.velnetor.commons.stat.v2;

import com.velnetor.commons.stat.StringsKey;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class LongStatCounterImpl implements LongStatCounter {
	final int partition;
	final String name;
	final StatManager manager;
	/**
	 * 该计数器已被移除 Worker会在下一次flush之后将其从常驻计数器中清理
	 */
	boolean deleted;
	/**
	 * 用于收集统计信息的buffer 由于对该buffer的修改只在Worker线程中进行 所以不需要一些其他同步操作
	 */
	Map<StringsKey, long[]> buffer = new HashMap<>();

	LongStatCounterImpl(int partition, String name, StatManager manager) {
		this.partition = partition;
		this.name = Objects.requireNonNull(name);
		this.manager = Objects.requireNonNull(manager);
	}

	/**
	 * 投递到ringBuffer中 由worker线程进行累加
	 *
	 * @param key
	 * @param values
	 */
	@Override
	public void add(StringsKey key, long[] values) {
		manager.queue(key, values, this);
	}

	/**
	 * 通知Manager移除该计数器 移除事件通过ringBuffer投递给对应的Worker
	 */
	@Override
	public void close() {
		if (!deleted) {
			manager.remove(this);
		}
	}

	/**
	 * 执行累加操作, 将values中的数据累加到当前的buffer中
	 *
	 * @param key
	 * @param values
	 */
	void add0(StringsKey key, long[] values) {
		// The first array seen for a key fixes that key's length. For example, {1,2} creates {0,0}
		// and sums it to {1,2}, and a later {3,4} gives {4,6}. A later {5}, whose length differs,
		// is dropped.
		long[] v = buffer.get(key);
		if (v == null) {
			v = new long[values.length];
			buffer.put(key, v);
		}
		else if (v.length != values.length) {
			//skip the mismatch one
			return;
		}
		for (int i = 0; i < v.length; i++) {
			v[i] += values[i];
		}
	}

	/**
	 * Swaps in a fresh map, so the returned map can go to the reporter while later add0 calls fill
	 * the new one.
	 */
	Map<StringsKey, long[]> getAndClear() {
		final Map<StringsKey, long[]> buffer = this.buffer;
		this.buffer = new HashMap<>();
		return buffer;
	}

}
