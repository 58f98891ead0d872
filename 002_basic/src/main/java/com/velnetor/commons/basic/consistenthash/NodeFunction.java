package com.velnetor.commons.basic.consistenthash;

/**
 * 一致性hash中每个节点的接口. 由用户自行选择实现
 */
public interface NodeFunction<N> {
	/**
	 * 比较哪个节点更加优先. 如果内部节点的数量大于1 则会根据这里定义的函数选择最优的
	 */
	int compare(N a, N b);

	/**
	 * 为该节点做hash
	 */
	int hash(N node);
}
