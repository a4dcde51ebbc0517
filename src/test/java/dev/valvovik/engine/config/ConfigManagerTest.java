/*
 * Round-trips a config file: existing JSON is loaded, one value is changed and saved, and a fresh
 * manager reads back from disk both the changed value and the one left untouched.
 */
package dev.valvovik.engine.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
    @Test
    void loadsChangesSavesAndReadsBack(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("sub").resolve("hero.json");
        Files.createDirectories(file.getParent());
        // The file is seeded before the manager is built, so the constructor is what loads it.
        Files.writeString(file, "{\"render\": {\"renderDistance\": 8, \"replaceVanilla\": false}}");

        ConfigManager manager = new ConfigManager(file);
        assertEquals(8, manager.tree().section("render").find("renderDistance").orElseThrow().asInt());
        manager.tree().section("render").set("renderDistance", 16);
        manager.save();

        // A new manager on the same path reads from disk, not from the first manager's tree.
        ConfigTree reread = new ConfigManager(file).tree();
        assertEquals(16, reread.section("render").find("renderDistance").orElseThrow().asInt());
        // A key the test never changed must survive the save.
        assertEquals(false, reread.section("render").find("replaceVanilla").orElseThrow().asBoolean());
    }
}
