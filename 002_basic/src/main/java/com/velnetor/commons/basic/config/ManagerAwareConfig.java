package com.velnetor.commons.basic.config;

//表示一类特殊的 Config, 他们都由 Manager 所创建, 且在内部与 Manager 有联系
public interface ManagerAwareConfig {

}
