/*
 * Four MPSC queues feed a cascade: each Action1 yields two Action2, each Action2 yields two
 * Action3, and Action3 items are admitted only while wip is below maxWip (4). drainLoop0 runs all
 * four consumers in rounds until a whole round reports no change. An ack either hands its freed
 * slot to a queued Action3 or decrements wip.
 */
package com.velnetor.commons.basic.drainloop;

import org.jctools.queues.MpscChunkedArrayQueue;

@SuppressWarnings("all")
public class DrainLoopDemo extends DrainLoop {
	private static class Action1 {

	}

	private static class Action2 {

	}

	private static class Action3 {

	}

	private static class Action3Ack {

	}

	private final MpscChunkedArrayQueue<Action1> a1q;
	private final MpscChunkedArrayQueue<Action2> a2q;
	private final MpscChunkedArrayQueue<Action3> a3q;
	private final MpscChunkedArrayQueue<Action3Ack> a3Ack;
	private int maxWip;
	private int wip;

	public DrainLoopDemo() {
		a1q = new MpscChunkedArrayQueue<>(65536);
		a2q = new MpscChunkedArrayQueue<>(65536);
		a3q = new MpscChunkedArrayQueue<>(65536);
		a3Ack = new MpscChunkedArrayQueue<>(65536);
		maxWip = 4;
	}

	@Override
	protected void drainLoop0() {
		for (; ; ) {
			// The |= keeps every consumer running each round; consumeA3 and consumeA3Ack always
			// return false, so the loop ends once a round finds the first two queues empty.
			boolean changed = false;
			changed |= consumeA1();
			changed |= consumeA2();
			changed |= consumeA3();
			changed |= consumeA3Ack();

			if (!changed) {
				break;
			}
		}
	}

	private boolean consumeA1() {
		boolean changed = false;
		for (; ; ) {
			Action1 a1 = a1q.relaxedPoll();
			if (a1 == null) {
				return changed;
			}
			changed = true;
			for (int i = 0; i < 2; i++)
				a2q.offer(new Action2());
		}
	}

	private boolean consumeA2() {
		boolean changed = false;
		for (; ; ) {
			Action2 a2 = a2q.relaxedPoll();
			if (a2 == null) {
				return changed;
			}
			changed = true;
			for (int i = 0; i < 2; i++)
				a3q.offer(new Action3());
		}
	}

	private boolean consumeA3() {
		// Admits queued items while slots remain; with wip 3 one item is taken and wip reaches 4,
		// and the rest stay queued.
		for (; wip < maxWip; ) {
			Action3 a3 = a3q.relaxedPoll();
			if (a3 == null)
				return false;
			wip++;
		}
		return false;
	}

	private boolean consumeA3Ack() {
		for (;;) {
			final Action3Ack ack = a3Ack.relaxedPoll();
			if (ack == null)
				return false;
			// 有排队的任务时, 直接把名额让给它
			final Action3 a3 = a3q.relaxedPoll();
			if (a3 != null)
				continue;

			// Nothing is waiting, so the slot is released.
			wip--;
		}
	}

	public void a3Ack() {
		a3Ack.offer(new Action3Ack());
		// The ack is queued before the loop runs, so this pass sees it.
		drainLoop();
	}
}
