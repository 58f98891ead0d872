/*
 * Sleeps for the given time, swallowing InterruptedException so an interrupt just ends the sleep
 * early without throwing.
 */
package com.velnetor.commons.basic.lang;

import java.util.concurrent.TimeUnit;

public class SleepUtils {
	public static void sleepSecondsSilently(int second) {
		try {
			TimeUnit.SECONDS.sleep(second);
		} catch (InterruptedException ignore) {

		}
	}

	public static void sleepSilently(long mills) {
		try {
			Thread.sleep(mills);
		} catch (InterruptedException ignore) {

		}
	}
}
