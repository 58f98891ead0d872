/*
 * Implements a consistent-hash ring. Each node gets vNodeCount virtual nodes, keyed by hash in a
 * TreeMap. select takes the first key at or above the hash and wraps to the lowest key. update
 * builds a new immutable State and swaps it in through a volatile field, so readers never lock.
 */
package com.velnetor.commons.basic.consistenthash;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class DefaultConsistentHash<N> implements ConsistentHash<N> {
	private final int vNodeCount;
	private final NodeFunction<N> nodeFunction;

	// 采用读写分离 用户读时无需加锁
	private volatile State state=new State(Collections.emptyList());

	/**
	 * 创建一个空的一致性hash算法.
	 */
	public DefaultConsistentHash(int vNodeCopyCount, NodeFunction<N> nodeFunction) {
		this.vNodeCount = vNodeCopyCount;
		this.nodeFunction = Objects.requireNonNull(nodeFunction);
	}

	/**
	 * @param vNodeCount   应该大于零
	 */
	public DefaultConsistentHash(int vNodeCount, NodeFunction<N> nodeFunction, List<N> initNodes) {
		this.vNodeCount = vNodeCount;
		this.nodeFunction = Objects.requireNonNull(nodeFunction);
		update(initNodes);
	}

	@Override
	public N select(int hash) {
		// Reading the field once keeps tree and min from the same snapshot even if update runs
		// concurrently.
		State state = this.state;

		TreeMap<Integer, VNode<N>> tree = state.tree;
		if (tree.isEmpty()) {
			return null;
		}
		Map.Entry<Integer, VNode<N>> e = tree.ceilingEntry(hash);
		if (e != null) {
			return e.getValue().node;
		}
		// Wraparound. With keys 10 and 50, hash 30 selects key 50's node and hash 60 selects key
		// 10's node.
		return state.min.node;
	}

	@Override
	public Stat stat() {
		State state = this.state;
		Stat stat = new Stat();
		stat.setNodeSize(state.nodes.size());
		stat.setVnodeSize(state.tree.size());
		return stat;
	}

	public List<N> getNodes() {
		return this.state.nodes;
	}

	public void update(List<N> nodes) {
		this.state=new State(nodes);
	}

	/**
	 * On a hash collision, the winner is decided by NodeFunction.compare and then by virtual
	 * index, so the result doesn't depend on insertion order.
	 */
	private int compare(VNode<N> a, VNode<N> b) {
		int r = nodeFunction.compare(a.node, b.node);
		if (r != 0) {
			return r;
		}
		return Integer.compare(a.vIndex, b.vIndex);
	}

	private class State {
		private final List<N> nodes;
		private final TreeMap<Integer, VNode<N>> tree = new TreeMap<>();
		private final VNode<N> min;

		State(List<N> nodes) {
			// The list is copied, so later changes to the caller's list leave the snapshot
			// unchanged.
			this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));

			for (N node : nodes) {
				int nodeHash = nodeFunction.hash(node);
				for (int i = 0; i < vNodeCount; i++) {
					VNode<N> vNode = new VNode<>(node, nodeHash, i);
					// 如果hash冲突 则尝试从中选择一个
					tree.merge(vNode.hash, vNode, (a, b) -> {
						if (compare(a, b) < 0) {
							return a;
						}
						return b;
					});
				}
			}

			// 写入min
			Map.Entry<Integer, VNode<N>> first = tree.firstEntry();
			// min is null only when the tree is empty, a case select handles before reading min.
			min = first != null ? first.getValue() : null;
		}
	}
}
