/*
 * Array-backed binary min-heap whose ordering and per-node slot tracking come from a NodeFunction.
 * Every move writes the node's new slot back through setIndex, so a caller can pass a node to
 * update after changing its key. Nodes are either bulk-loaded with initPush and ordered once by
 * init, or added one at a time with push.
 */
package com.velnetor.commons.basic.heap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Heap<N> {
	private final List<N> nodes = new ArrayList<>();
	private final NodeFunction<N> nf;

	public Heap(NodeFunction<N> nf) {
		this.nf = Objects.requireNonNull(nf);
	}

	/**
	 * 前提: 数组已设置内容
	 */
	public void init() {
		// Heapifies bottom-up from the last parent; with 10 nodes it sifts indices 4 down to 0,
		// since leaves are already valid heaps.
		for (int i = size() / 2 - 1; i >= 0; i--) {
			siftDown(nodes.get(i));
		}
	}

	public void initPush(N n) {
		nf.setIndex(n, nodes.size());
		nodes.add(n);
	}

	public N peek() {
		return nodes.isEmpty() ? null : nodes.get(0);
	}

	public N pop() {
		final int size = nodes.size();
		if (size == 0) {
			throw new IllegalStateException("heap is empty");
		}
		final N n = nodes.get(0);
		if (size == 1) {
			nodes.clear();
		} else {
			// Taking the last element avoids shifting the list; it fills the root hole and sinks.
			final N last = nodes.remove(size - 1);
			nodes.set(0, last);
			nf.setIndex(last, 0);
			siftDown(last);
		}
		return n;
	}

	public void push(final N n) {
		nf.setIndex(n, nodes.size());
		nodes.add(n);
		siftUp(n);
	}

	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	public int size() {
		return nodes.size();
	}

	public void update(final N n) {
		int oldIndex = nf.getIndex(n);
		siftUp(n);
		//上不动了 或者不能再上移动n了
		//我们依旧需要检查n是否可以下移动
		if (oldIndex == nf.getIndex(n)) {
			siftDown(n);
		}
	}

	private void siftDown(N node) {
		int index = nf.getIndex(node);
		final int ns = nodes.size();
		// Children of i sit at 2i+1 and 2i+2; the smaller child moves up into the hole while it
		// beats node, which is written only once at the end.
		for (int downIndex = (index << 1) + 1; downIndex < ns; downIndex = (downIndex << 1) + 1) {
			N downNode = nodes.get(downIndex);
			final int rightIndex = downIndex + 1;
			if (rightIndex < ns) {
				final N rightNode = nodes.get(rightIndex);
				if (nf.compare(rightNode, downNode) < 0) {
					downIndex = rightIndex;
					downNode = rightNode;
				}
			}
			if (nf.compare(downNode, node) < 0) {
				nodes.set(index, downNode);
				nf.setIndex(downNode, index);
				index = downIndex;
			} else {
				break;
			}
		}
		nodes.set(index, node);
		nf.setIndex(node, index);
	}

	private void siftUp(N node) {
		int index = nf.getIndex(node);
		while (index > 0) {
			// Parent slot: index 5 gives (5-1)>>1 = 2.
			int upIndex = (index - 1) >> 1;
			N upNode = nodes.get(upIndex);
			if (nf.compare(node, upNode) < 0) {
				nodes.set(index, upNode);
				nf.setIndex(upNode, index);
				index = upIndex;
			} else {
				break;
			}
		}
		nodes.set(index, node);
		nf.setIndex(node, index);
	}
}
