/*
 * Runs tasks in order per key, concurrently across different keys.
 */
package com.velnetor.commons.concurrent;

/**
 * 比如,向相同的goods_id发送多个消息,顺序不能乱(但不同的goodsId直接可以并发执行) 如果指定相同的key,则任务会按顺序执行 如果key不同,则可能会并发
 */
public interface KeyedExecutor<Key> {
	void execute(Key key, Runnable task);
}
