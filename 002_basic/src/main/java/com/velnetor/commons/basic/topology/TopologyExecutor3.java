/*
 * Contract: add edges, validate order with check, then run via execute.
 */
package com.velnetor.commons.basic.topology;

import com.velnetor.commons.basic.Ack;

import java.util.List;
import java.util.function.BiConsumer;

@Deprecated
public interface TopologyExecutor3<N> {
	void add(N from, N to);

	List<N> check();

	void execute(BiConsumer<N, Ack> consumer, Runnable complete);
}
