/*
 * Reads a named shader as UTF-8 text from a file under a fixed root directory, returning empty
 * when no regular file exists at the resolved path.
 */
package dev.valvovik.engine.shader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Loads shader files from a directory on disk. Resolves the path relative to
 * the given root directory.
 */
public final class DirectoryShaderSourceLoader implements ShaderSourceLoader {

    private final Path root;

    public DirectoryShaderSourceLoader(Path root) {
        this.root = Objects.requireNonNull(root, "root");
    }

    @Override
    public Optional<String> load(String name) {
        Path file = root.resolve(name).normalize();
        // Normalizing removes ".." segments, so a name like "../x" that lands outside the root
        // fails this prefix check and throws instead of being read.
        if (!file.startsWith(root.normalize())) {
            throw new ShaderResolutionException("Shader path escapes the shader root: " + name);
        }
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Read failures surface as unchecked exceptions, unlike a missing file, which yields
            // empty.
            throw new IllegalStateException("Failed to read shader file " + file, e);
        }
    }

    public Path root() {
        return root;
    }
}
