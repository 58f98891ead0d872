/*
 * Joins a time, the entry's key parts and its long values into one comma-separated line for the
 * log, reusing one buffer.
 */
package com.velnetor.commons.stat;

final class GaugePrinter {
    private final StringBuilder sb = new StringBuilder();
    private Log log;

    GaugePrinter(Log log) {
        this.log = log;
    }

    void print(String time,
               PrintItem e) {
        sb.setLength(0);
        sb.append(time).append(',');
        for (String k : e.key.keys) {
            sb.append(k).append(',');
        }
        for (long v : e.values) {
            sb.append(v).append(',');
        }
        // Drops the trailing comma; the comma after the time means there is always one.
        sb.setLength(sb.length() - 1);
        log.log(sb.toString());
    }
}
