/*
 * Checks that ShaderManager compiles each named shader once, expanding its includes, and caches
 * the module on the device. reload rereads sources, recompiles only the shaders whose expanded
 * text changed, releases the replaced modules, reports the count through the listener, and leaves
 * other cached modules untouched. A reload that fails keeps what it could not replace, so a later
 * reload can retry just the failed shaders. close releases every module and makes later lookups
 * fail.
 */
package dev.valvovik.engine.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.hgfx.GfxShaderCompileException;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.nullbackend.NullDevice;
import dev.valvovik.hgfx.nullbackend.NullGfxBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderManagerTest {

    private final NullDevice device = (NullDevice) new NullGfxBackend().createDevice();

    @Test
    void cachesModulesAndHotReloadRecompilesOnlyChangedShaders(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("common.glsl"), "float k = 1.0;");
        // lit.frag pulls in common.glsl, so editing only common.glsl must still recompile
        // lit.frag.
        Files.writeString(dir.resolve("lit.frag"), "#include \"common.glsl\"\nvoid main() {}");
        Files.writeString(dir.resolve("flat.frag"), "void main() {}");
        ShaderManager shaders = new ShaderManager(device, new DirectoryShaderSourceLoader(dir));
        List<ShaderReloadEvent> events = new ArrayList<>();
        shaders.setReloadListener(events::add);

        GfxShaderModule lit = shaders.get("lit.frag", GfxShaderStage.FRAGMENT);
        GfxShaderModule flat = shaders.get("flat.frag", GfxShaderStage.FRAGMENT);
        // The include is replaced inline, and the resolved text ends every line with a newline.
        assertEquals("float k = 1.0;\nvoid main() {}\n", lit.source());
        assertSame(lit, shaders.get("lit.frag", GfxShaderStage.FRAGMENT));
        assertEquals(2, shaders.cachedModuleCount());
        // Nothing changed on disk, so reload recompiles nothing and the listener receives no
        // event.
        assertEquals(0, shaders.reload());
        assertTrue(events.isEmpty());

        Files.writeString(dir.resolve("common.glsl"), "float k = 2.0;");
        // Only lit.frag depends on common.glsl, so exactly one module is rebuilt and the event
        // carries 1.
        assertEquals(1, shaders.reload());
        assertEquals(List.of(new ShaderReloadEvent(1)), events);
        GfxShaderModule relit = shaders.get("lit.frag", GfxShaderStage.FRAGMENT);
        assertNotSame(lit, relit);
        assertEquals("float k = 2.0;\nvoid main() {}\n", relit.source());
        assertSame(flat, shaders.get("flat.frag", GfxShaderStage.FRAGMENT));
        // the old module was released
        assertEquals(2, shaders.cachedModuleCount());
        // Two live device objects means the replaced module was released rather than kept
        // alongside the new one.
        assertEquals(2, device.liveResourceCount());

        shaders.close();
        assertEquals(0, device.liveResourceCount());
        // After close, get throws instead of compiling a fresh module.
        assertThrows(IllegalStateException.class, () -> shaders.get("flat.frag", GfxShaderStage.FRAGMENT));
    }

    @Test
    void failedRecompileKeepsTheCachedModule() {
        MemoryShaderSourceLoader sources = new MemoryShaderSourceLoader().put("s.vert", "void main() {}");
        ShaderManager shaders = new ShaderManager(device, sources);
        GfxShaderModule module = shaders.get("s.vert", GfxShaderStage.VERTEX);

        // A blank source fails to compile, so the next reload throws.
        sources.replace("s.vert", " ");
        assertThrows(GfxShaderCompileException.class, shaders::reload);
        assertEquals(1, shaders.cachedModuleCount());
        // The old module is still cached and still holds its single reference.
        assertEquals(1, module.refCount());
    }

    @Test
    void reloadThatFailsPartWayTracksAndReportsWhatItRecompiled() {
        // Both shaders are edited; the one that reload reads second does not compile.
        int[] reads = {-1};
        // While reads is negative the initial gets see a valid source; once it is armed each read
        // counts up, so read 1 gives a changed valid source, read 2 a blank one that fails, and
        // later reads valid text again.
        ShaderManager shaders = new ShaderManager(device, name -> Optional.of(
                reads[0] < 0 ? "void main() {}" : ++reads[0] == 2 ? " " : "void main() { }"));
        List<ShaderReloadEvent> events = new ArrayList<>();
        shaders.setReloadListener(events::add);
        shaders.get("a.vert", GfxShaderStage.VERTEX);
        shaders.get("b.vert", GfxShaderStage.VERTEX);

        // Arms the counter so the reload below sees one changed shader and one broken one.
        reads[0] = 0;
        assertThrows(GfxShaderCompileException.class, shaders::reload);
        // The first one's module was replaced (the old one released), so that is reported.
        assertEquals(List.of(new ShaderReloadEvent(1)), events);
        // Only the failed one is compiled again, and no module is left behind.
        assertEquals(1, shaders.reload());
        assertEquals(2, shaders.cachedModuleCount());
        assertEquals(2, device.liveResourceCount());
    }
}
