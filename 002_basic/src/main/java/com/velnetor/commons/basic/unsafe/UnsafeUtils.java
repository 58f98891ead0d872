/*
 * Exposes the JDK's Unsafe instance, read once by reflection from its private theUnsafe field.
 */
package com.velnetor.commons.basic.unsafe;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public final class UnsafeUtils {
	private static final Unsafe UNSAFE;

	static {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			UNSAFE = (Unsafe) f.get(null);
		} catch (ReflectiveOperationException e) {
			// A reflection failure makes class initialization fail, so any later use of this class
			// fails too.
			throw new ExceptionInInitializerError(e);
		}
	}

	private UnsafeUtils() {
	}

	public static Unsafe getUnsafe() {
		return UNSAFE;
	}
}
