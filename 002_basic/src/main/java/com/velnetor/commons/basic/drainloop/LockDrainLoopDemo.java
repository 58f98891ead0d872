/*
 * Lock-based form of the same cascade: a1 calls a2 twice and a2 calls a3 once, all under one
 * ReentrantLock, whose reentrancy lets these nested calls take it again. a3 queues its item, then
 * takes queued items while wip is below maxWip. a3Ack hands its slot to the oldest queued item or,
 * if none wait, decrements wip.
 */
package com.velnetor.commons.basic.drainloop;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("all")
public class LockDrainLoopDemo {
	private static class Action1 {

	}

	private static class Action2 {

	}

	private static class Action3 {

	}

	private final Lock lock = new ReentrantLock();
	private final LinkedList<Action3> a3q = new LinkedList<>();
	private int maxWip = 4;
	private int wip;

	public void a1(Action1 a1) {
		lock.lock();
		try {
			for (int i = 0; i < 2; i++) {
				a2(new Action2());
			}
		} finally {
			lock.unlock();
		}
	}

	public void a2(Action2 a2) {
		lock.lock();
		try {
			a3(new Action3());
		} finally {
			lock.unlock();
		}
	}

	public void a3(Action3 a3) {
		lock.lock();
		try {
			a3q.offer(a3);
			while (wip < maxWip) {
				if (a3q.isEmpty()) {
					break;
				}
				wip++;
				a3 = a3q.removeFirst();
			}
		} finally {
			lock.unlock();
		}
	}

	public void a3Ack() {
		lock.lock();
		try {
			if (!a3q.isEmpty()) {
				final Action3 action = a3q.removeFirst();
			} else {
				wip--;
			}
		} finally {
			lock.unlock();
		}
	}
}
