/*
 * Checks ConfigFactory: parsing YAML and JSON from strings, files and streams into a Config whose
 * get() returns a JSON tree, merging configs, and binding a subtree found by pointer onto a class.
 */
package com.velnetor.commons.basic.objectconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFactoryTest {
    public static class Server {
        public String host;
        public int port;
    }

    /**
     * validate rejects a port of zero or less; the last test relies on it running inside bind.
     */
    public static class Checked implements BizConfigHooks {
        public int port;

        @Override
        public void validate() {
            if (port <= 0) {
                throw new IllegalArgumentException("port");
            }
        }
    }

    @Test
    void readsYamlAndJsonFromEverySource(@TempDir Path dir) throws Exception {
        String yaml = "a:\n  b:\n    host: h\n    port: 1\n";
        String json = "{\"a\":{\"b\":{\"host\":\"h\",\"port\":1}}}";
        Path yamlFile = Files.writeString(dir.resolve("a.yaml"), yaml);
        Path jsonFile = Files.writeString(dir.resolve("a.json"), json);
        Config expected = ConfigFactory.fromJson(json);
        // Every source must parse to the same tree as the JSON string, so YAML and JSON are read
        // into one model.
        for (Config c : List.of(ConfigFactory.fromYaml(yaml), ConfigFactory.fromYaml(yamlFile.toFile()),
                ConfigFactory.fromJson(jsonFile.toFile()),
                ConfigFactory.fromYaml(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8))))) {
            assertEquals(expected.get(), c.get());
        }
        // Empty YAML yields an empty object, while a JSON array at the top level is refused.
        assertEquals(0, ConfigFactory.fromYaml("").get().size());
        assertThrows(IllegalStateException.class, () -> ConfigFactory.fromJson("[1]"));
    }

    @Test
    void compositeLaterWinsAndMergesNestedObjects() {
        Config a = ConfigFactory.fromJson("{\"x\":{\"p\":1,\"q\":1},\"y\":1}");
        Config b = ConfigFactory.fromJson("{\"x\":{\"q\":2},\"z\":2}");
        Config merged = ConfigFactory.composite(a, b);
        assertEquals(ConfigFactory.fromJson("{\"x\":{\"p\":1,\"q\":2},\"y\":1,\"z\":2}").get(), merged.get());
        // The first input still reads q=1 after merging, so composite leaves its inputs unchanged.
        assertEquals(1, a.get().at("/x/q").asInt());
    }

    @Test
    void bindOnceFollowsPointer() {
        // The extra "unknown" field must be ignored when binding Server.
        Config c = ConfigFactory.fromYaml("a:\n  b:\n    host: h\n    port: 1\n    unknown: 1\n  n: 3\n");
        Server s = ConfigFactory.bindOnce(c.get(), "/a/b", Server.class);
        assertEquals("h", s.host);
        assertEquals(1, s.port);
        // A pointer that matches nothing gives a new instance with default fields, not null; a
        // pointer to the scalar n throws.
        assertNull(ConfigFactory.bindOnce(c.get(), "/missing", Server.class).host);
        assertThrows(IllegalStateException.class, () -> ConfigFactory.bindOnce(c.get(), "/a/n", Server.class));
    }

    @Test
    void bindValidatesBeforeHandingOut() {
        Config c = ConfigFactory.fromJson("{\"ok\":{\"port\":1},\"bad\":{\"port\":0}}");
        BizConfigHolder<Checked> holder = ConfigFactory.bind(c, "/ok", Checked.class);
        assertEquals(1, holder.get().port);
        // The holder hands out the same bound instance each time; a config that fails validate
        // never produces a holder.
        assertSame(holder.get(), holder.get());
        assertThrows(IllegalArgumentException.class, () -> ConfigFactory.bind(c, "/bad", Checked.class));
    }
}
