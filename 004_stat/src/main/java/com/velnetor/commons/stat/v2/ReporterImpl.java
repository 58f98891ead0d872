/*
 * Writes every counter's per-key stats from a flush to the log, one info line per key, each
 * prefixed by how long after the flush timestamp the data was generated.
 */
package com.velnetor.commons.stat.v2;

import com.velnetor.commons.stat.StringsKey;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReporterImpl implements Reporter {
	private static final Logger LOGGER = LoggerFactory.getLogger(ReporterImpl.class);

	@Override
	public void report(FlushData data) {
		// For example, generated at 1500 and timestamped 1000 gives a delay of 500.
		final long delay = data.getGeneratedTimestamp() - data.getTimestamp();
		for (final FlushData.CounterData cd : data.getData()) {
			for (final Map.Entry<StringsKey, long[]> e : cd.stats.entrySet()) {
				LOGGER.info("{} {},{},{}", delay, cd.name, e.getKey(), e.getValue());
			}
		}
	}
}
