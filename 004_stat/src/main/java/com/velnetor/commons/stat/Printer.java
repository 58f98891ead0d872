package com.velnetor.commons.stat;

/**
 * 如何打印K对应的values
 *
 * @param <K> key的类型
 */
@FunctionalInterface
public interface Printer<K> {
	void print(String time,
		K key,
		long[] values);
}
