/*
 * Runs a dependency graph so that a node is handed to the consumer only after all its predecessors
 * have acked, with at most maxWip nodes outstanding. add builds id-keyed nodes and adjacency
 * lists. check does a topological sort and restores the counters it consumed once the sort
 * succeeds. execute seeds a ready queue with zero-indegree nodes and enters the inherited drain
 * loop. Acks go into a multi-producer queue, and drainLoop0 turns them into indegree decrements,
 * newly ready nodes and the completion callback, then dispatches ready nodes up to the limit.
 */
package com.velnetor.commons.basic.topology;

import com.velnetor.commons.basic.Ack;
import com.velnetor.commons.basic.drainloop.DrainLoop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jctools.queues.MpscArrayQueue;

public class DrainLoopTopologyExecutor3<N> extends DrainLoop implements TopologyExecutor3<N> {
	private final NodeFunction<N> nf;
	private final Map<String, GNode<N>> nodes = new HashMap<>();
	private final Map<String, List<String>> edges = new HashMap<>();
	/**
	 * Bounded to 65536 entries; ack throws rather than drop a completion when it is full.
	 */
	private final MpscArrayQueue<GNode<N>> ackQ = new MpscArrayQueue<>(64 * 1024);

	private LinkedList<GNode<N>> q;
	private BiConsumer<N, Ack> consumer;
	private Runnable complete;
	/**
	 * Counts processed acks; reaching nodes.size() fires complete.
	 */
	private int ackCount;

	private int maxWip;
	/**
	 * Nodes handed to the consumer but not yet acked; consumeRoots keeps this at or below maxWip.
	 */
	private int wip;

	public DrainLoopTopologyExecutor3(NodeFunction<N> nf, int maxWip) {
		this.nf = nf;
		this.maxWip = maxWip;
	}

	@Override
	public void add(N from, N to) {
		String fromId = nf.id(from);
		String toId = nf.id(to);
		GNode<N> fromNode = nodes.computeIfAbsent(fromId, ignored -> new GNode<>(fromId, from));
		GNode<N> toNode = nodes.computeIfAbsent(toId, ignored -> new GNode<>(toId, to));
		// Duplicate edges raise in and out each time and add the id to the list twice, so later
		// decrements still balance.
		fromNode.out++;
		toNode.in++;
		edges.computeIfAbsent(fromId, ignored -> new ArrayList<>()).add(toId);
	}

	@Override
	public List<N> check() {
		// Kahn's algorithm. For example, a->b and b->c start from a and yield a, b, c, while a->b
		// plus b->a has no root, visits 0 of 2 and throws naming both.
		LinkedList<GNode<N>> q = new LinkedList<>();
		int visited = 0;
		for (GNode<N> gn : nodes.values()) {
			// Saved so the in-place decrements below can be undone for execute.
			gn.inBackup = gn.in;
			gn.outBackup = gn.out;
			if (gn.in == 0) {
				q.addLast(gn);
			}
		}
		LinkedList<N> result = new LinkedList<>();
		while (!q.isEmpty()) {
			GNode<N> gn = q.removeFirst();
			visited++;
			result.add(gn.n);
			List<String> toIdList = edges.get(gn.id);
			if (toIdList != null)
				for (String toId : toIdList) {
					GNode<N> to = nodes.get(toId);
					if (--to.in == 0) {
						q.addLast(to);
					}
				}
		}
		if (visited != nodes.size()) {
			//not dag
			StringBuilder sb = new StringBuilder();
			for (GNode<N> gn : nodes.values()) {
				if (gn.in != 0) {
					sb.append(gn.id).append(',');
				}
			}
			// Drops the trailing comma; whenever visited falls short, some node never reached
			// zero, so the builder is never empty.
			sb.setLength(sb.length() - 1);
			throw new IllegalStateException("not DAG, remain nodes = " + sb);
		}
		for (GNode<N> gn : nodes.values()) {
			gn.in = gn.inBackup;
			gn.out = gn.outBackup;
		}
		return result;
	}

	@Override
	public void execute(BiConsumer<N, Ack> consumer, Runnable complete) {
		this.consumer = consumer;
		this.complete = complete;
		// Roots come from the current in counts, which check must have restored.
		q = new LinkedList<>();
		for (GNode<N> gn : nodes.values()) {
			if (gn.in == 0) {
				q.add(gn);
			}
		}
		drainLoop();
	}

	private void ack(GNode<N> gn) {
		System.out.println("ack");
		if (!ackQ.offer(gn)) {
			throw new IllegalStateException("ack queue is full");
		}
		drainLoop();
	}

	private boolean consumeAcks() {
		for (; ; ) {
			// Runs on the single consumer side of the MPSC queue and drains every ack queued so
			// far.
			GNode<N> gn = ackQ.relaxedPoll();
			if (gn == null) {
				break;
			}
			wip--;
			List<String> toList = edges.get(gn.id);
			if (toList != null) {
				for (String toId : toList) {
					GNode<N> toNode = nodes.get(toId);
					if (--toNode.in == 0) {
						q.addLast(toNode);
					}
				}
			}
			if (++ackCount == nodes.size()) {
				complete.run();
			}
		}
		return true;
	}

	private boolean consumeRoots() {
		for (; ; ) {
			// With maxWip 2 and three roots, two are dispatched and the third waits in q until an
			// ack lowers wip.
			if (wip == maxWip) {
				// saturated: the next ack drains again
				return true;
			}
			GNode<N> gn = q.pollFirst();
			if (gn == null) {
				return true;
			}
			++wip;
			internalExecute(gn);
		}
	}

	@Override
	protected void drainLoop0() {
		for (; ; ) {
			boolean ackEmpty = consumeAcks();
			boolean rootEmpty = consumeRoots();
			if (ackEmpty && rootEmpty) {
				break;
			}
		}
	}

	private void internalExecute(GNode<N> gn) {
		// The ack callback only enqueues and re-enters the drain loop, so all indegree bookkeeping
		// happens inside drainLoop0.
		consumer.accept(gn.n, Ack.once(() -> ack(gn)));
	}

	static class GNode<N> {
		final String id;
		final N n;
		int in;
		int out;

		int inBackup;
		int outBackup;

		GNode(String id, N n) {
			this.id = id;
			this.n = n;
		}
	}
}
