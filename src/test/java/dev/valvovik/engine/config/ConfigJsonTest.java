package dev.valvovik.engine.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigJsonTest {

    @Test
    void writesNestedTreeAsJsonAndParsesItBack() {
        ConfigTree tree = new ConfigTree();
        tree.set("name", "a\"b\\c\n\u0001");
        tree.section("render").set("distance", 12);
        tree.section("render").set("scale", 0.5);
        tree.set("off", false);
        tree.set("none", null);

        String json = ConfigJson.toJson(tree);
        assertEquals("{\n"
                + "  \"name\": \"a\\\"b\\\\c\\n\\u0001\",\n"
                + "  \"render\": {\n"
                + "    \"distance\": 12,\n"
                + "    \"scale\": 0.5\n"
                + "  },\n"
                + "  \"off\": false,\n"
                + "  \"none\": null\n"
                + "}", json);
        assertEquals("{}", ConfigJson.toJson(new ConfigTree()));

        ConfigTree parsed = ConfigJsonParser.parse(json);
        assertEquals(List.of("name", "render", "off", "none"), List.copyOf(parsed.entries().keySet()));
        assertEquals("a\"b\\c\n\u0001", parsed.find("name").orElseThrow().asString());
        ConfigTree render = parsed.find("render").orElseThrow().asSection();
        assertEquals(12L, render.find("distance").orElseThrow().value());
        assertEquals(0.5, render.find("scale").orElseThrow().asDouble());
        assertEquals(false, parsed.find("off").orElseThrow().asBoolean());
        assertNull(parsed.find("none").orElseThrow().value());
    }

    @Test
    void parserAcceptsEscapesAndMergesDuplicateSectionsAndRejectsMalformedInput() {
        ConfigTree tree = ConfigJsonParser.parse(
                " { \"s\" : {\"a\": 1}, \"t\": \"y\", \"s\": {\"b\": -2e1}, \"t\": \"x\", \"e\": \"\\u0041\\/\\t\" } ");
        ConfigTree s = tree.find("s").orElseThrow().asSection();
        assertEquals(1, s.find("a").orElseThrow().asInt());
        assertEquals(-20.0, s.find("b").orElseThrow().asDouble());
        assertEquals("x", tree.find("t").orElseThrow().asString());
        assertEquals("A/\t", tree.find("e").orElseThrow().asString());

        for (String bad : List.of("", "[]", "{\"a\": 1,}", "{\"a\": [1]}", "{\"a\" 1}", "{\"a\": 1} x",
                "{\"a\": 1 \"b\": 2}", "{\"a\": tru}", "{\"a\": 1-2}", "{\"a\": \"open", "{\"a\": \"\\q\"}",
                "{\"a\": \"\\u00\"}", "{\"a\": 99999999999999999999}")) {
            assertThrows(IllegalArgumentException.class, () -> ConfigJsonParser.parse(bad), bad);
        }
    }

    @Test
    void treeRules(@TempDir Path dir) {
        assertTrue(ConfigJsonParser.parseFile(dir.resolve("missing.json")).entries().isEmpty());

        ConfigTree tree = new ConfigTree();
        assertThrows(IllegalArgumentException.class, () -> tree.set("list", List.of(1)));
        tree.set("x", 1);
        tree.section("x").set("y", 2);
        assertTrue(tree.find("x").orElseThrow().isSection());
        assertEquals(7, tree.getOrDefault("x", 7));
        assertThrows(IllegalStateException.class, () -> tree.find("x").orElseThrow().value());
        tree.set("x", 3);
        assertEquals(3, tree.getOrDefault("x", 7));

        ConfigTree child = tree.section("child");
        tree.seal();
        assertTrue(child.isSealed());
        assertThrows(IllegalStateException.class, () -> tree.set("z", 1));
        assertThrows(IllegalStateException.class, () -> child.section("deeper"));
    }
}
