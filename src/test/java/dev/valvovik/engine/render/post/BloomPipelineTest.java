/*
 * Builds a frame graph with a scene pass followed by the passes BloomPipeline adds, runs it on the
 * null backend and reads the single submitted trace. It checks the pass order and each pass's
 * command sequence, the reduced target sizes, the uniforms and which textures each pass samples.
 * It also checks that the two blur passes share one pipeline. A second test runs tiny scenes to
 * check that the scale and the target size are clamped.
 */
package dev.valvovik.engine.render.post;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.framegraph.FrameGraph;
import dev.valvovik.engine.framegraph.FrameGraphBuilder;
import dev.valvovik.engine.framegraph.FrameGraphPass;
import dev.valvovik.engine.framegraph.FrameGraphResource;
import dev.valvovik.engine.render.FullscreenTriangle;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.engine.shader.ClasspathShaderSourceLoader;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer;
import dev.valvovik.hgfx.nullbackend.NullCommandQueue;
import dev.valvovik.hgfx.nullbackend.NullDevice;
import dev.valvovik.hgfx.nullbackend.NullGfxBackend;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BloomPipelineTest {

    /**
     * The fields are remade for each test method, but inside the second test the same device and
     * queue serve every case.
     */
    private final NullDevice device = (NullDevice) new NullGfxBackend().createDevice();
    private final ResourceManager resources =
            new ResourceManager(device, new ClasspathShaderSourceLoader("assets.valvovik.shaders"), 8);
    private final FullscreenTriangle fullscreen = new FullscreenTriangle(resources.meshes());
    private final FrameGraph graph = new FrameGraph(device, resources.textures());
    private final NullCommandQueue queue = (NullCommandQueue) device.createCommandQueue();

    @Test
    void extractsBlursAndCompositesTheSceneAtReducedSize() {
        // Scale 4 on a 16×8 scene gives 4×2 bloom targets.
        BloomPipeline bloom = new BloomPipeline(resources.pipelines(), fullscreen, device, 4);
        // A one-element array lets the pass lambda store the scene attachment it sees while the
        // graph executes.
        GfxTexture[] scene = new GfxTexture[1];
        FrameGraphBuilder builder = graph.builder();
        FrameGraphResource sceneRes = builder.transientTexture("scene",
                GfxTextureInfo.of(16, 8, GfxFormat.RGBA16_FLOAT, GfxTextureUsage.RENDER_TARGET.bit()));
        // The scene pass renders nothing and only records its colour attachment 0 for the later
        // sampling checks.
        builder.pass("scene", List.of(), List.of(sceneRes), 16, 8, ctx -> scene[0] = ctx.framebuffer().getAttachment(0));
        // build() returns the resource written by the composite pass.
        FrameGraphResource composed = bloom.build(builder, sceneRes, 16, 8, 0.8f, 0.5f);
        builder.build();
        graph.execute(queue);

        assertEquals(List.of("scene", "bloom-bright", "bloom-blur-h", "bloom-blur-v", "bloom-composite"),
                graph.orderedPasses().stream().map(FrameGraphPass::name).toList());
        assertEquals(List.of(composed), graph.orderedPasses().get(4).writes());
        // Pass 0 is the scene pass, and passes 1 to 4 are bright, horizontal blur, vertical blur
        // and composite.
        List<List<NullCommandBuffer.Command>> passes = passes(queue.submittedBuffers().get(0).trace());
        List<String> draw = List.of("BEGIN_RENDER_PASS", "BIND_PIPELINE", "BIND_TEXTURE", "SET_UNIFORM_1F",
                "BIND_VERTEX_BUFFER", "DRAW", "END_RENDER_PASS");
        assertEquals(draw, types(passes.get(1)));
        assertEquals(List.of("BEGIN_RENDER_PASS", "BIND_PIPELINE", "BIND_TEXTURE", "SET_UNIFORM_2F",
                "BIND_VERTEX_BUFFER", "DRAW", "END_RENDER_PASS"), types(passes.get(2)));
        assertEquals(types(passes.get(2)), types(passes.get(3)));
        assertEquals(List.of("BEGIN_RENDER_PASS", "BIND_PIPELINE", "BIND_TEXTURE", "BIND_TEXTURE",
                "SET_UNIFORM_1F", "BIND_VERTEX_BUFFER", "DRAW", "END_RENDER_PASS"), types(passes.get(4)));
        // The three reduced passes all render at 4×2. Index 5 is DRAW, whose payload {3, 1} draws
        // the three vertices of the fullscreen triangle once.
        for (int p = 1; p <= 3; p++) {
            assertSize(passes.get(p), 4, 2);
            assertArrayEquals(new int[] {3, 1}, (int[]) passes.get(p).get(5).payload());
        }
        // Only the composite pass returns to the full 16×8 size.
        assertSize(passes.get(4), 16, 8);

        // In each pass list, index 0 is BEGIN, 1 the pipeline and 2 the first texture. The uniform
        // therefore sits at index 3, or at index 4 in the composite pass, which binds two
        // textures.
        assertUniform(passes.get(1).get(3), "uThreshold", 0.8f);
        assertUniform(passes.get(2).get(3), "uDirection", 1f, 0f);
        assertUniform(passes.get(3).get(3), "uDirection", 0f, 1f);
        assertUniform(passes.get(4).get(4), "uBloomStrength", 0.5f);

        // bright reads the scene, each blur reads the previous result, composite reads scene and bloom
        GfxTexture bright = bound(passes.get(2).get(2), 0);
        GfxTexture blurred = bound(passes.get(3).get(2), 0);
        GfxTexture bloomed = bound(passes.get(4).get(3), 1);
        assertSame(scene[0], bound(passes.get(1).get(2), 0));
        assertSame(scene[0], bound(passes.get(4).get(2), 0));
        // Each blur reads one target and writes another; none samples the texture it renders into.
        assertNotSame(bright, blurred);
        assertNotSame(blurred, bloomed);
        assertEquals(List.of(4, 2, 4, 2, 4, 2), List.of(bright.width(), bright.height(), blurred.width(),
                blurred.height(), bloomed.width(), bloomed.height()));

        // Three pipelines are cached: bright, one blur pipeline shared by both directions, and
        // composite.
        GfxGraphicsPipeline brightPipeline = pipeline(passes.get(1));
        assertSame(pipeline(passes.get(2)), pipeline(passes.get(3)));
        assertNotSame(brightPipeline, pipeline(passes.get(2)));
        assertNotSame(brightPipeline, pipeline(passes.get(4)));
        assertTrue(brightPipeline.state().blendingEnabled());
        assertEquals(3, resources.pipelines().cachedCount());
    }

    @Test
    void bloomTargetsAreAtLeastOnePixelAndScaleAtLeastOne() {
        // Each pair is {scale, expected side}. Scale 0 on a 3×3 scene yields 3, so the scale is
        // treated as 1. Scale 8 gives 3 / 8 = 0, which is raised to 1.
        for (int[] scaleAndSize : new int[][] {{0, 3}, {8, 1}}) {
            FrameGraph graph = new FrameGraph(device, resources.textures());
            FrameGraphBuilder builder = graph.builder();
            FrameGraphResource scene = builder.transientTexture("scene",
                    GfxTextureInfo.of(3, 3, GfxFormat.RGBA16_FLOAT, GfxTextureUsage.RENDER_TARGET.bit()));
            builder.pass("scene", List.of(), List.of(scene), 3, 3, ctx -> { });
            new BloomPipeline(resources.pipelines(), fullscreen, device, scaleAndSize[0])
                    .build(builder, scene, 3, 3, 1f, 1f);
            builder.build();
            graph.execute(queue);
            // The queue is shared across cases, so the last submitted buffer belongs to this case.
            List<List<NullCommandBuffer.Command>> passes = passes(queue.submittedBuffers().get(queue.submittedBuffers().size() - 1).trace());
            assertSize(passes.get(1), scaleAndSize[1], scaleAndSize[1]);
        }
    }

    private static List<List<NullCommandBuffer.Command>> passes(List<NullCommandBuffer.Command> trace) {
        List<List<NullCommandBuffer.Command>> passes = new ArrayList<>();
        for (NullCommandBuffer.Command command : trace) {
            // Each BEGIN_RENDER_PASS opens a new group. The trace must start with one, or
            // passes.get(-1) throws.
            if (command.typeName().equals("BEGIN_RENDER_PASS")) {
                passes.add(new ArrayList<>());
            }
            passes.get(passes.size() - 1).add(command);
        }
        return passes;
    }

    private static List<String> types(List<NullCommandBuffer.Command> pass) {
        return pass.stream().map(NullCommandBuffer.Command::typeName).toList();
    }

    private static void assertSize(List<NullCommandBuffer.Command> pass, int width, int height) {
        GfxRenderPassInfo info = (GfxRenderPassInfo) pass.get(0).payload();
        assertEquals(List.of(width, height), List.of(info.width(), info.height()));
    }

    private static void assertUniform(NullCommandBuffer.Command command, String name, float... values) {
        NullCommandBuffer.Uniform uniform = (NullCommandBuffer.Uniform) command.payload();
        assertEquals(name, uniform.name());
        // The match is exact, unlike the 1e-5 tolerance in NullFrames; the values checked here are
        // set directly from the arguments.
        assertArrayEquals(values, uniform.values());
    }

    private static GfxTexture bound(NullCommandBuffer.Command command, int slot) {
        Object[] args = (Object[]) command.payload();
        // A BIND_TEXTURE payload is {slot, texture}, and the slot is checked before the texture is
        // returned.
        assertEquals(slot, args[0]);
        return (GfxTexture) args[1];
    }

    private static GfxGraphicsPipeline pipeline(List<NullCommandBuffer.Command> pass) {
        // Index 1 follows BEGIN_RENDER_PASS and holds the BIND_PIPELINE payload.
        return (GfxGraphicsPipeline) pass.get(1).payload();
    }
}
