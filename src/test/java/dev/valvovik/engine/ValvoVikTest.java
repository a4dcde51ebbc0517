/*
 * Checks the engine lifecycle on the null backend. start() builds a device and resource manager,
 * and shutdown() saves the config, releases pooled resources and destroys the device. A failed
 * start or a failed save still leaves the engine stopped with its device gone.
 */
package dev.valvovik.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.valvovik.engine.config.ConfigManager;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferUsage;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValvoVikTest {
    @Test
    void startsOnTheNullBackendAndShutdownSavesReleasesAndDestroys(@TempDir Path dir) throws Exception {
        // The config directory does not exist yet; the save in shutdown writes the file there, as
        // the read-back below shows.
        Path file = dir.resolve("config").resolve("hero-renderer.json");
        ValvoVik engine = ValvoVik.create(file, "null");
        engine.start();
        GfxDevice device = engine.device();
        ResourceManager resources = engine.resources();
        assertEquals("null", device.backendName());
        GfxBuffer buffer = resources.buffers().acquire(64, GfxBufferUsage.VERTEX.bit());
        // Starting an engine that is already running throws.
        assertThrows(IllegalStateException.class, engine::start);
        // Changed only in memory, so reading 12 back after shutdown proves the save.
        engine.config().tree().section("render").set("renderDistance", 12);

        engine.shutdown();
        assertFalse(engine.isRunning());
        assertNull(engine.device());
        assertNull(engine.resources());
        assertEquals(12, new ConfigManager(file).tree().section("render").find("renderDistance").orElseThrow().asInt());
        // The buffer acquired above is released by shutdown, which drops its count to 0.
        assertEquals(0, buffer.refCount(), "released by the resource manager");
        assertThrows(IllegalStateException.class, resources::stats);
        assertThrows(IllegalStateException.class, device::createFence, "device destroyed");
        // Deleting the file means a second shutdown that saved again would recreate it.
        Files.delete(file);
        engine.shutdown();
        assertFalse(Files.exists(file), "a second shutdown does nothing");
    }

    @Test
    void failedStartLeavesItStoppedAndFailedSaveStillDestroysTheDevice(@TempDir Path dir) throws Exception {
        ValvoVik unknown = ValvoVik.create(dir.resolve("a.json"), "no-such-backend");
        assertThrows(GfxException.class, unknown::start);
        assertFalse(unknown.isRunning());

        // A regular file where the config's parent directory should be makes the save fail.
        Files.writeString(dir.resolve("blocker"), "");
        ValvoVik engine = ValvoVik.create(dir.resolve("blocker").resolve("b.json"), "null");
        engine.start();
        GfxDevice device = engine.device();
        // The failed save surfaces as IllegalStateException, yet the engine is stopped and the
        // device captured earlier is destroyed.
        assertThrows(IllegalStateException.class, engine::shutdown);
        assertFalse(engine.isRunning());
        assertThrows(IllegalStateException.class, device::createFence);
    }
}
