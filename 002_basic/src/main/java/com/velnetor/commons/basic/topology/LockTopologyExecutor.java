package com.velnetor.commons.basic.topology;

import com.velnetor.commons.basic.Ack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockTopologyExecutor<N extends TopologyExecutor.Node> implements TopologyExecutor<N> {

	private final Set<N> nodes = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * from => to
	 */
	private final IdentityHashMap<N, List<N>> edges = new IdentityHashMap<>();
	/**
	 * The lock for {@link #q} and {@link #wip}
	 */
	private final Lock lock = new ReentrantLock();
	private final Runnable onComplete;
	private final int maxWip;

	private final LinkedList<N> q = new LinkedList<>();
	private int wip;
	private int ackCount;

	public LockTopologyExecutor(TopologyExecutorConfig config) {
		maxWip = config.getMaxWip();
		onComplete = config.getOnComplete();
	}

	@Override
	public void add(N from, N to) {
		// add to edges
		edges.computeIfAbsent(from, ignored -> new ArrayList<>()).add(to);
		// increase node out
		from.out++;
		// increase node in
		to.in++;
		// add to nodes
		nodes.add(from);
		nodes.add(to);
	}

	@Override
	public List<N> check() {
		// q should not be synchronized since we are doing check before launch
		LinkedList<N> q = new LinkedList<>();
		for (N n : nodes) {
			n.inBackup = n.in;
			n.outBackup = n.out;
			// in should be 0 for roots
			if (n.in == 0) {
				this.q.offerLast(n);
				q.offerLast(n);
			}
		}
		if (q.isEmpty()) {
			throw new IllegalStateException("roots are empty");
		}
		List<N> result = new ArrayList<>();
		// BFS
		while (!q.isEmpty()) {
			N n = q.poll();
			result.add(n);
			List<N> toList = edges.get(n);
			if (toList != null) {
				for (N to : toList) {
					if (--to.in == 0) {
						q.offerLast(to);
					}
				}
			}
		}
		if (result.size() != nodes.size()) {
			throw new IllegalStateException("Not a DAG");
		}
		for (N n : nodes) {
			n.in = n.inBackup;
			n.out = n.outBackup;
		}
		return result;
	}

	/**
	 * {@link #check()} must run before executing, since it queues the roots.
	 */
	@Override
	public void execute() {
		drainLoop();
	}

	/**
	 * Update {@link #wip} and {@link #q} after the {@link N} was executed. and launch the new round.
	 */
	private void ack(N n) {
		lock.lock();
		try {
			wip--;
			List<N> toList = edges.get(n);
			if (toList != null) {
				for (N to : toList) {
					if (--to.in == 0) {
						q.offerLast(to);
					}
				}
			}
			drainLoop();
			++ackCount;
			if (ackCount == nodes.size() && onComplete != null) {
				onComplete.run();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * This loop will consume queue until wip == max wip or queue is empty.
	 */
	private void drainLoop() {
		lock.lock();
		try {
			while ((maxWip <= 0 || wip < maxWip) && !q.isEmpty()) {
				wip++;
				N n = q.pollFirst();
				execute(n);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@link #ack} to current {@link Node} when it was done.
	 */
	private void execute(N n) {
		n.execute(Ack.once(() -> ack(n)));
	}
}
