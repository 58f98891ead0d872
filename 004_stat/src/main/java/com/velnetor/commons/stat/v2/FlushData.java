/*
 * Snapshot produced by one flush and handed to a Reporter: the flush time, the actual generation
 * time and per-counter stats.
 */
package com.velnetor.commons.stat.v2;

import com.velnetor.commons.stat.StringsKey;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 一次flush的数据 交给Reporter上报
 */
@Getter
@AllArgsConstructor
public class FlushData {
	/**
	 * 本次flush对应的时间点
	 */
	private final long timestamp;
	/**
	 * 实际生成的时间
	 */
	private final long generatedTimestamp;
	private final List<CounterData> data;

	/**
	 * Name of one counter and its values for each StringsKey.
	 */
	@AllArgsConstructor
	public static class CounterData {
		public final String name;
		public final Map<StringsKey, long[]> stats;
	}
}
