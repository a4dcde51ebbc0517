/*
 * Shared helpers for the chunk and shadow renderer tests. They build a ResourceManager over a
 * fresh null device, and a ChunkRenderer whose rebuilds run inline so its sections are ready at
 * once. They also record a frame graph of a single pass and read back the command names and
 * uniform values from the one submitted buffer.
 */
package dev.valvovik.engine.render.chunk;

import dev.valvovik.engine.framegraph.FrameGraph;
import dev.valvovik.engine.framegraph.FrameGraphBuilder;
import dev.valvovik.engine.framegraph.FrameGraphResource;
import dev.valvovik.engine.framegraph.PassExecutor;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.engine.shader.ClasspathShaderSourceLoader;
import dev.valvovik.engine.task.TaskGraph;
import dev.valvovik.engine.voxel.TestVoxels;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer;
import dev.valvovik.hgfx.nullbackend.NullCommandQueue;
import dev.valvovik.hgfx.nullbackend.NullGfxBackend;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Null-backend resources and one-pass frames, joined as HeroFrameRenderer joins them. */
public final class NullFrames {
    private NullFrames() {
    }

    public static ResourceManager resources() {
        // Each call creates its own null device, so resources from separate calls are never
        // shared.
        return new ResourceManager(new NullGfxBackend().createDevice(),
                new ClasspathShaderSourceLoader("assets.valvovik.shaders"), 16);
    }

    /** Sections (0, 0, z) holding one stone each at their centre, built and taken in at once. */
    public static ChunkRenderer stoneSections(ResourceManager resources, int... sectionZs) {
        // TaskGraph(Runnable::run) runs each rebuild inside scheduleRebuild, so the update() call
        // finds every build already done.
        ChunkRenderer chunks = new ChunkRenderer(resources.meshes(), resources.pipelines(), new TaskGraph(Runnable::run));
        for (int z : sectionZs) {
            // z * 16 + 8 puts the stone in the middle of the section's 16-block z range. For z =
            // -1 that is -8, inside -16..-1.
            chunks.scheduleRebuild(0, 0, z, new TestVoxels().put(8, 8, z * 16 + 8, TestVoxels.STONE));
        }
        chunks.update();
        return chunks;
    }

    /** Runs {@code body} as the one pass of a frame and returns the submitted command buffer. */
    public static NullCommandBuffer frame(ResourceManager resources, PassExecutor body) {
        // A new graph is made for every frame and closed once it has run.
        FrameGraph graph = new FrameGraph(resources.device(), resources.textures());
        FrameGraphBuilder builder = graph.builder();
        // The pass writes this small 4×4 transient target, which gives it an attachment to render
        // into. The body never reads it.
        FrameGraphResource scene = builder.transientTexture("scene",
                GfxTextureInfo.of(4, 4, GfxFormat.RGBA8_UNORM, GfxTextureUsage.RENDER_TARGET.bit()));
        builder.pass("pass", List.of(), List.of(scene), 4, 4, body);
        builder.build();
        // The cast exposes submittedBuffers(). The queue is new, so its first buffer is this
        // frame's.
        NullCommandQueue queue = (NullCommandQueue) resources.device().createCommandQueue();
        graph.execute(queue);
        graph.close();
        return queue.submittedBuffers().get(0);
    }

    /** The trace's command names, without the pass's begin and end. */
    public static List<String> names(NullCommandBuffer commands) {
        // Filtering on the suffix drops both BEGIN_RENDER_PASS and END_RENDER_PASS. Each index
        // into the result is therefore one lower than the same command's index in trace().
        return commands.trace().stream().map(NullCommandBuffer.Command::typeName)
                .filter(n -> !n.endsWith("RENDER_PASS")).toList();
    }

    public static void assertUniform(NullCommandBuffer.Command command, String name, float... values) {
        NullCommandBuffer.Uniform uniform = (NullCommandBuffer.Uniform) command.payload();
        assertEquals(name, uniform.name());
        // Uniform values match within 1e-5, which absorbs float rounding in matrix products.
        assertArrayEquals(values, uniform.values(), 1e-5f);
    }
}
