/*
 * Runs tasks sharing a key one at a time in arrival order, while different keys may run
 * concurrently on the wrapped executor. The first task for an absent key registers a Queue and
 * submits a drain job; later tasks join its pending list, and the drain removes the map entry
 * under the shared lock once nothing is pending.
 */
package com.velnetor.commons.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyedExecutorImpl<Key> implements KeyedExecutor<Key> {
	private static final Logger log = LoggerFactory.getLogger(KeyedExecutorImpl.class);
	private final Executor executor;
	private final Lock lock = new ReentrantLock();
	final Map<Key, Queue> queues = new HashMap<>();

	public KeyedExecutorImpl(Executor executor) {
		this.executor = Objects.requireNonNull(executor);
	}

	@Override
	public void execute(Key key, Runnable task) {
		lock.lock();
		try {
			Queue queue = queues.get(key);
			if (queue == null) {
				queue = new Queue(key);
				queues.put(key, queue);
				Queue finalQueue = queue;
				// Only this path submits work, so each key has at most one drain job at a time.
				executor.execute(() -> finalQueue.drain(task));
			} else {
				if (queue.pending == null) {
					queue.pending = new LinkedBlockingQueue<>();
				}
				queue.pending.add(task);
			}
		} finally {
			lock.unlock();
		}
	}

	private boolean remove(Queue queue) {
		lock.lock();
		try {
			// Checking and removing under the lock that execute holds means a new task either
			// lands in pending or starts a fresh Queue.
			if (queue.pending != null && !queue.pending.isEmpty()) {
				return false;
			}
			queues.remove(queue.key);
			return true;
		} finally {
			lock.unlock();
		}
	}

	private class Queue {
		final Key key;
		LinkedBlockingQueue<Runnable> pending;

		Queue(Key key) {
			this.key = key;
		}

		void drain(Runnable first) {
			run(first);
			if (remove(this)) {
				return;
			}
			while (true) {
				Runnable r = pending.poll();
				if (r != null) {
					run(r);
				} else {
					if (remove(this)) {
						return;
					}
				}
			}
		}

		void run(Runnable task) {
			try {
				task.run();
			} catch (Exception e) {
				log.error("run error", e);
			}
		}
	}
}
