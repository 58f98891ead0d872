package com.velnetor.commons.stat.v2;

public interface Reporter {
	/**
	 * 用于上报统计信息 在上报期间修改对象的属性将由意想不到的结果!!! 在这个方法中修改对象的属性将会产生BUG
	 *
	 * @param data
	 */
	void report(FlushData data);
}
