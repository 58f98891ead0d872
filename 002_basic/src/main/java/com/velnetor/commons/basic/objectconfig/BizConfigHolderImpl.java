/*
 * Holds a business object bound once from a fixed config and checks it at construction, so an
 * invalid config fails in the constructor. The listener list only records registrations and
 * removals.
 */
package com.velnetor.commons.basic.objectconfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ConfigFactory 创建的 Config 不会变化, 所以绑定时只需映射一次
 */
class BizConfigHolderImpl<T> implements BizConfigHolder<T> {
    private final T value;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    BizConfigHolderImpl(Config config, String jsonPointer, Class<T> clazz) {
        // If the bound object implements BizConfigHooks, validate runs before the value is stored,
        // so a failure leaves no holder behind.
        T value = ConfigFactory.bindOnce(config.get(), jsonPointer, clazz);
        if (value instanceof BizConfigHooks) {
            ((BizConfigHooks) value).validate();
        }
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public void unbind() {
        listeners.clear();
    }

    @Override
    public Runnable listen(Runnable listener) {
        listeners.add(listener);
        // The returned Runnable unregisters just this listener.
        return () -> listeners.remove(listener);
    }
}
