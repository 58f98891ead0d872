/*
 * Formats a time, optional prefix parts, key parts and long or double values into one
 * comma-separated line and passes it to the log, reusing a single buffer that each call clears
 * first.
 */
package com.velnetor.commons.stat;

import java.util.Formatter;
import java.util.Locale;

public class StringPrinter {
	private final Log log;
	private final StringBuilder sb = new StringBuilder();
	private boolean attachTime;

	public StringPrinter(boolean attachTime,
			Log        log) {
		this.attachTime = attachTime;
		this.log = log;
	}

	public void print(String time,
			StringsKey prefix,
			StringsKey key,
			long[] values) {
		sb.setLength(0);
		if (attachTime)
			sb.append(time).append(',');
		if (prefix != null) {
			for (String part : prefix.keys) {
				// Null parts print as empty fields so column positions stay aligned.
				sb.append(part != null ? part : "").append(',');
			}
		}
		for (String part : key.keys) {
			sb.append(part != null ? part : "").append(',');
		}
		for (int i = 0; i < values.length; i++) {
			sb.append(values[i]).append(',');
		}
		// Removes the final comma left by the last appended field.
		sb.setLength(sb.length() - 1);
		log.log(sb.toString());
	}

	public void print(String time,
			StringsKey prefix,
			StringsKey key,
			double[] values) {
		sb.setLength(0);
		if (attachTime)
			sb.append(time).append(',');
		if (prefix != null) {
			for (String part : prefix.keys) {
				sb.append(part != null ? part : "").append(',');
			}
		}
		for (String part : key.keys) {
			sb.append(part != null ? part : "").append(',');
		}

		// Writes into the shared buffer; Locale.ROOT keeps '.' as decimal mark, so 1.234 becomes
		// 1.23 and 2.0 becomes 2.00.
		Formatter f = new Formatter(sb, Locale.ROOT);
		for (int i = 0; i < values.length; i++) {
			f.format("%.2f", values[i]);
			sb.append(',');
		}
		sb.setLength(sb.length() - 1);
		log.log(sb.toString());
	}
}
