/*
 * Exercises the OpenGL device inside a real hidden GL 4.6 core context that all tests share. Each
 * test creates its own device, records render passes into a command buffer, submits them, then
 * reads pixels back with raw GL calls and compares them with a tolerance of one step per channel.
 * The helpers build 4x4 RGBA8 render targets, pipelines over one fixed vertex shader, and vertex
 * buffers from native-order floats. Other checks cover resource counting, pipeline sharing, upload
 * bounds, fences and error cases, and every test destroys its device at the end.
 */
package dev.valvovik.backend.opengl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.hgfx.GfxAttachmentInfo;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferInfo;
import dev.valvovik.hgfx.GfxBufferUsage;
import dev.valvovik.hgfx.GfxClearValue;
import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxCommandQueue;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxException;
import dev.valvovik.hgfx.GfxFence;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxLoadOp;
import dev.valvovik.hgfx.GfxPrimitiveTopology;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;
import dev.valvovik.hgfx.GfxShaderCompileException;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.GfxStoreOp;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;
import dev.valvovik.hgfx.GfxVertexLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GLCapabilities;

/** Needs a display: run under Xvfb with MESA_GL_VERSION_OVERRIDE=4.6 (see README). */
class OpenGLDeviceTest {

    /**
     * Passes the position through unchanged, so the vertex data is already in clip space with w =
     * 1; location 0 matches LAYOUT's attribute.
     */
    private static final String VERTEX = "#version 450\nlayout(location = 0) in vec4 aPos;\n"
            + "void main() { gl_Position = aPos; }\n";
    private static final String COLOR = "#version 450\nuniform vec4 uColor;\nout vec4 color;\n"
            + "void main() { color = uColor; }\n";
    /**
     * gl_FragCoord.xy / 4.0 maps a 4x4 target's pixel centres to 0.125..0.875, and + 1.0 moves
     * them one texture over; for pixel (0, 0), centre (0.5, 0.5) becomes (1.125, 1.125) and wraps
     * to (0.125, 0.125). The .bgra swizzle swaps red and blue.
     */
    private static final String COPY = "#version 450\nlayout(binding = 1) uniform sampler2D uSource;\n"
            + "out vec4 color;\nvoid main() { color = texture(uSource, gl_FragCoord.xy / 4.0 + 1.0).bgra; }\n";
    /**
     * Asks for mip level 1 at the centre; the sampler test still expects level 0's colour, so the
     * result depends on the sampler limiting the level.
     */
    private static final String LOD = "#version 450\nlayout(binding = 1) uniform sampler2D uSource;\n"
            + "out vec4 color;\nvoid main() { color = textureLod(uSource, vec2(0.5), 1.0); }\n";
    /**
     * A single four-float attribute at location 0; the vertices helper packs four floats per
     * vertex to match.
     */
    private static final GfxVertexLayout LAYOUT =
            GfxVertexLayout.builder().attribute(0, 0, GfxFormat.RGBA32_FLOAT).build();
    /**
     * No culling, so the winding order of the test triangles does not matter.
     */
    private static final GfxGraphicsState STATE = new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST,
            GfxCullMode.NONE, false, false, false);

    /**
     * The one window whose context stays current for every test; the device takes the current
     * context, and it fails when GL capabilities are unset, as resourceRulesAndErrors shows.
     */
    private static long window;

    @BeforeAll
    static void createContext() {
        assertTrue(GLFW.glfwInit(), "GLFW needs a display");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 6);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        // The size matters: the present check reads back exactly 8x8 pixels from this window's
        // framebuffer.
        window = GLFW.glfwCreateWindow(8, 8, "gl-device", 0L, 0L);
        GLFW.glfwMakeContextCurrent(window);
        // Binds LWJGL's GL functions to this thread; device creation relies on them.
        GL.createCapabilities();
    }

    @AfterAll
    static void destroyContext() {
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    @Test
    void drawsTriangleSamplesItAndPresentsIt() {
        // Pass one clears the first target to blue and draws an orange triangle through an index
        // buffer; pass two samples that target into the second one with red and blue swapped.
        OpenGLDevice device = (OpenGLDevice) new OpenGLBackend().createDevice();
        GfxTexture first = renderTarget(device);
        GfxTexture second = renderTarget(device);
        // the lower left half of clip space, and all of it
        GfxBuffer triangle = vertices(device, -1, -1, 0, 1, 1, -1, 0, 1, -1, 1, 0, 1);
        // The oversized triangle reaching 3 covers the whole clip square once clipped, so three
        // vertices fill every pixel.
        GfxBuffer fullscreen = vertices(device, -1, -1, 0, 1, 3, -1, 0, 1, -1, 3, 0, 1);
        // 12 bytes hold three 32-bit indices, 0, 1 and 2, written in native order below.
        GfxBuffer indices = device.createBuffer(new GfxBufferInfo(12, GfxBufferUsage.INDEX.bit()));
        indices.upload(0, ByteBuffer.allocate(12).order(ByteOrder.nativeOrder()).putInt(0).putInt(1).putInt(2).array());
        // the copy samples one texture over, which only the sampler's REPEAT maps back onto the texture
        GfxSampler sampler = device.createSampler(new GfxSamplerInfo(GfxSamplerInfo.GfxFilter.NEAREST,
                GfxSamplerInfo.GfxFilter.NEAREST, GfxSamplerInfo.GfxAddressMode.REPEAT,
                GfxSamplerInfo.GfxAddressMode.REPEAT, 1f, 0f));
        GfxCommandQueue queue = device.createCommandQueue();
        GfxCommandBuffer commands = queue.createCommandBuffer();

        commands.begin();
        beginPass(device, commands, first, 0f, 0f, 1f, pipeline(device, COLOR), triangle);
        // 0.5 * 255 = 127.5, so green is expected as 128, within the one-step tolerance.
        commands.setUniform4f("uColor", 1f, 0.5f, 0f, 1f);
        commands.bindIndexBuffer(indices);
        commands.drawIndexed(3, 1);
        commands.endRenderPass();
        beginPass(device, commands, second, 0f, 0f, 0f, pipeline(device, COPY), fullscreen);
        // Unit 1 matches layout(binding = 1) in COPY.
        commands.bindTexture(1, first, sampler);
        commands.draw(3, 1);
        commands.endRenderPass();
        commands.end();
        GfxFence fence = device.createFence();
        queue.submit(new GfxCommandBuffer[] {commands}, fence);
        // The fence must be signaled by the submitted work before the read-backs below are
        // checked.
        assertTrue(fence.waitFor(1_000_000_000L));

        // orange triangle on blue in the first target, its colours swapped red for blue in the second
        ByteBuffer pixels = read((GLTexture) first);
        assertPixel(pixels, 4, 0, 0, 255, 128, 0);
        assertPixel(pixels, 4, 3, 3, 0, 0, 255);
        pixels = read((GLTexture) second);
        // Orange (255, 128, 0) comes back as (0, 128, 255) and blue as red, through the .bgra
        // swizzle.
        assertPixel(pixels, 4, 0, 0, 0, 128, 255);
        assertPixel(pixels, 4, 3, 3, 255, 0, 0);

        // The corner checks carry the 4x4 target's corner colours into the 8x8 window, so the
        // target is stretched over the window.
        queue.present(second, 8, 8);
        pixels = BufferUtils.createByteBuffer(8 * 8 * 4);
        GL11C.glReadPixels(0, 0, 8, 8, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
        assertPixel(pixels, 8, 0, 0, 0, 128, 255);
        assertPixel(pixels, 8, 7, 7, 255, 0, 0);
        // One check at the end catches a GL error raised at any earlier step.
        assertEquals(GL11C.GL_NO_ERROR, GL11C.glGetError());

        // two targets, three buffers, sampler, four shaders, two pipelines, fence
        assertEquals(13, device.liveResourceCount());
        fence.release();
        sampler.release();
        // Each release drops the count by one: 13 - 2 = 11.
        assertEquals(11, device.liveResourceCount());
        device.destroy();
        assertEquals(0, device.liveResourceCount());
        // A second destroy is rejected.
        assertThrows(IllegalStateException.class, device::destroy);
    }

    @Test
    void resourceRulesAndErrors() {
        GLCapabilities capabilities = GL.getCapabilities();
        // With LWJGL's thread capabilities cleared the backend sees no GL; the finally block
        // restores them so the rest of this test, and later tests on this thread, keep a working
        // context.
        GL.setCapabilities(null);
        try {
            assertThrows(GfxException.class, () -> new OpenGLBackend().createDevice());
        } finally {
            GL.setCapabilities(capabilities);
        }
        OpenGLDevice device = (OpenGLDevice) new OpenGLBackend().createDevice();

        GfxShaderCompileException error = assertThrows(GfxShaderCompileException.class,
                () -> device.createShaderModule("#version 450\nvoid main() { nope; }\n", GfxShaderStage.FRAGMENT));
        assertTrue(error.getMessage().startsWith("Shader compile failed for FRAGMENT: "), error.getMessage());

        // equal sources, layout and state share one pipeline until its last release
        GfxGraphicsPipeline pipeline = pipeline(device, COLOR);
        // pipeline() compiles new shader modules on each call, so the sharing comes from equal
        // sources, layout and state rather than from equal module objects.
        assertSame(pipeline, pipeline(device, COLOR));
        assertEquals(2, pipeline.refCount());
        pipeline.release();
        pipeline.release();
        // After both releases the refCount reaches zero; the pipeline built next must have a
        // program GL still recognizes, not one already deleted.
        GLGraphicsPipeline again = (GLGraphicsPipeline) pipeline(device, COLOR);
        assertTrue(GL20C.glIsProgram(again.program()));

        GfxBuffer buffer = device.createBuffer(new GfxBufferInfo(8, GfxBufferUsage.INDEX.bit()));
        // Offset 4 plus 5 bytes ends at 9, past the 8-byte buffer.
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.upload(4, new byte[5]));
        GfxTexture fixed = renderTarget(device);
        // 64 bytes is exactly 4 * 4 * 4, level 0's size, so this rejection comes from the texture
        // lacking STREAMED usage rather than from the length.
        assertThrows(IllegalArgumentException.class, () -> fixed.upload(0, new byte[64]));
        GfxTexture streamed = device.createTexture(new GfxTextureInfo(4, 2, GfxFormat.RGBA8_UNORM,
                GfxTextureUsage.STREAMED.bit() | GfxTextureUsage.SAMPLED.bit(), 2, 1));
        // Level 1 of a 4x2 texture is 2x1, which needs 2 * 1 * 4 = 8 bytes; 4 bytes are refused
        // and 8 are accepted.
        assertThrows(IllegalArgumentException.class, () -> streamed.upload(1, new byte[4]));
        streamed.upload(1, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        ByteBuffer level = BufferUtils.createByteBuffer(8);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, ((GLTexture) streamed).handle());
        // Reads level 1 back with raw GL to show the bytes landed on that level unchanged.
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 1, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, level);
        byte[] bytes = new byte[8];
        level.get(bytes);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, bytes);
        // A fence that was never submitted is not signaled, and a zero wait returns at once.
        assertFalse(device.createFence().waitFor(0));
        device.destroy();
        // Once destroyed, the device refuses to create anything.
        assertThrows(IllegalStateException.class, device::createCommandQueue);
    }

    @Test
    void samplerMaxLodKeepsLookupsOnLevelZero() {
        OpenGLDevice device = (OpenGLDevice) new OpenGLBackend().createDevice();
        GfxTexture mipmapped = device.createTexture(new GfxTextureInfo(2, 2, GfxFormat.RGBA8_UNORM,
                GfxTextureUsage.STREAMED.bit() | GfxTextureUsage.SAMPLED.bit(), 2, 1));
        // 2 * 2 pixels * 4 bytes; only byte 0 of each pixel is set, giving red with zero alpha.
        byte[] red = new byte[16];
        for (int i = 0; i < red.length; i += 4) {
            red[i] = (byte) 255;
        }
        mipmapped.upload(0, red);
        // Level 1 of a 2x2 texture is a single green pixel.
        mipmapped.upload(1, new byte[] {0, (byte) 255, 0, 0});
        GfxSampler pinned = device.createSampler(new GfxSamplerInfo(GfxSamplerInfo.GfxFilter.LINEAR_MIPMAP_LINEAR,
                GfxSamplerInfo.GfxFilter.LINEAR, GfxSamplerInfo.GfxAddressMode.CLAMP_TO_EDGE,
                GfxSamplerInfo.GfxAddressMode.CLAMP_TO_EDGE, 1f, 0f));
        GfxTexture target = renderTarget(device);
        GfxCommandQueue queue = device.createCommandQueue();
        GfxCommandBuffer commands = queue.createCommandBuffer();

        commands.begin();
        // the shader asks for level 1
        beginPass(device, commands, target, 0f, 0f, 0f, pipeline(device, LOD),
                vertices(device, -1, -1, 0, 1, 3, -1, 0, 1, -1, 3, 0, 1));
        commands.bindTexture(1, mipmapped, pinned);
        commands.draw(3, 1);
        submitPass(queue, commands);

        // Red at the centre shows that the lookup stayed on level 0 although the shader asked for
        // level 1.
        assertPixel(read((GLTexture) target), 4, 2, 2, 255, 0, 0);
        device.destroy();
    }

    @Test
    void resetFenceReadsUnsignaled() {
        OpenGLDevice device = (OpenGLDevice) new OpenGLBackend().createDevice();
        GfxFence fence = device.createFence();
        // A submit with no command buffers still signals its fence.
        device.createCommandQueue().submit(new GfxCommandBuffer[0], fence);
        assertTrue(fence.waitFor(1_000_000_000L));
        fence.reset();
        assertFalse(fence.isSignaled());
        device.destroy();
    }

    @Test
    void passListingDepthBeforeColourClearsTheColourTarget() {
        OpenGLDevice device = (OpenGLDevice) new OpenGLBackend().createDevice();
        GfxTexture colour = renderTarget(device);
        GfxTexture depth = device.createTexture(GfxTextureInfo.of(4, 4, GfxFormat.DEPTH32_FLOAT,
                GfxTextureUsage.RENDER_TARGET.bit()));
        GfxCommandQueue queue = device.createCommandQueue();
        GfxCommandBuffer commands = queue.createCommandBuffer();
        commands.begin();
        // The depth attachment comes first in both the pass description and the framebuffer, so
        // the colour clear must reach the texture at index 1.
        commands.beginRenderPass(new GfxRenderPassInfo(List.of(
                GfxAttachmentInfo.depth(GfxFormat.DEPTH32_FLOAT, GfxLoadOp.CLEAR, GfxStoreOp.STORE, 1f),
                GfxAttachmentInfo.color(GfxFormat.RGBA8_UNORM, GfxLoadOp.CLEAR, GfxStoreOp.STORE,
                        GfxClearValue.color(0f, 1f, 0f, 1f))), 4, 4),
                device.createFramebuffer(new GfxTexture[] {depth, colour}));
        submitPass(queue, commands);
        // Green at (1, 1) is the colour clear; nothing is drawn.
        assertPixel(read((GLTexture) colour), 4, 1, 1, 0, 255, 0);
        device.destroy();
    }

    @Test
    void passWithSeveralColourAttachmentsClearsOrLoadsEachAndDrawsIntoAll() {
        OpenGLDevice device = (OpenGLDevice) new OpenGLBackend().createDevice();
        GfxTexture[] targets = {renderTarget(device), renderTarget(device), renderTarget(device)};
        GfxBuffer triangle = vertices(device, -1, -1, 0, 1, 1, -1, 0, 1, -1, 1, 0, 1);
        GfxCommandQueue queue = device.createCommandQueue();
        GfxCommandBuffer commands = queue.createCommandBuffer();
        commands.begin();
        // the third target is blue before the pass that loads it
        beginPass(device, commands, targets[2], 0f, 0f, 1f, pipeline(device, COLOR), triangle);
        commands.endRenderPass();
        commands.beginRenderPass(new GfxRenderPassInfo(List.of(
                GfxAttachmentInfo.color(GfxFormat.RGBA8_UNORM, GfxLoadOp.CLEAR, GfxStoreOp.STORE, GfxClearValue.color(1f, 0f, 0f, 1f)),
                GfxAttachmentInfo.color(GfxFormat.RGBA8_UNORM, GfxLoadOp.CLEAR, GfxStoreOp.STORE, GfxClearValue.color(0f, 1f, 0f, 1f)),
                GfxAttachmentInfo.color(GfxFormat.RGBA8_UNORM, GfxLoadOp.LOAD, GfxStoreOp.STORE, GfxClearValue.color(1f, 1f, 1f, 1f))),
                4, 4), device.createFramebuffer(targets));
        // One fragment shader writes uColor to outputs 0, 1 and 2, one per attachment.
        commands.bindPipeline(pipeline(device, "#version 450\nuniform vec4 uColor;\nlayout(location = 0) out vec4 c0;\n"
                + "layout(location = 1) out vec4 c1;\nlayout(location = 2) out vec4 c2;\nvoid main() { c0 = c1 = c2 = uColor; }\n"));
        commands.bindVertexBuffer(0, triangle);
        commands.setUniform4f("uColor", 1f, 0.5f, 0f, 1f);
        commands.draw(3, 1);
        submitPass(queue, commands);

        // the triangle in each target, around it each target's own clear colour or its loaded blue
        int[][] around = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}};
        for (int i = 0; i < 3; i++) {
            ByteBuffer pixels = read((GLTexture) targets[i]);
            assertPixel(pixels, 4, 0, 0, 255, 128, 0);
            assertPixel(pixels, 4, 3, 3, around[i][0], around[i][1], around[i][2]);
        }
        device.destroy();
    }

    @Test
    void tightlyPackedR8RowsUploadAsGiven() {
        OpenGLDevice device = (OpenGLDevice) new OpenGLBackend().createDevice();
        // Each row is 3 bytes, not a multiple of GL's default 4-byte unpack alignment, so the rows
        // only arrive intact if the upload treats them as tightly packed.
        GfxTexture texture = device.createTexture(new GfxTextureInfo(3, 3, GfxFormat.R8_UNORM,
                GfxTextureUsage.STREAMED.bit() | GfxTextureUsage.SAMPLED.bit(), 1, 1));
        byte[] uploaded = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        texture.upload(0, uploaded);
        // read back as RGBA, whose 12-byte rows need no padding
        ByteBuffer pixels = BufferUtils.createByteBuffer(9 * 4);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, ((GLTexture) texture).handle());
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
        for (int i = 0; i < 9; i++) {
            // An R8 texel read as RGBA puts its value in the red byte, which sits at i * 4.
            assertEquals(uploaded[i], pixels.get(i * 4));
        }
        device.destroy();
    }

    @Test
    void depthStencilClearToZeroClearsTheStencil() {
        OpenGLDevice device = (OpenGLDevice) new OpenGLBackend().createDevice();
        GfxTexture depth = device.createTexture(GfxTextureInfo.of(4, 4, GfxFormat.DEPTH24_STENCIL8,
                GfxTextureUsage.RENDER_TARGET.bit()));
        GfxCommandQueue queue = device.createCommandQueue();
        GfxCommandBuffer commands = queue.createCommandBuffer();
        commands.begin();
        // a pass clears the stencil to 7, the next one to 0
        for (int stencil : new int[] {7, 0}) {
            commands.beginRenderPass(new GfxRenderPassInfo(List.of(new GfxAttachmentInfo(GfxFormat.DEPTH24_STENCIL8,
                    GfxLoadOp.CLEAR, GfxStoreOp.STORE, GfxClearValue.depthStencil(1f, stencil), true)), 4, 4),
                    device.createFramebuffer(new GfxTexture[] {depth}));
            commands.endRenderPass();
        }
        commands.end();
        // No fence is needed because the GL read-back below comes after the submitted commands.
        queue.submit(new GfxCommandBuffer[] {commands}, null);
        // depth in the upper 24 bits, stencil in the lower 8
        IntBuffer packed = BufferUtils.createIntBuffer(16);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, ((GLTexture) depth).handle());
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_DEPTH_STENCIL, GL30C.GL_UNSIGNED_INT_24_8, packed);
        // Index 5 is pixel (1, 1) in a 4-wide image; masking with 0xFF keeps the stencil byte.
        assertEquals(0, packed.get(5) & 0xFF);
        device.destroy();
    }

    @Test
    void drawWithTwoInstancesDrawsBoth() {
        OpenGLDevice device = (OpenGLDevice) new OpenGLBackend().createDevice();
        GfxTexture target = renderTarget(device);
        // each instance moves the lower left quarter triangle up and right by half the target
        GfxGraphicsPipeline instanced = device.createGraphicsPipeline(device.createShaderModule("#version 450\n"
                + "layout(location = 0) in vec4 aPos;\nvoid main() { gl_Position = aPos + vec4(gl_InstanceID, gl_InstanceID, 0, 0); }\n",
                GfxShaderStage.VERTEX), device.createShaderModule(COLOR, GfxShaderStage.FRAGMENT), LAYOUT, STATE);
        GfxCommandQueue queue = device.createCommandQueue();
        GfxCommandBuffer commands = queue.createCommandBuffer();
        commands.begin();
        // (-1,-1), (0,-1), (-1,0) holds pixel (0, 0)'s centre (-0.75, -0.75); shifted by 1 it
        // holds pixel (2, 2)'s centre (0.25, 0.25).
        beginPass(device, commands, target, 0f, 0f, 1f, instanced, vertices(device, -1, -1, 0, 1, 0, -1, 0, 1, -1, 0, 0, 1));
        commands.setUniform4f("uColor", 1f, 0.5f, 0f, 1f);
        // Three vertices, two instances.
        commands.draw(3, 2);
        submitPass(queue, commands);

        ByteBuffer pixels = read((GLTexture) target);
        assertPixel(pixels, 4, 0, 0, 255, 128, 0);
        assertPixel(pixels, 4, 2, 2, 255, 128, 0);
        device.destroy();
    }

    @Test
    void eachDrawKeepsTheMatrixSetBeforeIt() {
        OpenGLDevice device = (OpenGLDevice) new OpenGLBackend().createDevice();
        GfxTexture target = renderTarget(device);
        GfxCommandQueue queue = device.createCommandQueue();
        GfxCommandBuffer commands = queue.createCommandBuffer();
        commands.begin();
        // the fragment colour is the matrix's first column; one array is refilled between the draws
        beginPass(device, commands, target, 0f, 0f, 1f, pipeline(device, "#version 450\nuniform mat4 uM;\n"
                + "out vec4 color;\nvoid main() { color = uM[0]; }\n"), vertices(device, -1, -1, 0, 1, 1, -1, 0, 1, -1, 1, 0, 1));
        // The first column (1, 0.5, 0, 1) gives orange.
        float[] matrix = {1f, 0.5f, 0f, 1f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        commands.setUniformMat4("uM", matrix);
        commands.draw(3, 1);
        // The same array is changed after the first draw is recorded, before anything is
        // submitted, so the orange check shows the recorded uniform kept the earlier values.
        matrix[0] = 0f;
        matrix[1] = 1f;
        // This triangle is the upper-right half, which holds pixel (3, 3) and turns it green.
        commands.bindVertexBuffer(0, vertices(device, 1, 1, 0, 1, -1, 1, 0, 1, 1, -1, 0, 1));
        commands.setUniformMat4("uM", matrix);
        commands.draw(3, 1);
        submitPass(queue, commands);

        ByteBuffer pixels = read((GLTexture) target);
        assertPixel(pixels, 4, 0, 0, 255, 128, 0);
        assertPixel(pixels, 4, 3, 3, 0, 255, 0);
        device.destroy();
    }

    /**
     * A 4x4 RGBA8 texture usable as an attachment and for sampling; read and the width of 4 passed
     * to assertPixel assume this size.
     */
    private static GfxTexture renderTarget(OpenGLDevice device) {
        return device.createTexture(GfxTextureInfo.of(4, 4, GfxFormat.RGBA8_UNORM,
                GfxTextureUsage.RENDER_TARGET.bit() | GfxTextureUsage.SAMPLED.bit()));
    }

    private static GfxGraphicsPipeline pipeline(OpenGLDevice device, String fragment) {
        return device.createGraphicsPipeline(device.createShaderModule(VERTEX, GfxShaderStage.VERTEX),
                device.createShaderModule(fragment, GfxShaderStage.FRAGMENT), LAYOUT, STATE);
    }

    /**
     * A 4x4 pass with one colour attachment, cleared to (r, g, b, 1) and stored, using a fresh
     * framebuffer each call; the pipeline and vertex binding 0 are bound, and drawing and ending
     * the pass are left to the caller.
     */
    private static void beginPass(OpenGLDevice device, GfxCommandBuffer commands, GfxTexture target,
                                  float r, float g, float b, GfxGraphicsPipeline pipeline, GfxBuffer vertices) {
        commands.beginRenderPass(new GfxRenderPassInfo(List.of(GfxAttachmentInfo.color(GfxFormat.RGBA8_UNORM,
                GfxLoadOp.CLEAR, GfxStoreOp.STORE, GfxClearValue.color(r, g, b, 1f))), 4, 4),
                device.createFramebuffer(new GfxTexture[] {target}));
        commands.bindPipeline(pipeline);
        commands.bindVertexBuffer(0, vertices);
    }

    /**
     * Submits without a fence; the tests read back right after through raw GL.
     */
    private static void submitPass(GfxCommandQueue queue, GfxCommandBuffer commands) {
        commands.endRenderPass();
        commands.end();
        queue.submit(new GfxCommandBuffer[] {commands}, null);
    }

    private static GfxBuffer vertices(OpenGLDevice device, float... values) {
        // Four bytes per float in the host byte order, which GL reads as raw floats; 12 values
        // give 48 bytes, three vertices.
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
        for (float v : values) {
            bytes.putFloat(v);
        }
        GfxBuffer buffer = device.createBuffer(new GfxBufferInfo(bytes.capacity(), GfxBufferUsage.VERTEX.bit()));
        buffer.upload(0, bytes.array());
        return buffer;
    }

    private static ByteBuffer read(GLTexture texture) {
        // 4 * 4 pixels * 4 bytes of level 0; BufferUtils gives the direct buffer LWJGL needs. GL
        // rows start at the bottom, so y = 0 is the bottom row.
        ByteBuffer pixels = BufferUtils.createByteBuffer(4 * 4 * 4);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture.handle());
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
        return pixels;
    }

    private static void assertPixel(ByteBuffer pixels, int width, int x, int y, int r, int g, int b) {
        // For example (3, 3) in a 4-wide image starts at (3 * 4 + 3) * 4 = 60; alpha is never
        // checked.
        int i = (y * width + x) * 4;
        int[] actual = {pixels.get(i) & 0xFF, pixels.get(i + 1) & 0xFF, pixels.get(i + 2) & 0xFF};
        for (int c = 0; c < 3; c++) {
            // Masking with 0xFF reads the bytes as 0..255, and one step of slack absorbs rounding
            // such as 127.5 → 128.
            assertTrue(Math.abs(actual[c] - new int[] {r, g, b}[c]) <= 1,
                    "(" + x + ", " + y + ") is " + actual[0] + "," + actual[1] + "," + actual[2]);
        }
    }
}
