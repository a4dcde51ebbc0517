/*
 * Covers shader source loading and include expansion. A composite loader asks its loaders in list
 * order and returns the first hit, and a directory loader refuses names that escape its root. The
 * include resolver inlines each included file only the first time it is used and records
 * dependencies in order of first use. It reports cycles, missing files and malformed or
 * unterminated include lines with the file and line number.
 */
package dev.valvovik.engine.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderSourcesTest {

    @Test
    void compositeAsksLoadersInOrderAndDirectoryStaysInsideItsRoot(@TempDir Path dir) throws Exception {
        Path root = Files.createDirectories(dir.resolve("shaders"));
        Files.writeString(root.resolve("a.glsl"), "disk a");
        Files.writeString(root.resolve("b.glsl"), "disk b");
        // This file sits outside the loader's root and must never be readable through it.
        Files.writeString(dir.resolve("secret.glsl"), "outside");
        MemoryShaderSourceLoader memory = new MemoryShaderSourceLoader().put("a.glsl", "memory a");
        ShaderSourceLoader composite = new CompositeShaderSourceLoader(
                List.of(memory, new DirectoryShaderSourceLoader(root)));

        // The memory loader comes first and also holds a.glsl, so its text wins over the file on
        // disk.
        assertEquals(Optional.of("memory a"), composite.load("a.glsl"));
        // The memory loader lacks b.glsl, so the directory loader supplies it.
        assertEquals(Optional.of("disk b"), composite.load("b.glsl"));
        assertEquals(Optional.empty(), composite.load("c.glsl"));
        // A ".." path that escapes the root throws instead of returning empty.
        assertThrows(ShaderResolutionException.class, () -> composite.load("../secret.glsl"));
        // A composite with no loaders is rejected when it is built.
        assertThrows(IllegalArgumentException.class, () -> new CompositeShaderSourceLoader(List.of()));
    }

    @Test
    void expandsIncludesOnceInOrderOfUse() {
        MemoryShaderSourceLoader sources = new MemoryShaderSourceLoader()
                .put("main.frag", "#version 450\n#include \"a.glsl\"\n  #include <b.glsl>\nvoid main() {}")
                .put("a.glsl", "#include \"common.glsl\"\nfloat a;")
                .put("b.glsl", "#include \"common.glsl\"\nfloat b;")
                .put("common.glsl", "float common;");

        ResolvedShaderSource resolved = new ShaderIncludeResolver(sources).resolve("main.frag");

        // common.glsl is inlined only where a.glsl first uses it; b.glsl's second include of it
        // adds nothing.
        assertEquals("#version 450\nfloat common;\nfloat a;\nfloat b;\nvoid main() {}\n", resolved.resolvedSource());
        // The root file comes first, then each include in order of first use, with no repeats.
        assertEquals(List.of("main.frag", "a.glsl", "common.glsl", "b.glsl"), resolved.dependencies());
    }

    @Test
    void reportsCyclesMissingAndMalformedIncludes() {
        MemoryShaderSourceLoader sources = new MemoryShaderSourceLoader()
                .put("a", "#include \"b\"")
                .put("b", "x\n#include \"c\"")
                .put("c", "#include \"b\"")
                .put("missing", "#include \"nowhere\"")
                .put("bare", "#include common")
                .put("open", "line\n#include \"common");
        ShaderIncludeResolver resolver = new ShaderIncludeResolver(sources);

        // The cycle path starts at the first file that repeats (b), not at the root a.
        assertEquals("Include cycle detected: b -> c -> b",
                assertThrows(ShaderResolutionException.class, () -> resolver.resolve("a")).getMessage());
        assertTrue(assertThrows(ShaderResolutionException.class, () -> resolver.resolve("missing"))
                .getMessage().contains("nowhere"));
        // A name with neither quotes nor angle brackets is malformed; line numbers count from 1.
        assertTrue(assertThrows(ShaderResolutionException.class, () -> resolver.resolve("bare"))
                .getMessage().startsWith("Malformed #include in bare line 1"));
        assertTrue(assertThrows(ShaderResolutionException.class, () -> resolver.resolve("open"))
                .getMessage().startsWith("Unterminated #include in open line 2"));
    }
}
