/*
 * Lombok-generated accessors for the executor's concurrency limit and completion callback.
 */
package com.velnetor.commons.basic.topology;

import lombok.Data;

@Data
public class TopologyExecutorConfig {
	private int maxWip;
	private Runnable onComplete;
}
