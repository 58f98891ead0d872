/*
 * Process-wide registry that gives each distinct field name a dense integer index, starting at 0
 * in registration order. Writes are serialized and publish a fresh array copy through a volatile
 * field, so get and getFields read without locking.
 */
package com.velnetor.commons.stat.dynamic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Fields {
	private static final Map<String, Integer> fieldMap = new HashMap<>();
	private static volatile String[] fields = new String[0];

	/**
	 * 注册一个字段 返回其索引
	 *
	 * @param field
	 *            字段名
	 */
	public static synchronized int register(final String field) {
		Objects.requireNonNull(field);
		Integer index = fieldMap.get(field);
		if (index != null) {
			return index;
		}
		// The new index equals the count of earlier names: "a" gets 0, "b" gets 1, and "a" again
		// returns 0.
		index = fieldMap.size();
		fieldMap.put(field, index);
		final String[] cpy = Arrays.copyOf(fields, fields.length + 1);
		cpy[index] = field;
		fields = cpy;
		return index;
	}

	public static String[] getFields() {
		return fields;
	}

	public static String get(final int index) {
		if (index < 0) {
			return null;
		}
		final String[] fields = Fields.fields;
		// Out-of-range indexes, negative or too large, return null instead of throwing.
		if (index >= fields.length) {
			return null;
		}
		return fields[index];
	}
}
