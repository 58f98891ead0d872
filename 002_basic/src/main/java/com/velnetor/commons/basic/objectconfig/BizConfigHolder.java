/*
 * Supplier of a bound config value that can also be unbound and observed through listen.
 */
package com.velnetor.commons.basic.objectconfig;

import java.util.function.Supplier;

public interface BizConfigHolder<T> extends Supplier<T> {
	@Override
	T get();

	/**
	 * 取消当前绑定
	 */
	void unbind();

	/**
	 * 监听当前绑定
	 */
	Runnable listen(Runnable listener);
}
