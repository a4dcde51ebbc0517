/*
 * Exercises the Vulkan backend end to end on 16x16 RGBA8 textures. Each test records passes or a
 * sky frame through the backend-neutral interfaces and waits for the queue. It then copies the
 * texture into a buffer with raw Vulkan calls, maps that buffer and checks single pixels to within
 * 3 of 255. Every test shares one device and queue, built with the test instance and destroyed
 * after the test. texture() makes the targets, pass() records and waits for one render pass, and
 * fullscreenTriangle() supplies vertices. sample() builds a three-level mipmapped lookup, and
 * readBack() and assertPixel() check what was drawn.
 */
package dev.valvovik.backend.vulkan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.device.BackendRegistry;
import dev.valvovik.engine.render.SkyFrameRenderer;
import dev.valvovik.engine.render.post.ColorGrading;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.engine.shader.ClasspathShaderSourceLoader;
import dev.valvovik.hgfx.GfxAttachmentInfo;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferInfo;
import dev.valvovik.hgfx.GfxBufferUsage;
import dev.valvovik.hgfx.GfxClearValue;
import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxCommandQueue;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxFence;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxLoadOp;
import dev.valvovik.hgfx.GfxPrimitiveTopology;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.GfxStoreOp;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;
import dev.valvovik.hgfx.GfxVertexLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkBufferImageCopy;

import static org.lwjgl.vulkan.VK10.*;

class VulkanDeviceTest {
    /**
     * Edge length in pixels of every texture here; readBack and assertPixel assume this size and
     * four bytes per pixel, so one target is 16 x 16 x 4 = 1024 bytes.
     */
    private static final int SIZE = 16;

    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own device
     * and queue, and destroy() below releases that device after the test.
     */
    private final GfxDevice device = new BackendRegistry().createDevice("vulkan");
    private final GfxCommandQueue queue = device.createCommandQueue();

    @AfterEach
    void destroy() {
        device.destroy();
    }

    @Test
    void skyFrameRendersGradedSkyIntoThePresentTexture() {
        GfxTexture present = texture();
        // Try-with-resources closes the renderer before the resource manager it was built from.
        try (ResourceManager resources = new ResourceManager(device, new ClasspathShaderSourceLoader("assets.valvovik.shaders"), 4);
             SkyFrameRenderer frame = new SkyFrameRenderer(resources)) {
            // No cloud coverage, so the clouds pass keeps the sky; exposure 2 doubles it.
            frame.render(queue, present, SIZE, SIZE, 1f, 0f, new ColorGrading(2f, 2.2f, 1f, 1f, 1f, 1f));
            // An empty submission carrying only the fence; the test relies on the fence signalling
            // after the work render queued earlier on this queue, so the pixels read below are
            // finished.
            GfxFence fence = device.createFence();
            queue.submit(new GfxCommandBuffer[0], fence);
            // Fails the test instead of hanging if the fence is not signalled within the timeout.
            assertTrue(fence.waitFor(10_000_000_000L));

            byte[] pixels = readBack(present);
            // Top row: the zenith colour (0.15, 0.25, 0.5) doubled; bottom row (looking straight
            // down): 0.6 x the horizon colour (0.6, 0.7, 0.85) doubled, clamped to 1.
            assertPixel(pixels, SIZE / 2, SIZE - 1, 0.3f, 0.5f, 1.0f);
            // Worked: 0.6 x 0.6 x 2 = 0.72, 0.6 x 0.7 x 2 = 0.84, and 0.6 x 0.85 x 2 = 1.02, which
            // clamps to 1.
            assertPixel(pixels, SIZE / 2, 0, 0.72f, 0.84f, 1.0f);
        }
    }

    @Test
    void liveResourceCountStaysFlatOverSkyFrames() {
        GfxTexture present = texture();
        try (ResourceManager resources = new ResourceManager(device, new ClasspathShaderSourceLoader("assets.valvovik.shaders"), 4);
             SkyFrameRenderer frame = new SkyFrameRenderer(resources)) {
            // The first frame creates whatever the renderer keeps across frames, so the count is
            // taken only after it.
            frame.render(queue, present, SIZE, SIZE, 1f, 0.5f, ColorGrading.NEUTRAL);
            int afterFirst = ((VulkanDevice) device).liveResourceCount();
            // 300 further identical frames; anything allocated per frame and not released would
            // leave the count above afterFirst.
            for (int i = 0; i < 300; i++) {
                frame.render(queue, present, SIZE, SIZE, 1f, 0.5f, ColorGrading.NEUTRAL);
            }
            assertEquals(afterFirst, ((VulkanDevice) device).liveResourceCount());
        }
    }

    @Test
    void uploadedTextureReadsBack() {
        GfxTexture texture = texture();
        byte[] pixels = new byte[SIZE * SIZE * 4];
        for (int i = 0; i < pixels.length; i++) {
            // The byte cast wraps, e.g. i = 37 gives 259, stored as 3, so neighbouring bytes
            // differ and a swapped channel or shifted row would break the comparison.
            pixels[i] = (byte) (i * 7);
        }
        texture.upload(0, pixels);
        assertArrayEquals(pixels, readBack(texture));
    }

    @Test
    void attachmentIsClearedOrKeptAsItsLoadOpSays() {
        GfxTexture target = texture();
        // CLEAR to red, then a LOAD pass whose green clear value must be ignored, so the red from
        // the first pass survives.
        pass(target, GfxLoadOp.CLEAR, 1f, 0f, 0f, null);
        pass(target, GfxLoadOp.LOAD, 0f, 1f, 0f, null);
        assertPixel(readBack(target), 3, 5, 1f, 0f, 0f);

        // A CLEAR pass over the same texture then replaces that red.
        pass(target, GfxLoadOp.CLEAR, 0f, 1f, 0f, null);
        assertPixel(readBack(target), 3, 5, 0f, 1f, 0f);
    }

    @Test
    void passListingDepthBeforeColourClearsTheColourTarget() {
        GfxTexture colour = texture();
        GfxTexture depth = device.createTexture(GfxTextureInfo.of(SIZE, SIZE, GfxFormat.DEPTH32_FLOAT,
                GfxTextureUsage.DEPTH_TARGET.bit()));
        GfxCommandBuffer commands = queue.createCommandBuffer();
        commands.begin();
        // Depth is attachment 0 and colour is attachment 1, with the framebuffer textures in the
        // same order; the colour clear value has to reach the colour image even though it is not
        // listed first.
        commands.beginRenderPass(new GfxRenderPassInfo(List.of(
                GfxAttachmentInfo.depth(GfxFormat.DEPTH32_FLOAT, GfxLoadOp.CLEAR, GfxStoreOp.STORE, 1f),
                GfxAttachmentInfo.color(GfxFormat.RGBA8_UNORM, GfxLoadOp.CLEAR, GfxStoreOp.STORE,
                        GfxClearValue.color(0f, 1f, 0f, 1f))), SIZE, SIZE),
                device.createFramebuffer(new GfxTexture[]{depth, colour}));
        // No draws: the pass only performs its clears and stores.
        commands.endRenderPass();
        commands.end();
        // No fence; waitIdle blocks until the queue drains, so the read-back sees the cleared
        // image.
        queue.submit(new GfxCommandBuffer[]{commands}, null);
        queue.waitIdle();
        assertPixel(readBack(colour), 3, 5, 0f, 1f, 0f);
    }

    @Test
    void drawReachesEveryColourAttachmentOfThePass() {
        // Three separate targets, all cleared to blue by the same attachment description listed
        // three times.
        GfxTexture[] targets = {texture(), texture(), texture()};
        GfxAttachmentInfo blue = GfxAttachmentInfo.color(GfxFormat.RGBA8_UNORM, GfxLoadOp.CLEAR, GfxStoreOp.STORE,
                GfxClearValue.color(0f, 0f, 1f, 1f));
        GfxGraphicsPipeline pipeline = device.createGraphicsPipeline(
                device.createShaderModule(shader("sky.vert"), GfxShaderStage.VERTEX),
                device.createShaderModule("#version 450\nlayout(location = 0) out vec4 c0;\n"
                        + "layout(location = 1) out vec4 c1;\nlayout(location = 2) out vec4 c2;\n"
                        + "void main() { c0 = c1 = c2 = vec4(1.0, 0.5, 0.0, 1.0); }\n", GfxShaderStage.FRAGMENT),
                GfxVertexLayout.builder().attribute(0, 0, GfxFormat.RGBA32_FLOAT).build(),
                new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST, GfxCullMode.NONE, false, false, false));
        GfxCommandBuffer commands = queue.createCommandBuffer();
        commands.begin();
        commands.beginRenderPass(new GfxRenderPassInfo(List.of(blue, blue, blue), SIZE, SIZE),
                device.createFramebuffer(targets));
        commands.bindPipeline(pipeline);
        commands.bindVertexBuffer(0, fullscreenTriangle());
        // Three vertices, one instance: the one triangle covers the whole 16x16 target.
        commands.draw(3, 1);
        commands.endRenderPass();
        commands.end();
        queue.submit(new GfxCommandBuffer[]{commands}, null);
        queue.waitIdle();
        for (GfxTexture target : targets) {
            // Green 0.5 is expected as 127.5, which the tolerance of 3 accepts whether it is
            // stored as 127 or 128.
            assertPixel(readBack(target), 7, 7, 1f, 0.5f, 0f);
        }
    }

    @Test
    void uniformValueChangesWhatIsDrawnAndCullingKeepsTheOpenGLFrontFace() {
        GfxTexture target = texture();
        GfxVertexLayout layout = GfxVertexLayout.builder().attribute(0, 0, GfxFormat.RGBA32_FLOAT).build();
        // The fullscreen triangle, one vec4 per vertex, counter-clockwise in clip space: the
        // front face, as on OpenGL.
        GfxBuffer vertices = device.createBuffer(new GfxBufferInfo(48, GfxBufferUsage.VERTEX.bit()));
        // Native byte order matches the floats to this machine's layout; data.array() then hands
        // over the heap bytes written through the float view.
        ByteBuffer data = ByteBuffer.allocate(48).order(ByteOrder.nativeOrder());
        // The vertices (-1,-1), (3,-1) and (-1,3) reach past the clip square, so the triangle
        // covers all of [-1,1] on both axes.
        data.asFloatBuffer().put(new float[]{-1, -1, 0, 1, 3, -1, 0, 1, -1, 3, 0, 1});
        vertices.upload(0, data.array());

        // The same draw with back faces culled, with another colour set by name each time; then
        // with front faces culled, which leaves the clear colour.
        float[][] colours = {{0f, 0f, 1f}, {1f, 1f, 0f}, {1f, 1f, 1f}};
        for (float[] colour : colours) {
            // The identity comparison picks the third row, white, as the only one drawn with FRONT
            // culling.
            GfxCullMode cull = colour == colours[2] ? GfxCullMode.FRONT : GfxCullMode.BACK;
            // A new pipeline for each colour, since the cull mode is part of the graphics state.
            GfxGraphicsPipeline pipeline = device.createGraphicsPipeline(
                    device.createShaderModule(shader("sky.vert"), GfxShaderStage.VERTEX),
                    device.createShaderModule(shader("impostor.frag"), GfxShaderStage.FRAGMENT),
                    layout, new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST, cull, false, false, false));
            pass(target, GfxLoadOp.CLEAR, 0f, 0f, 0f, commands -> {
                commands.bindPipeline(pipeline);
                commands.bindVertexBuffer(0, vertices);
                // The uniform is set by name after the pipeline is bound, so each pass draws in
                // that iteration's colour.
                commands.setUniform3f("uColor", colour[0], colour[1], colour[2]);
                commands.draw(3, 1);
            });
            // Culling front faces drops this counter-clockwise triangle and leaves the black
            // clear; culling back faces keeps it, e.g. blue shows as (0, 0, 1).
            float shown = cull == GfxCullMode.FRONT ? 0f : 1f;
            assertPixel(readBack(target), 7, 7, colour[0] * shown, colour[1] * shown, colour[2] * shown);
        }
    }

    @Test
    void anisotropicSamplerKeepsAStretchedLookupOnTheSharperLevel() {
        // Across x one texel per pixel, down y four: plain filtering takes level 2, anisotropy 4
        // or more level 0.
        assertPixel(sample("texture(uTex, gl_FragCoord.xy * vec2(1.0, 4.0) / 16.0)", 16f), 7, 7, 1f, 0f, 0f);
    }

    @Test
    void trilinearSamplerBlendsTheTwoNearestLevels() {
        // LOD 0.5 lies halfway between level 0 (red) and level 1 (green), so trilinear filtering
        // gives (0.5, 0.5, 0).
        assertPixel(sample("textureLod(uTex, vec2(0.5), 0.5)", 1f), 7, 7, 0.5f, 0.5f, 0f);
    }

    /**
     * Draws {@code lookup} of a texture with levels 16x16 red, 8x8 green and 4x4 blue through a
     * trilinear sampler with {@code anisotropy}, and reads the result back.
     */
    private byte[] sample(String lookup, float anisotropy) {
        // 16x16 RGBA8, sampled only, with 3 mip levels; the final 1 is kept as given.
        GfxTexture mipmapped = device.createTexture(new GfxTextureInfo(SIZE, SIZE, GfxFormat.RGBA8_UNORM,
                GfxTextureUsage.SAMPLED.bit(), 3, 1));
        for (int level = 0; level < 3; level++) {
            // Each level halves the edge, 16, 8 and 4 pixels, so the levels take 1024, 256 and 64
            // bytes.
            byte[] pixels = new byte[(SIZE >> level) * (SIZE >> level) * 4];
            for (int i = 0; i < pixels.length; i += 4) {
                // Sets channel number level to 255 (red at level 0, green at 1, blue at 2); every
                // other byte, alpha included, stays 0.
                pixels[i + level] = (byte) 255;
            }
            mipmapped.upload(level, pixels);
        }
        GfxGraphicsPipeline pipeline = device.createGraphicsPipeline(
                device.createShaderModule(shader("sky.vert"), GfxShaderStage.VERTEX),
                device.createShaderModule("#version 450\nlayout(binding = 0) uniform sampler2D uTex;\n"
                        + "layout(location = 0) out vec4 color;\nvoid main() { color = " + lookup + "; }\n",
                        GfxShaderStage.FRAGMENT),
                GfxVertexLayout.builder().attribute(0, 0, GfxFormat.RGBA32_FLOAT).build(),
                new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST, GfxCullMode.NONE, false, false, false));
        GfxBuffer vertices = fullscreenTriangle();
        // Linear filtering within and between levels, repeat addressing on both axes, and the
        // caller's anisotropy; the last 4f is kept as given.
        GfxSampler sampler = device.createSampler(new GfxSamplerInfo(GfxSamplerInfo.GfxFilter.LINEAR_MIPMAP_LINEAR,
                GfxSamplerInfo.GfxFilter.LINEAR, GfxSamplerInfo.GfxAddressMode.REPEAT,
                GfxSamplerInfo.GfxAddressMode.REPEAT, anisotropy, 4f));
        GfxTexture target = texture();
        pass(target, GfxLoadOp.CLEAR, 0f, 0f, 0f, commands -> {
            commands.bindPipeline(pipeline);
            commands.bindVertexBuffer(0, vertices);
            // Slot 0 matches the sampler2D declared at binding 0 in the generated shader.
            commands.bindTexture(0, mipmapped, sampler);
            commands.draw(3, 1);
        });
        return readBack(target);
    }

    /** The fullscreen triangle, one vec4 per vertex, counter-clockwise in clip space. */
    private GfxBuffer fullscreenTriangle() {
        GfxBuffer vertices = device.createBuffer(new GfxBufferInfo(48, GfxBufferUsage.VERTEX.bit()));
        ByteBuffer data = ByteBuffer.allocate(48).order(ByteOrder.nativeOrder());
        data.asFloatBuffer().put(new float[]{-1, -1, 0, 1, 3, -1, 0, 1, -1, 3, 0, 1});
        vertices.upload(0, data.array());
        return vertices;
    }

    private GfxTexture texture() {
        return device.createTexture(GfxTextureInfo.of(SIZE, SIZE, GfxFormat.RGBA8_UNORM,
                GfxTextureUsage.RENDER_TARGET.bit() | GfxTextureUsage.SAMPLED.bit()));
    }

    /** Records one pass over {@code target}, with {@code draws} inside it, and waits for it. */
    private void pass(GfxTexture target, GfxLoadOp load, float r, float g, float b,
                      Consumer<GfxCommandBuffer> draws) {
        GfxCommandBuffer commands = queue.createCommandBuffer();
        commands.begin();
        commands.beginRenderPass(new GfxRenderPassInfo(List.of(GfxAttachmentInfo.color(GfxFormat.RGBA8_UNORM,
                load, GfxStoreOp.STORE, GfxClearValue.color(r, g, b, 1f))), SIZE, SIZE),
                device.createFramebuffer(new GfxTexture[]{target}));
        // A null consumer records a pass that only loads or clears the target.
        if (draws != null) {
            draws.accept(commands);
        }
        commands.endRenderPass();
        commands.end();
        // Submitted without a fence and waited for with waitIdle, so callers can read the target
        // straight away.
        queue.submit(new GfxCommandBuffer[]{commands}, null);
        queue.waitIdle();
    }

    private static String shader(String name) {
        // orElseThrow fails the test if the named shader is not found in the
        // assets.valvovik.shaders package.
        return new ClasspathShaderSourceLoader("assets.valvovik.shaders").load(name).orElseThrow();
    }

    /** Copies the RGBA8 texture's pixels out, row 0 first. */
    private byte[] readBack(GfxTexture texture) {
        VulkanDevice vk = (VulkanDevice) device;
        // A new 1024-byte copy-destination buffer, enough for one 16x16 RGBA8 image, mapped
        // further down.
        VkBuffer buffer = (VkBuffer) device.createBuffer(new GfxBufferInfo(SIZE * SIZE * 4, GfxBufferUsage.COPY_DST.bit()));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // calloc zeroes the region, so buffer offset, row length and image height are 0,
            // meaning tightly packed rows, and the image offset is the origin.
            VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack);
            // Colour aspect, mip level 0, array layer 0, one layer.
            region.imageSubresource().set(VK_IMAGE_ASPECT_COLOR_BIT, 0, 0, 1);
            region.imageExtent().set(SIZE, SIZE, 1);
            // The copy reads the image in the GENERAL layout, so the test relies on the texture
            // being in that layout when it is read.
            vk.submitOnce(commands -> vkCmdCopyImageToBuffer(commands, ((VkTexture) texture).handle(),
                    VK_IMAGE_LAYOUT_GENERAL, buffer.handle(), region));
            // Mapping right after submitOnce relies on that call having finished the copy.
            PointerBuffer mapped = stack.mallocPointer(1);
            VulkanException.check(vkMapMemory(vk.device(), buffer.memory(), 0, SIZE * SIZE * 4, 0, mapped), "vkMapMemory");
            byte[] pixels = new byte[SIZE * SIZE * 4];
            // The bytes are copied into a Java array before vkUnmapMemory ends the mapping.
            mapped.getByteBuffer(0, pixels.length).get(pixels);
            vkUnmapMemory(vk.device(), buffer.memory());
            return pixels;
        }
    }

    private static void assertPixel(byte[] pixels, int x, int y, float r, float g, float b) {
        // Byte offset of the pixel at four bytes each, e.g. (3, 5) gives (5 * 16 + 3) * 4 = 332.
        int i = (y * SIZE + x) * 4;
        float[] expected = {r, g, b};
        for (int c = 0; c < 3; c++) {
            // & 0xFF reads the byte unsigned; red, green and blue must each lie within 3 of
            // expected x 255, and alpha is not checked.
            assertEquals(expected[c] * 255f, pixels[i + c] & 0xFF, 3f, "channel " + c + " at " + x + "," + y);
        }
    }
}
