/*
 * Holds shared constant arrays of ones and zeros; the class cannot be instantiated.
 */
package com.velnetor.commons.stat;

public final class Stats {
	public static final long[] V_1 = new long[] {1};
	public static final long[] V_0_1 = new long[] {0, 1};
	public static final long[] V_1_0 = new long[] {1, 0};
	public static final long[] V_1_1 = new long[] {1, 1};

	private Stats() {
	}
}
