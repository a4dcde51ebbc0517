package dev.valvovik.engine.shader;

import java.util.Optional;

/**
 * Supplies raw GLSL source text for a shader name.
 */
public interface ShaderSourceLoader {

    /**
     * Loads the source for a shader name (as written in {@code #include}
     * directives and requested via the shader manager).
     *
     * @return the source, or empty if no such source exists
     */
    Optional<String> load(String name);
}
