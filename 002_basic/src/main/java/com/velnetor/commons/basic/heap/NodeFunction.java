package com.velnetor.commons.basic.heap;

/**
 * 和节点相关的函数, 完成节点比较, 获取节点下标, 设置节点下标
 */
public interface NodeFunction<N> {

	/**
	 * 比较两个节点 返回结果的含义类比 {@link Integer#compare(int, int)}
	 */
	int compare(N a, N b);

	/**
	 * 返回节点的下标, 其用途有两个
	 * 1. 保存在节点数组中的实际下标
	 * 2. 辅助 heap 完成堆操作
	 */
	int getIndex(N n);

	void setIndex(N n, int i);
}
