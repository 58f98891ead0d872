/*
 * Merges an ordered list of child configs into one read-only view, and rebuilds that view when a
 * child fires an event or when a child is added or removed. Each change builds a fresh State
 * snapshot under lock(), swaps it into a volatile field, then calls fireChange. Reads go straight
 * to the current snapshot without locking. Every child must share this composite's manager, and
 * one shared ChildListener is registered on each child so that it can be detached again on
 * removal.
 */
package com.velnetor.commons.basic.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultCompositeConfig extends AbstractConfig implements Config.Composite {
    //状态
    private volatile State state = new State(Collections.emptyList());
    private final ChildListener childListener = new ChildListener();

    /**
     * 空的组合
     *
     * @param manager
     */
    public DefaultCompositeConfig(Manager manager) {
        super(manager);
        state = new State(Collections.emptyList());
    }

    public DefaultCompositeConfig(Manager manager, Config... configs) {
        super(manager);
        List<Child> children = new ArrayList<>(configs.length);
        lock();
        try {
            // Every config is checked before any listener is attached, so a config from another
            // manager throws without leaving listeners on the earlier children.
            for (Config config : configs) {
                if (config.manager() != manager) {
                    throw new IllegalArgumentException();
                }
                Child child = new Child(config, childListener);
                children.add(child);
            }
            for (Child c : children) {
                c.listen();
            }
            state = new State(children);
        } finally {
            unlock();
        }
    }

    public DefaultCompositeConfig(Manager manager, List<Config> configs) {
        super(manager);
        List<Child> children = new ArrayList<>(configs.size());
        lock();
        try {
            for (Config config : configs) {
                if (config.manager() != manager) {
                    throw new IllegalArgumentException();
                }
                Child child = new Child(config, childListener);
                children.add(child);
            }
            for (Child c : children) {
                c.listen();
            }
            state = new State(children);
        } finally {
            unlock();
        }
    }

    public void addFirst(Config config) {
        add(config, true);
    }

    public void addLast(Config config) {
        add(config, false);
    }

    @Override
    public Map<String, String> asMap() {
        return state.merged;
    }

    @Override
    public String getString(String key) {
        return state.merged.get(key);
    }

    /**
     * 返回所有子配置
     *
     * @return
     */
    @Override
    public List<Config> children() {
        return state.childrenConfigs;
    }

    /**
     * 如果某个子配置不想接收变化了, 或者认为这特定的子配置比较垃圾了(garbage), 可以将它移除
     *
     * @param config
     */
    public void remove(Config config) {
        lock();
        try {
            State oldState = state;
            // The lookup is by identity; a config that is not a child is ignored, and no event
            // fires.
            Child child = oldState.findChild(config);
            if (child == null) {
                return;
            }
            child.unListen();
            List<Child> newConfigs = new ArrayList<>(oldState.children);
            newConfigs.remove(child);
            state = new State(newConfigs);
            fireChange();
        } finally {
            unlock();
        }
    }

    private void add(Config config, boolean first) {
        // Checked before locking; the same instance already present as a child is rejected below
        // with IllegalStateException.
        if (config.manager() != manager) {
            throw new IllegalArgumentException("");
        }
        lock();
        try {
            State oldState = state;

            Child child = oldState.findChild(config);
            if (child != null) {
                throw new IllegalStateException("duplicated config");
            }

            child = new Child(config, childListener);
            child.listen();

            List<Child> newConfigs = new ArrayList<>(oldState.children.size() + 1);
            // Order sets precedence: addFirst puts the config where every later child overrides
            // its keys, and addLast lets it override all the others.
            if (first) {
                newConfigs.add(child);
                newConfigs.addAll(oldState.children);
            } else {
                newConfigs.addAll(oldState.children);
                newConfigs.add(child);
            }

            state = new State(newConfigs);
            fireChange();
        } finally {
            unlock();
        }
    }

    private void onChildChange() {
        lock();
        try {
            State oldState = state;
            // The children stay the same, but State re-reads each child's asMap, so the merged
            // view picks up the changed child's new values.
            state = new State(oldState.children);
            fireChange();
        } finally {
            unlock();
        }
    }

    /**
     * An immutable snapshot of the children, their configs and the merged map, always rebuilt
     * together so the three stay consistent.
     */
    private static class State {
        final Map<String, String> merged;
        final List<Child> children;
        final List<Config> childrenConfigs;

        State(List<Child> children) {
            this.children = Collections.unmodifiableList(new ArrayList<>(children));
            this.childrenConfigs = new ArrayList<>(children.size());
            Map<String, String> merged = new HashMap<>();
            for (Child child : children) {
                childrenConfigs.add(child.config);
                // Later children overwrite earlier ones: with A {k=1} followed by B {k=2}, merged
                // k is 2.
                merged.putAll(child.config.asMap());
            }
            this.merged = Collections.unmodifiableMap(merged);
        }

        /**
         * Compares by reference, not equals, so two equal but distinct configs count as different
         * children.
         */
        public Child findChild(Config config) {
            for (Child child : children) {
                if (child.config == config) {
                    return child;
                }
            }
            return null;
        }
    }

    /**
     * 内部的子 Config 对象
     */
    public class Child {
        final Config config;
        final Listener listener;

        public Child(Config config, Listener listener) {
            this.config = config;
            this.listener = listener;
        }

        public void listen() {
            config.addListener(listener);
        }

        public void unListen() {
            config.removeListener(listener);
        }
    }

    /**
     * A single instance is shared by all children, so removeListener in unListen receives the same
     * object that listen registered.
     */
    private class ChildListener implements Listener {
        @Override
        public void onEvent(Event event) {
            onChildChange();
        }
    }
}
