/*
 * Holds stat manager settings with defaults; Lombok @Data generates accessors.
 */
package com.velnetor.commons.stat.v2;

import java.time.Duration;

import lombok.Data;

@Data
public class StatManagerConfig {
	/**
	 * 1 << 20 equals 1048576.
	 */
	private int bufferSize = 1 << 20;
	private String name = "StatManagerV2";
	private Duration flushInterval = Duration.ofMinutes(1);
	private int workers = 0;
}
