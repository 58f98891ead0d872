/*
 * Pairs a key with its Ack task; the constructor always sets type to 0.
 */
package com.velnetor.commons.asyncexecutor.asynckeyexecutor;

import com.velnetor.commons.basic.Ack;

import java.util.function.Consumer;

class Action {
	final int type;
	final Object key;
	final Consumer<Ack> task;

	public Action(Object key, Consumer<Ack> task) {
		this.type = 0;
		this.key = key;
		this.task = task;
	}
}
