/*
 * Settings for DefaultManager; the scheduler thread count defaults to one.
 */
package com.velnetor.commons.basic.config;

import lombok.Data;

@Data
public class ManagerConfig {
    private int schedulerThreadCount = 1;
}
