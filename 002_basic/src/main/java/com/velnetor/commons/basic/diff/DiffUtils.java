/*
 * Sorts the items of two collections, or the entries of two maps, into left-only, right-only and
 * shared groups by passing each one to a callback. Both methods scan left first and send shared
 * items to the intersection callback during that pass. They then scan right and report only what
 * left lacks, so each shared item is reported once, in left's iteration order.
 */
package com.velnetor.commons.basic.diff;

import com.velnetor.commons.basic.function.TriConsumer;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class DiffUtils {
	private DiffUtils() {

	}

	public static <T> void diff(Iterable<T> left, Iterable<T> right,
							   Predicate<T> leftContain,
							   Predicate<T> rightContain,
							   Consumer<T> leftOnly,
							   Consumer<T> rightOnly,
							   Consumer<T> intersection) {
		for (T t : left) {
			if (rightContain.test(t)) {
				intersection.accept(t);
			} else {
				leftOnly.accept(t);
			}
		}
		for (T t : right) {
			if (!leftContain.test(t)) {
				rightOnly.accept(t);
			}
		}
	}

	public static <K, V> void diff2(Map<K, V> left, Map<K, V> right,
								   BiConsumer<K, V> leftOnly,
								   BiConsumer<K, V> rightOnly,
								   TriConsumer<K, V, V> intersection) {
		for (final Map.Entry<K, V> e : left.entrySet()) {
			final K k = e.getKey();
			final V v = e.getValue();
			if (right.containsKey(k)) {
				// The shared callback gets the left value first, then right's value for the same
				// key.
				intersection.accept(k, v, right.get(k));
			} else {
				leftOnly.accept(k, v);
			}
		}
		for (final Map.Entry<K, V> e : right.entrySet()) {
			if (!left.containsKey(e.getKey())) {
				rightOnly.accept(e.getKey(), e.getValue());
			}
		}
	}
}
