/*
 * Reads shader text as UTF-8 from classpath resources under one folder, returning an empty
 * Optional when the resource is absent and wrapping read failures in UncheckedIOException.
 */
package dev.valvovik.engine.shader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

/**
 * Loads shader files from the classpath. The root is given in dotted form
 * ({@code "assets.valvovik.shaders"} names the folder {@code assets/valvovik/shaders}).
 */
public final class ClasspathShaderSourceLoader implements ShaderSourceLoader {

    private final String root;

    public ClasspathShaderSourceLoader(String dottedRoot) {
        // Only the root has its dots turned into slashes; the shader name is appended unchanged,
        // so "main.vert" keeps its dot.
        this.root = Objects.requireNonNull(dottedRoot, "dottedRoot").replace('.', '/');
    }

    @Override
    public Optional<String> load(String name) {
        ClassLoader loader = ClasspathShaderSourceLoader.class.getClassLoader();
        // Try-with-resources skips closing when the stream is null, so the missing-resource branch
        // below is reached without an exception.
        try (InputStream in = loader.getResourceAsStream(root + "/" + name)) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read shader " + name, e);
        }
    }
}
