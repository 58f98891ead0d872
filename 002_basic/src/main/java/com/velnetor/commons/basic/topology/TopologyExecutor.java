package com.velnetor.commons.basic.topology;

import com.velnetor.commons.basic.Ack;

import java.util.List;

/**
 * Executes the nodes of a DAG: a node runs only after all its parents acked.
 */
public interface TopologyExecutor<N extends TopologyExecutor.Node> {
	/**
	 * Add an edge: {@code to} depends on {@code from}.
	 */
	void add(N from, N to);

	/**
	 * @return the nodes in topological order
	 * @throws IllegalStateException if the graph is not a DAG
	 */
	List<N> check();

	void execute();

	abstract class Node {
		int in;
		int out;
		int inBackup;
		int outBackup;

		/**
		 * Run this node, then {@link Ack#ack()} when done.
		 */
		public abstract void execute(Ack ack);
	}
}
