/*
 * Functional callback that receives one finished statistics line as text.
 */
package com.velnetor.commons.stat;

/**
 * 如何打印一条统计日志
 */
@FunctionalInterface
public interface Log {
	void log(String s);
}
