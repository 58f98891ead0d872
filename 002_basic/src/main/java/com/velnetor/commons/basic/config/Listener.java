/*
 * Callback that receives an Event; composites register one on each child.
 */
package com.velnetor.commons.basic.config;

public interface Listener {
    void onEvent(Event event);
}
