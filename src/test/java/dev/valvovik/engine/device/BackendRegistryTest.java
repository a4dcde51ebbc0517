/*
 * Tests backend discovery and selection. The default constructor finds the shipped backends. A
 * registry built from an explicit list picks its default by availability and priority, looks names
 * up exactly, and reports unknown or unavailable names as GfxException.
 */
package dev.valvovik.engine.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.hgfx.GfxBackend;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxException;
import dev.valvovik.hgfx.nullbackend.NullDevice;
import dev.valvovik.hgfx.nullbackend.NullGfxBackend;

import java.util.List;

import org.junit.jupiter.api.Test;

class BackendRegistryTest {

    @Test
    void discoversBackendsByServiceLoaderAndCreatesDeviceByName() {
        BackendRegistry registry = new BackendRegistry();

        // The expected discovery order, with opengl chosen as the default.
        assertEquals(List.of("opengl", "vulkan", "null"),
                registry.backends().stream().map(GfxBackend::name).toList());
        assertEquals("opengl", registry.selectDefault().name());
        GfxDevice device = registry.createDevice("null");
        assertTrue(device instanceof NullDevice);
        assertEquals("null", device.backendName());
        device.destroy();
    }

    @Test
    void defaultSkipsUnavailableAndNamedLookupReportsUnknownAndUnavailable() {
        // Priority 500 but unavailable, so selectDefault must pass over it.
        GfxBackend off = backend("off", 500, false);
        // Two backends with equal name and priority, told apart only by identity through
        // assertSame.
        GfxBackend first = backend("tie", 10, true);
        GfxBackend second = backend("tie", 10, true);
        BackendRegistry registry = new BackendRegistry(List.of(new NullGfxBackend(), off, first, second));

        // Highest priority is unavailable; of two equal priorities the first listed wins.
        assertSame(first, registry.selectDefault());
        assertSame(first, registry.find("tie").orElseThrow());
        // Name lookup is case-sensitive.
        assertTrue(registry.find("TIE").isEmpty());

        GfxException unknown = assertThrows(GfxException.class, () -> registry.createDevice("metal"));
        assertTrue(unknown.getMessage().contains("not registered"), unknown.getMessage());
        GfxException unavailable = assertThrows(GfxException.class, () -> registry.createDevice("off"));
        assertTrue(unavailable.getMessage().contains("not available"), unavailable.getMessage());

        // With only an unavailable backend there is no default device to create.
        assertThrows(GfxException.class, () -> new BackendRegistry(List.of(off)).createDefaultDevice());
    }

    /**
     * Builds a backend with a fixed name, priority and availability; any device it creates comes
     * from the null backend.
     */
    private static GfxBackend backend(String name, int priority, boolean available) {
        return new GfxBackend() {
            @Override public String name() { return name; }
            @Override public String version() { return "test"; }
            @Override public boolean isAvailable() { return available; }
            @Override public GfxDevice createDevice() { return new NullGfxBackend().createDevice(); }
            @Override public int priority() { return priority; }
        };
    }
}
