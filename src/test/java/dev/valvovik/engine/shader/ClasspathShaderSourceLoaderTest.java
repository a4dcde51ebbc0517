/*
 * Reads shader text from the classpath package given to the loader; a name with no matching
 * resource gives an empty Optional rather than an exception.
 */
package dev.valvovik.engine.shader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClasspathShaderSourceLoaderTest {
    @Test
    void loadsShaderByNameAndAbsentNameIsEmpty() {
        var loader = new ClasspathShaderSourceLoader("assets.valvovik.shaders");
        assertTrue(loader.load("sky.vert").orElseThrow().contains("#version 450"));
        assertTrue(loader.load("no-such-shader.frag").isEmpty());
    }
}
