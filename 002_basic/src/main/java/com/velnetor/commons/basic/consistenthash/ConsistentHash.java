/*
 * Interface for picking a node from an int hash, plus node and virtual-node counts.
 */
package com.velnetor.commons.basic.consistenthash;

import lombok.Data;

/**
 * 一致性hash算法的接口. 从hash值选择一个节点.
 */
public interface ConsistentHash<N> {
	/**
	 * 选择节点
	 */
	N select(int hash);

	Stat stat();

	@Data
	class Stat {
		private int nodeSize;
		private int vnodeSize;
	}
}
