/*
 * Factory whose one method builds a DrainLoopAsyncKeySerialExecutor from a config and a task
 * function.
 */
package com.velnetor.commons.asyncexecutor.asynckeyexecutor;

public final class AsyncKeySerialExecutors {
	private AsyncKeySerialExecutors() {
	}

	public static AsyncKeySerialExecutor drainLoop(AsyncKeySerialExecutorConfig config, TaskFunction tf) {
		return new DrainLoopAsyncKeySerialExecutor(config, tf);
	}
}
