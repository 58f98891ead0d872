package com.velnetor.commons.asyncexecutor.asynckeyexecutor;

/**
 * 当某对 key 对应的任务队列又积累了一个新的任务
 * 这里可以实现一个自定义的函数 用于合并掉一些任务
 */
@FunctionalInterface
public interface TaskFunction {
	void compact(KeyQueue kq);
}
