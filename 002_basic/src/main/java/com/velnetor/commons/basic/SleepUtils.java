/*
 * Delegates sleepSilently to the lang package's SleepUtils of the same name.
 */
package com.velnetor.commons.basic;

public class SleepUtils {
    public static void sleepSilently(long mills) {
        com.velnetor.commons.basic.lang.SleepUtils.sleepSilently(mills);
    }
}
