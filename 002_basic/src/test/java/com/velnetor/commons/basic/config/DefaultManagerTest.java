/*
 * Checks DefaultManager and the configs it creates: map configs from four sources with typed
 * getters, mutable configs that notify listeners, and composite configs where later children
 * override earlier ones. It also covers the manager's lock and scheduler. JUnit's default
 * lifecycle gives each test a fresh manager, and each test that asks for one gets its own TempDir.
 */
package com.velnetor.commons.basic.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultManagerTest {
    private final DefaultManager manager = new DefaultManager();

    @Test
    void mapConfigsFromEverySourceWithTypedGetters(@TempDir Path dir) throws Exception {
        // The same five keys as text, map and Properties, so all four sources must give an equal
        // asMap.
        String text = "i=1\nl=2\nd=1.5\nb=true\ns=x\n";
        Map<String, String> map = Map.of("i", "1", "l", "2", "d", "1.5", "b", "true", "s", "x");
        Properties properties = new Properties();
        properties.putAll(map);
        Path file = Files.write(dir.resolve("a.properties"), text.getBytes(StandardCharsets.UTF_8));
        List<Config> configs = List.of(manager.createMapConfig(map), manager.createMapConfig(properties),
                manager.createMapConfig(file.toFile()),
                manager.createMapConfig(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        for (Config c : configs) {
            assertEquals(map, c.asMap());
        }
        Config c = configs.get(0);
        // Each typed getter parses the stored string, here 1 from "i" both as int and as Integer.
        assertEquals(1, c.getInt("i", 0));
        assertEquals(1, c.getInteger("i"));
        assertEquals(2L, c.getLong("l", 0));
        assertEquals(2L, c.getLong("l"));
        assertEquals(1.5, c.getDouble("d", 0));
        assertEquals(1.5, c.getDouble("d"));
        assertTrue(c.getBoolean("b", false));
        assertTrue(c.getBoolean("b"));
        assertEquals("x", c.getString("s", "y"));
        // A missing key gives the passed default, or null from the getters that take no default.
        assertEquals(7, c.getInt("none", 7));
        assertEquals(2.5, c.getDouble("none", 2.5));
        assertEquals("y", c.getString("none", "y"));
        assertNull(c.getInteger("none"));
        assertNull(c.getLong("none"));
        assertNull(c.getBoolean("none"));
        // A file that does not exist fails with IllegalStateException when the config is created.
        assertThrows(IllegalStateException.class, () -> manager.createMapConfig(dir.resolve("missing").toFile()));
    }

    @Test
    void mutableConfigFiresUntilListenerRemoved() {
        MutableMapConfig c = manager.createMutableMapConfig();
        List<Event> events = new ArrayList<>();
        Listener listener = events::add;
        c.addListener(listener);
        // Each setMap notifies listeners with an event that points back at the changed config.
        c.setMap(Map.of("k", "v"));
        assertEquals(1, events.size());
        assertEquals(c, events.get(0).getConfig());
        assertEquals("v", c.getString("k"));
        // After removal, setMap no longer reaches this listener.
        c.removeListener(listener);
        c.setMap(Map.of("k", "w"));
        assertEquals(1, events.size());
    }

    @Test
    void compositeLaterChildWinsAndFollowsChanges() {
        MutableMapConfig a = manager.createMutableMapConfig(Map.of("k", "1", "x", "a"));
        MutableMapConfig b = manager.createMutableMapConfig(Map.of("k", "2"));
        DefaultCompositeConfig composite = (DefaultCompositeConfig) manager.composite(a, b);
        List<Event> events = new ArrayList<>();
        composite.addListener(events::add);
        // b comes after a, so b's k=2 wins.
        assertEquals("2", composite.getString("k"));

        // A change in a child fires the composite's listener, and the new x shows through because
        // no later child sets x.
        a.setMap(Map.of("k", "1", "x", "b"));
        assertEquals(1, events.size());
        assertEquals("b", composite.getString("x"));

        MapConfig last = manager.createMapConfig(Map.of("k", "3"));
        // addFirst puts a child before all others, so its k loses but its own y still shows;
        // addLast puts one after all, so its k=3 wins.
        composite.addFirst(manager.createMapConfig(Map.of("k", "0", "y", "1")));
        composite.addLast(last);
        assertEquals("3", composite.getString("k"));
        assertEquals("1", composite.getString("y"));
        // Removing the last child brings back b's 2, and three children remain.
        composite.remove(last);
        assertEquals("2", composite.getString("k"));
        assertEquals(3, composite.children().size());

        // A config made by another manager is refused by composite.
        MapConfig foreign = new DefaultManager().createMapConfig(Map.of());
        assertThrows(IllegalArgumentException.class, () -> manager.composite(foreign));
    }

    @Test
    void lockAndListenRunsUnderLock() {
        MutableMapConfig c = manager.createMutableMapConfig();
        AtomicBoolean locked = new AtomicBoolean();
        List<Event> events = new ArrayList<>();
        // The callback records whether it holds the manager's lock while the change is delivered;
        // the cast expects lock() to return a ReentrantLock.
        c.lockAndListen(() -> locked.set(((ReentrantLock) manager.lock()).isHeldByCurrentThread()), events::add);
        c.setMap(Map.of("k", "v"));
        assertTrue(locked.get());
        assertEquals(1, events.size());
    }

    @Test
    void schedulerRunsOnDaemonThreads() throws Exception {
        ManagerConfig config = new ManagerConfig();
        // Two scheduler threads; the task records whether it runs on a daemon thread.
        config.setSchedulerThreadCount(2);
        AtomicBoolean daemon = new AtomicBoolean();
        CountDownLatch ran = new CountDownLatch(1);
        new DefaultManager(config).scheduler().schedule(() -> {
            daemon.set(Thread.currentThread().isDaemon());
            ran.countDown();
        }, 1, TimeUnit.MILLISECONDS);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertTrue(daemon.get());
    }
}
