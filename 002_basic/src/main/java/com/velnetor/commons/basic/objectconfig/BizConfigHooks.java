package com.velnetor.commons.basic.objectconfig;

/**
 * 当一个 "绑定" 产生后, 绑定在被真正使用之前, 可以进行一部分校验
 */
public interface BizConfigHooks {
	/**
	 * 自定义校验
	 */
	default void validate() {

	}
}
