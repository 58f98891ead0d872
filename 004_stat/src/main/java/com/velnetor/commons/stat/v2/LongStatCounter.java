package com.velnetor.commons.stat.v2;

import com.velnetor.commons.stat.StringsKey;

import java.util.Objects;

/**
 * 计数器, 涉及对key的编码等细节 对外暴露的接口
 */
public interface LongStatCounter {
	/**
	 * 增加一组统计信息
	 *
	 * @param key
	 * @param values
	 */
	void add(StringsKey key, long[] values);

	/**
	 * 对该计数器的修改结束 将会通知StatManager在必要的时候从统计器中移除取消该统计器
	 */
	void close();

	/**
	 * 获得该LongStatCounter的绑定handler 用于减少性能开销
	 *
	 * @param key 统计的key
	 * @return
	 */
	default Bind bind(StringsKey key) {
		return new Bind(this, key);
	}

	class Bind {
		private final LongStatCounter counter;
		private final StringsKey key;


		private Bind(LongStatCounter counter, StringsKey key) {
			this.counter = Objects.requireNonNull(counter);
			this.key = Objects.requireNonNull(key);
		}

		public void add(long[] values) {
			counter.add(key, values);
		}
	}

}
