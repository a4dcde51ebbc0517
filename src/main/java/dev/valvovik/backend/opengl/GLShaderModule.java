/*
 * Compiles one shader stage from source text into a GL shader object at construction. It keeps the
 * source and stage for callers and the handle for a pipeline to link. A compile failure deletes
 * the object and throws with the log, source and stage, so no half-built handle is kept. It
 * reports no reflected vertex inputs.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxShaderCompileException;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.GfxVertexAttribute;

import java.util.List;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL43C;

/** OpenGL shader module wrapping a shader object. */
final class GLShaderModule extends GlResource implements GfxShaderModule {
    private final String source;
    private final GfxShaderStage stage;
    private final int stageHandle;

    GLShaderModule(OpenGLDevice device, String source, GfxShaderStage stage) {
        super(device);
        this.source = source;
        this.stage = stage;
        this.stageHandle = compile(source, stage);
    }

    private static int compile(String source, GfxShaderStage stage) {
        // Each of the three stages maps to its GL shader type; the compute type is taken from the
        // OpenGL 4.3 constants.
        int type = switch (stage) {
            case VERTEX -> GL20C.GL_VERTEX_SHADER;
            case FRAGMENT -> GL20C.GL_FRAGMENT_SHADER;
            case COMPUTE -> GL43C.GL_COMPUTE_SHADER;
        };
        int shader = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shader, source);
        GL20C.glCompileShader(shader);
        if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
            String log = GL20C.glGetShaderInfoLog(shader);
            GL20C.glDeleteShader(shader);
            throw new GfxShaderCompileException(log, source, stage);
        }
        return shader;
    }

    int stageHandle() {
        return stageHandle;
    }

    @Override
    public GfxShaderStage stage() {
        return stage;
    }

    @Override
    public String source() {
        return source;
    }

    @Override
    public List<GfxVertexAttribute> reflectedInputs() {
        return List.of();
    }

    @Override
    void free() {
        // Deletes the shader with no zero check. GL keeps a shader that is still attached to a
        // program until it is detached, so a pipeline already linked from it keeps working.
        GL20C.glDeleteShader(stageHandle);
    }
}
