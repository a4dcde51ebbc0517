/*
 * Drives the null graphics backend through the device's public API: it creates resources, records
 * commands into a buffer and submits them to a queue. The tests then check the recorded trace, the
 * bytes that were stored and the device's count of live resources. A further test checks the state
 * rules of command recording, the checks on resource arguments and uploads, reference counting,
 * and how a destroyed device behaves.
 */
package dev.valvovik.hgfx.nullbackend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.hgfx.GfxAttachmentInfo;
import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxBufferInfo;
import dev.valvovik.hgfx.GfxBufferUsage;
import dev.valvovik.hgfx.GfxClearValue;
import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxFence;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxLoadOp;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;
import dev.valvovik.hgfx.GfxShaderCompileException;
import dev.valvovik.hgfx.GfxShaderModule;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.GfxStoreOp;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;
import dev.valvovik.hgfx.GfxVertexLayout;

import java.util.List;

import org.junit.jupiter.api.Test;

class NullBackendTest {

    /**
     * One vertex layout shared by every pipeline these tests create.
     */
    private static final GfxVertexLayout LAYOUT =
            GfxVertexLayout.builder().attribute(0, 0, GfxFormat.RGBA32_FLOAT).build();

    /**
     * An instance field, so JUnit's default of one test instance per method gives each test a
     * fresh device whose live count starts from its own resources.
     */
    private final NullDevice device = (NullDevice) new NullGfxBackend().createDevice();

    @Test
    void recordsSubmittedFrameAndCountsLiveResources() {
        GfxBuffer vertices = device.createBuffer(new GfxBufferInfo(8, GfxBufferUsage.VERTEX.bit()));
        vertices.upload(4, new byte[] {1, 2, 3, 4});
        GfxTexture target = device.createTexture(
                GfxTextureInfo.of(4, 2, GfxFormat.RGBA8_UNORM, GfxTextureUsage.RENDER_TARGET.bit()));
        GfxSampler sampler = device.createSampler(GfxSamplerInfo.bilinearClamped());
        GfxGraphicsPipeline pipeline = pipeline();
        GfxFramebuffer framebuffer = device.createFramebuffer(new GfxTexture[] {target});
        // The pass is 4x2 with one colour attachment, the same size and count as the framebuffer's
        // texture.
        GfxRenderPassInfo pass = new GfxRenderPassInfo(List.of(GfxAttachmentInfo.color(GfxFormat.RGBA8_UNORM,
                GfxLoadOp.CLEAR, GfxStoreOp.STORE, GfxClearValue.color(0, 0, 0, 1))), 4, 2);
        NullCommandQueue queue = (NullCommandQueue) device.createCommandQueue();
        NullCommandBuffer commands = queue.createCommandBuffer();

        commands.begin();
        commands.beginRenderPass(pass, framebuffer);
        commands.bindPipeline(pipeline);
        commands.bindTexture(2, target, sampler);
        commands.setUniform4f("uColor", 0.1f, 0.2f, 0.3f, 0.4f);
        commands.bindVertexBuffer(0, vertices);
        commands.draw(3, 1);
        commands.endRenderPass();
        commands.end();
        GfxFence fence = device.createFence();
        queue.submit(new GfxCommandBuffer[] {commands}, fence);

        assertTrue(fence.isSignaled());
        assertEquals(List.of(commands), queue.submittedBuffers());
        List<NullCommandBuffer.Command> trace = commands.trace();
        // begin() and end() add no entries; the trace holds only the seven commands recorded
        // between them, in call order.
        assertEquals(List.of("BEGIN_RENDER_PASS", "BIND_PIPELINE", "BIND_TEXTURE", "SET_UNIFORM_4F",
                "BIND_VERTEX_BUFFER", "DRAW", "END_RENDER_PASS"),
                trace.stream().map(NullCommandBuffer.Command::typeName).toList());
        assertSame(pass, trace.get(0).payload());
        assertSame(pipeline, trace.get(1).payload());
        // Commands with several arguments store them as an array in argument order: here the
        // texture unit, then the texture, then the sampler.
        assertArrayEquals(new Object[] {2, target, sampler}, (Object[]) trace.get(2).payload());
        NullCommandBuffer.Uniform color = (NullCommandBuffer.Uniform) trace.get(3).payload();
        assertEquals("uColor", color.name());
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.4f}, color.values());
        assertArrayEquals(new Object[] {0, vertices}, (Object[]) trace.get(4).payload());
        assertArrayEquals(new int[] {3, 1}, (int[]) trace.get(5).payload());
        assertEquals(1, commands.drawCount());
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, 3, 4}, ((NullBuffer) vertices).contents());

        // buffer, texture, sampler, two shaders, pipeline, fence
        assertEquals(7, device.liveResourceCount());
        // These three releases take the count from 7 to 4, leaving the texture, the sampler and
        // the two shaders that pipeline() created.
        pipeline.release();
        vertices.release();
        fence.release();
        // the pipeline released its own references to the shaders, which stay the caller's
        assertEquals(4, device.liveResourceCount());
        // destroy frees what the caller leaked
        device.destroy();
        assertEquals(0, device.liveResourceCount());
    }

    @Test
    void commandBufferStateErrors() {
        GfxTexture target = device.createTexture(
                GfxTextureInfo.of(1, 1, GfxFormat.RGBA8_UNORM, GfxTextureUsage.RENDER_TARGET.bit()));
        GfxRenderPassInfo pass = new GfxRenderPassInfo(List.of(GfxAttachmentInfo.color(GfxFormat.RGBA8_UNORM,
                GfxLoadOp.CLEAR, GfxStoreOp.STORE, GfxClearValue.color(0, 0, 0, 0))), 1, 1);
        NullCommandQueue queue = (NullCommandQueue) device.createCommandQueue();
        NullCommandBuffer commands = queue.createCommandBuffer();

        // Recording before begin() fails on the buffer's state before the null pipeline is ever
        // looked at.
        assertThrows(IllegalStateException.class, () -> commands.bindPipeline(null));
        commands.begin();
        assertThrows(IllegalStateException.class, commands::begin);
        // After begin() but outside a render pass, a draw is still rejected.
        assertThrows(IllegalStateException.class, () -> commands.draw(3, 1));
        // A framebuffer with no textures does not match the pass's single colour attachment, so
        // this is an argument error and not a state error.
        assertThrows(IllegalArgumentException.class,
                () -> commands.beginRenderPass(pass, device.createFramebuffer(new GfxTexture[0])));
        commands.beginRenderPass(pass, device.createFramebuffer(new GfxTexture[] {target}));
        assertThrows(IllegalStateException.class,
                () -> commands.beginRenderPass(pass, device.createFramebuffer(new GfxTexture[] {target})));
        // end() is refused while a render pass is open, and so is submitting the unfinished
        // buffer.
        assertThrows(IllegalStateException.class, commands::end);
        assertThrows(IllegalStateException.class,
                () -> queue.submit(new GfxCommandBuffer[] {commands}, null));
        commands.endRenderPass();
        assertThrows(IllegalStateException.class, commands::endRenderPass);
        commands.end();
        // A finished buffer cannot be started again.
        assertThrows(IllegalStateException.class, commands::begin);
        // Only BEGIN_RENDER_PASS and END_RENDER_PASS were recorded; none of the rejected calls
        // left an entry, and nothing was submitted.
        assertEquals(2, commands.trace().size());
        assertTrue(queue.submittedBuffers().isEmpty());
    }

    @Test
    void resourceRulesAndDestroyedDevice() {
        GfxShaderModule vertex = device.createShaderModule("void main() {}", GfxShaderStage.VERTEX);
        GfxShaderModule fragment = device.createShaderModule("void main() {}", GfxShaderStage.FRAGMENT);
        // Passing the fragment shader where the vertex shader belongs is rejected.
        assertThrows(IllegalArgumentException.class, () -> device.createGraphicsPipeline(
                fragment, vertex, LAYOUT, GfxGraphicsState.solid()));
        // Source that is only whitespace fails to compile.
        assertThrows(GfxShaderCompileException.class,
                () -> device.createShaderModule("  \n", GfxShaderStage.FRAGMENT));

        GfxBuffer buffer = device.createBuffer(new GfxBufferInfo(4, GfxBufferUsage.UNIFORM.bit()));
        // Offset 1 plus 4 bytes needs 5 bytes, one more than the buffer holds.
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.upload(1, new byte[4]));

        GfxTexture fixed = device.createTexture(
                GfxTextureInfo.of(4, 4, GfxFormat.RGBA8_UNORM, GfxTextureUsage.SAMPLED.bit()));
        // 64 bytes is exactly 4x4 texels of 4 bytes each, so the rejection comes from the texture
        // having only SAMPLED usage, not from the size.
        assertThrows(IllegalArgumentException.class, () -> fixed.upload(0, new byte[64]));
        GfxTexture streamed = device.createTexture(new GfxTextureInfo(4, 2, GfxFormat.R8_UNORM,
                GfxTextureUsage.STREAMED.bit(), 3, 1));
        // level 2 of 4x2 is 1x1
        streamed.upload(2, new byte[] {7});
        assertArrayEquals(new byte[] {7}, ((NullTexture) streamed).contents(2));
        // Level 1 of 4x2 is 2x1, which at one byte per R8 texel needs 2 bytes, not 1.
        assertThrows(IllegalArgumentException.class, () -> streamed.upload(1, new byte[1]));
        // Level 3 is past the texture's three levels, numbered 0, 1 and 2.
        assertThrows(IllegalArgumentException.class, () -> streamed.upload(3, new byte[1]));

        // a second reference keeps the texture alive; the last release frees it
        int live = device.liveResourceCount();
        streamed.acquire();
        streamed.release();
        assertEquals(live, device.liveResourceCount());
        streamed.release();
        assertEquals(live - 1, device.liveResourceCount());
        // a pipeline holds its own references to its shaders
        device.createGraphicsPipeline(vertex, fragment, LAYOUT, GfxGraphicsState.solid()).release();
        assertEquals(live - 1, device.liveResourceCount());

        device.destroy();
        // Once the device is destroyed, every create call and a second destroy throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, device::createCommandQueue);
        assertThrows(IllegalStateException.class,
                () -> device.createBuffer(new GfxBufferInfo(4, GfxBufferUsage.VERTEX.bit())));
        assertThrows(IllegalStateException.class, device::destroy);
    }

    /**
     * The two shader modules made here are never released by the caller, which is why the first
     * test counts them among its 7 and leaves them for destroy to free.
     */
    private GfxGraphicsPipeline pipeline() {
        return device.createGraphicsPipeline(
                device.createShaderModule("void main() {}", GfxShaderStage.VERTEX),
                device.createShaderModule("void main() {}", GfxShaderStage.FRAGMENT),
                LAYOUT, GfxGraphicsState.solid());
    }
}
