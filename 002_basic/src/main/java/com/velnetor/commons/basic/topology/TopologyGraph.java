/*
 * Runs a node graph in dependency order, bounding concurrency with a semaphore of maxWip permits
 * and reporting completion through a CountDownLatch sized to the node count. consume starts every
 * zero-indegree node. Each node's ack releases a permit and counts down the latch, then, under the
 * object monitor, decrements successor indegrees and starts any successor that reaches zero.
 */
package com.velnetor.commons.basic.topology;

import com.velnetor.commons.basic.Ack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;

public class TopologyGraph<N> {
	private final NodeFunction<N> nf;
	private final Map<String, GNode<N>> nodes = new HashMap<>();
	private final Map<String, List<String>> edges = new HashMap<>();
	private final Semaphore semaphore;
	private int ackCount;

	public TopologyGraph(NodeFunction<N> nf, int maxWip) {
		this.nf = nf;
		semaphore = new Semaphore(maxWip);
	}

	public void add(N from, N to) {
		String fromId = nf.id(from);
		String toId = nf.id(to);
		GNode<N> fromNode = nodes.computeIfAbsent(fromId, ignored -> new GNode<>(fromId, from));
		GNode<N> toNode = nodes.computeIfAbsent(toId, ignored -> new GNode<>(toId, to));
		fromNode.out++;
		toNode.in++;
		edges.computeIfAbsent(fromId, ignored -> new ArrayList<>()).add(toId);
	}

	/**
	 * Callers await the returned latch, which reaches zero after one ack per node.
	 */
	public synchronized CountDownLatch consume(BiConsumer<N, Ack> consumer) {
		CountDownLatch cdl = new CountDownLatch(nodes.size());
		List<GNode<N>> roots = new ArrayList<>();
		for (GNode<N> gn : nodes.values()) {
			if (gn.in == 0) {
				roots.add(gn);
			}
		}
		for (GNode<N> gn : roots) {
			consume(gn, consumer, cdl);
		}
		return cdl;
	}

	private void ack(GNode<N> gn, BiConsumer<N, Ack> consumer, CountDownLatch cdl) {
		System.out.println("ack");
		// Freed before successors are started, so they can take this node's permit.
		semaphore.release();
		cdl.countDown();
		synchronized (this) {
			++ackCount;
			if (ackCount == nodes.size()) {
				System.out.println("done");
			}
			List<String> toList = edges.get(gn.id);
			if (toList != null) {
				for (String toId : toList) {
					GNode<N> toNode = nodes.get(toId);
					if (--toNode.in == 0) {
						consume(toNode, consumer, cdl);
					}
				}
			}
		}
	}

	private void consume(GNode<N> gn, BiConsumer<N, Ack> consumer, CountDownLatch cdl) {
		System.out.println("acquire");
		// Blocks the dispatching thread while maxWip nodes are unacked. For example, with maxWip 1
		// and roots a and b, a runs and b waits until a acks.
		semaphore.acquireUninterruptibly();
		consumer.accept(gn.n, () -> ack(gn, consumer, cdl));
	}

	static class GNode<N> {
		final String id;
		final N n;
		int in;
		int out;

		public GNode(String id, N n) {
			this.id = id;
			this.n = n;
		}
	}
}
