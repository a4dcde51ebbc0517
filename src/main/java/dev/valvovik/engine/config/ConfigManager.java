package dev.valvovik.engine.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/** Owns the config tree loaded from a JSON file and writes it back on {@link #save()}. */
public final class ConfigManager {
    private final Path file;
    private final ConfigTree tree;

    /** Loads the file; a missing file gives an empty tree. */
    public ConfigManager(Path file) {
        this.file = Objects.requireNonNull(file, "file");
        this.tree = ConfigJsonParser.parseFile(file);
    }

    public ConfigTree tree() {
        return tree;
    }

    /** Writes the tree as JSON, creating the parent directories. */
    public void save() throws IOException {
        // A bare relative name has no parent of its own, so resolving it first yields the working
        // directory. The null check covers only a path at a filesystem root.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(file, ConfigJson.toJson(tree), StandardCharsets.UTF_8);
    }
}
