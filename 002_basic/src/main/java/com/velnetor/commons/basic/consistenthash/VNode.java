/*
 * Virtual node on the hash ring, whose position comes from running the node hash and copy index
 * through the fmix32 mixer.
 */
package com.velnetor.commons.basic.consistenthash;

/**
 * 虚拟节点: 每个节点在环上的一份拷贝
 */
class VNode<N> {
	final N node;
	final int hash;
	final int vIndex;

	VNode(N node, int nodeHash, int vIndex) {
		this.node = node;
		this.vIndex = vIndex;
		// 打散节点hash与拷贝下标, 让同一节点的拷贝分布在整个int范围
		this.hash = mix(mix(nodeHash) + vIndex * 0x9E3779B9);
	}

	/**
	 * murmur3 的 fmix32
	 */
	private static int mix(int h) {
		h ^= h >>> 16;
		h *= 0x85EBCA6B;
		h ^= h >>> 13;
		h *= 0xC2B2AE35;
		h ^= h >>> 16;
		return h;
	}
}
