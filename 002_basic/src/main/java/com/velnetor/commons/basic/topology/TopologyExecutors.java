/*
 * Static factories for TopologyExecutor. lockBased builds a LockTopologyExecutor from the config,
 * and drainLoop throws UnsupportedOperationException.
 */
package com.velnetor.commons.basic.topology;

public final class TopologyExecutors {
	private TopologyExecutors() {

	}

	public static <N extends TopologyExecutor.Node> TopologyExecutor<N> lockBased(TopologyExecutorConfig config) {
		return new LockTopologyExecutor<>(config);
	}

	public static <N extends TopologyExecutor.Node> TopologyExecutor<N> drainLoop(TopologyExecutorConfig config) {
		throw new UnsupportedOperationException();
	}
}
