/*
 * Builds a pipeline by linking a vertex and a fragment shader module into one program and
 * recording the vertex layout into a new vertex array object. The layout uses separate attribute
 * formats and binding points. Fixed-function state is only stored here. When the pipeline is
 * bound, the command buffer applies that state, uses the program, binds the vertex array and takes
 * the layout stride for vertex buffers. free deletes the program and the vertex array.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxVertexAttribute;
import dev.valvovik.hgfx.GfxVertexLayout;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL43C;

/** OpenGL pipeline = linked program + VAO + state. */
final class GLGraphicsPipeline extends GlResource implements GfxGraphicsPipeline {
    private final GfxVertexLayout vertexLayout;
    private final GfxGraphicsState state;
    private final int program;
    private final int vao;

    GLGraphicsPipeline(OpenGLDevice device, GfxShaderModule vertexShader, GfxShaderModule fragmentShader,
                       GfxVertexLayout vertexLayout, GfxGraphicsState state) {
        super(device);
        this.vertexLayout = vertexLayout;
        this.state = state;
        this.program = link(vertexShader, fragmentShader);
        this.vao = GL30C.glGenVertexArrays();
        GL30C.glBindVertexArray(vao);
        // Every attribute is tied to binding point slot, which stays 0, and that point advances
        // once per vertex because the divisor is 0.
        int slot = 0;
        for (GfxVertexAttribute attr : vertexLayout.attributes()) {
            GL20C.glEnableVertexAttribArray(attr.location());
            // Offsets here are relative to the start of each vertex; the stride between vertices
            // is supplied later, when a buffer is attached to the binding point.
            GL43C.glVertexAttribFormat(
                    attr.location(),
                    componentCount(attr.format()),
                    componentType(attr.format()),
                    isNormalized(attr.format()),
                    attr.offset());
            GL43C.glVertexAttribBinding(attr.location(), slot);
        }
        GL43C.glVertexBindingDivisor(slot, 0);
        GL30C.glBindVertexArray(0);
    }

    private static int link(GfxShaderModule vertexShader, GfxShaderModule fragmentShader) {
        GLShaderModule vs = (GLShaderModule) vertexShader;
        GLShaderModule fs = (GLShaderModule) fragmentShader;
        int program = GL20C.glCreateProgram();
        GL20C.glAttachShader(program, vs.stageHandle());
        GL20C.glAttachShader(program, fs.stageHandle());
        GL20C.glLinkProgram(program);
        // On a failed link the info log is read before the program is deleted, then carried in the
        // exception.
        if (GL20C.glGetProgrami(program, GL20C.GL_LINK_STATUS) == 0) {
            String log = GL20C.glGetProgramInfoLog(program);
            GL20C.glDeleteProgram(program);
            throw new IllegalStateException("Program link failed: " + log);
        }
        return program;
    }

    /**
     * Together with componentType and isNormalized, this maps a format to GL attribute parameters.
     * For example, RGBA8_UNORM gives 4 unsigned bytes, normalized so that 255 reads as 1.0, while
     * RGBA16_FLOAT gives 4 half floats passed through as they are. Formats not listed throw.
     */
    private static int componentCount(GfxFormat format) {
        return switch (format) {
            case R8_UNORM -> 1;
            case RG8_UNORM, RG32_FLOAT -> 2;
            case RGB32_FLOAT -> 3;
            case RGBA8_UNORM, RGBA8_SRGB, RGBA16_FLOAT, RGBA32_FLOAT -> 4;
            default -> throw new IllegalArgumentException("Unsupported vertex format: " + format);
        };
    }

    private static int componentType(GfxFormat format) {
        return switch (format) {
            case R8_UNORM, RG8_UNORM, RGBA8_UNORM, RGBA8_SRGB -> GL11C.GL_UNSIGNED_BYTE;
            case RGBA16_FLOAT -> GL30C.GL_HALF_FLOAT;
            case RGBA32_FLOAT, RG32_FLOAT, RGB32_FLOAT -> GL11C.GL_FLOAT;
            default -> throw new IllegalArgumentException("Unsupported vertex format: " + format);
        };
    }

    private static boolean isNormalized(GfxFormat format) {
        return switch (format) {
            case R8_UNORM, RG8_UNORM, RGBA8_UNORM, RGBA8_SRGB -> true;
            default -> false;
        };
    }

    int program() {
        return program;
    }

    int vao() {
        return vao;
    }

    @Override
    public GfxVertexLayout vertexLayout() {
        return vertexLayout;
    }

    @Override
    public GfxGraphicsState state() {
        return state;
    }

    @Override
    void free() {
        GL20C.glDeleteProgram(program);
        GL30C.glDeleteVertexArrays(vao);
    }
}
