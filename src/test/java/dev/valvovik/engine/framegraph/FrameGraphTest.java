/*
 * Tests FrameGraph on the null backend. Each test declares transient or imported textures and
 * passes through a FrameGraphBuilder, builds it, and usually executes it into a NullCommandQueue.
 * It then checks pass order, load ops and texture sharing, using the recorded command traces and
 * the graph's own counters. The device, TextureManager, queue and graph are fields, so a test that
 * loops over frames reuses one graph and its pool. JUnit gives each test method its own instance,
 * so nothing carries between tests.
 */
package dev.valvovik.engine.framegraph;

import dev.valvovik.engine.memory.GpuMemoryManager;
import dev.valvovik.engine.resource.TextureManager;
import dev.valvovik.hgfx.GfxAttachmentInfo;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxLoadOp;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;
import dev.valvovik.hgfx.nullbackend.NullCommandBuffer;
import dev.valvovik.hgfx.nullbackend.NullCommandQueue;
import dev.valvovik.hgfx.nullbackend.NullGfxBackend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FrameGraphTest {

    /**
     * 8x8, the same size every pass below declares; the colour description most transients use.
     */
    private static final GfxTextureInfo COLOR = GfxTextureInfo.of(8, 8, GfxFormat.RGBA16_FLOAT,
            GfxTextureUsage.RENDER_TARGET.bit());
    /**
     * Writing this gives a pass a depth attachment, which the load-op test tells apart from
     * colour.
     */
    private static final GfxTextureInfo DEPTH = GfxTextureInfo.of(8, 8, GfxFormat.DEPTH32_FLOAT,
            GfxTextureUsage.DEPTH_TARGET.bit());

    private final GfxDevice device = new NullGfxBackend().createDevice();
    private final TextureManager textures = new TextureManager(device, new GpuMemoryManager());
    /**
     * The cast holds because the null backend's device hands out NullCommandQueue, whose submitted
     * buffers keep their command traces.
     */
    private final NullCommandQueue queue = (NullCommandQueue) device.createCommandQueue();
    /**
     * Shares the TextureManager, so textures.liveCount() counts what the graph allocates plus
     * anything a test creates itself.
     */
    private final FrameGraph graph = new FrameGraph(device, textures);

    /** Render passes of the last submitted buffer, in order. */
    private List<GfxRenderPassInfo> submittedPasses() {
        // Only the last buffer is read, so call this after execute; with nothing submitted,
        // get(size - 1) throws.
        List<NullCommandBuffer> buffers = queue.submittedBuffers();
        List<GfxRenderPassInfo> passes = new ArrayList<>();
        for (NullCommandBuffer.Command c : buffers.get(buffers.size() - 1).trace()) {
            // A BEGIN_RENDER_PASS command carries its GfxRenderPassInfo as payload, so each pass's
            // attachments and load ops can be read back.
            if (c.typeName().equals("BEGIN_RENDER_PASS")) passes.add((GfxRenderPassInfo) c.payload());
        }
        return passes;
    }

    private static List<GfxLoadOp> loadOps(GfxRenderPassInfo pass) {
        // Load ops in attachment order, which follows the order the pass declared its writes.
        return pass.attachments().stream().map(GfxAttachmentInfo::loadOp).toList();
    }

    @Test
    void executesPassesInDependencyOrderIntoTheCallersTexture() {
        // Created outside the graph and then imported, so the graph renders into it instead of
        // allocating one.
        GfxTexture target = textures.create(GfxTextureInfo.of(8, 8, GfxFormat.RGBA8_UNORM,
                GfxTextureUsage.RENDER_TARGET.bit()));
        FrameGraphBuilder b = graph.builder();
        FrameGraphResource scene = b.transientTexture("scene", COLOR);
        FrameGraphResource present = b.importedTexture("present", COLOR, target);
        Map<String, PassContext> seen = new HashMap<>();
        // Declared reader first: the order comes from the dependency, not the declaration.
        b.pass("post", List.of(scene), List.of(present), 8, 8, ctx -> {
            seen.put("post", ctx);
            ctx.commands().draw(3, 1);
        });
        b.pass("sky", List.of(), List.of(scene), 8, 8, ctx -> {
            seen.put("sky", ctx);
            ctx.commands().draw(3, 1);
        });
        // build() fixes the order; execute() records every pass into one buffer and submits it.
        b.build().execute(queue);

        assertEquals(List.of("sky", "post"), graph.orderedPasses().stream().map(FrameGraphPass::name).toList());
        // Each pass's draw sits between its own begin and end, and the passes never interleave.
        assertEquals(List.of("BEGIN_RENDER_PASS", "DRAW", "END_RENDER_PASS", "BEGIN_RENDER_PASS", "DRAW",
                "END_RENDER_PASS"), queue.submittedBuffers().get(0).trace().stream()
                .map(NullCommandBuffer.Command::typeName).toList());
        // post writes the caller's texture and samples what sky wrote.
        assertSame(target, seen.get("post").framebuffer().getAttachment(0));
        // texture() on an imported resource gives back the caller's object itself.
        assertSame(target, seen.get("post").texture(present));
        // Same object: the texture sky rendered into is the one post samples as scene.
        assertSame(seen.get("sky").framebuffer().getAttachment(0), seen.get("post").texture(scene));
    }

    @Test
    void aReaderRunsAfterEveryPassThatWritesWhatItReads() {
        FrameGraphBuilder b = graph.builder();
        FrameGraphResource scene = b.transientTexture("scene", COLOR);
        FrameGraphResource shadow = b.transientTexture("shadow", DEPTH);
        FrameGraphResource present = b.transientTexture("present", COLOR);
        // terrain reads shadow, which only the later-declared shadow pass writes.
        b.pass("terrain", List.of(shadow), List.of(scene), 8, 8, ctx -> { });
        b.pass("sky", List.of(), List.of(scene), 8, 8, ctx -> { });
        // post reads scene, which both terrain and sky write, so it must follow both.
        b.pass("post", List.of(scene), List.of(present), 8, 8, ctx -> { });
        b.pass("shadow", List.of(), List.of(shadow), 8, 8, ctx -> { });
        // build() alone orders the passes; nothing is executed or submitted here.
        b.build();

        // One exact order is pinned: post follows both writers of scene, and terrain follows
        // shadow.
        assertEquals(List.of("sky", "shadow", "terrain", "post"),
                graph.orderedPasses().stream().map(FrameGraphPass::name).toList());
    }

    @Test
    void firstWriteInAFrameClearsAndLaterWritesLoad() {
        // Two frames on one graph show that a frame's load ops don't depend on the frame before.
        for (int frame = 0; frame < 2; frame++) {
            FrameGraphBuilder b = graph.builder();
            FrameGraphResource scene = b.transientTexture("scene", COLOR);
            FrameGraphResource depth = b.transientTexture("depth", DEPTH);
            b.pass("sky", List.of(), List.of(scene), 8, 8, ctx -> { });
            b.pass("opaque", List.of(), List.of(scene, depth), 8, 8, ctx -> { });
            b.pass("translucent", List.of(), List.of(scene, depth), 8, 8, ctx -> { });
            b.build().execute(queue);

            // Each frame starts over: its first writes clear again.
            List<GfxRenderPassInfo> passes = submittedPasses();
            // sky is scene's first writer this frame, so it clears.
            assertEquals(List.of(GfxLoadOp.CLEAR), loadOps(passes.get(0)));
            // opaque writes scene after sky (LOAD) but is depth's first writer (CLEAR), in its
            // write order (scene, depth).
            assertEquals(List.of(GfxLoadOp.LOAD, GfxLoadOp.CLEAR), loadOps(passes.get(1)));
            // translucent comes after both were written, so both load.
            assertEquals(List.of(GfxLoadOp.LOAD, GfxLoadOp.LOAD), loadOps(passes.get(2)));
            // Only the second write, depth, is flagged as a depth attachment.
            assertEquals(List.of(false, true), passes.get(1).attachments().stream()
                    .map(GfxAttachmentInfo::depth).toList());
        }
    }

    @Test
    void transientsWithDisjointLifetimesShareATextureAndComeBackFromThePool() {
        List<GfxTexture> frame1 = new ArrayList<>();
        List<GfxTexture> frame2 = new ArrayList<>();
        // The same three-pass frame runs twice, and each frame's texture objects are collected in
        // its own list.
        for (List<GfxTexture> seen : List.of(frame1, frame2)) {
            FrameGraphBuilder b = graph.builder();
            FrameGraphResource a = b.transientTexture("a", COLOR);
            FrameGraphResource m = b.transientTexture("b", COLOR);
            FrameGraphResource c = b.transientTexture("c", COLOR);
            // Lifetimes in passes: a 0..1, b 1..2, c 2..2; b meets both at a pass, a and c do not.
            b.pass("p0", List.of(), List.of(a), 8, 8, ctx -> { });
            // Index 0 of seen is a's texture, seen from its reader p1.
            b.pass("p1", List.of(a), List.of(m), 8, 8, ctx -> seen.add(ctx.texture(a)));
            b.pass("p2", List.of(m), List.of(c), 8, 8, ctx -> {
                // Index 1 is b's texture and index 2 is c's, both seen in p2.
                seen.add(ctx.texture(m));
                seen.add(ctx.texture(c));
            });
            b.build().execute(queue);
            // One of the three transients shares another's texture: a and c, as the asserts below
            // show.
            assertEquals(1, graph.lastStats().aliasedCount());
        }
        // a and c never meet at a pass, so they get the same object; b overlaps a at p1, so it
        // gets another.
        assertSame(frame1.get(0), frame1.get(2));
        assertNotSame(frame1.get(0), frame1.get(1));
        // Two allocations, returned to the pool after execute and taken again by the next frame.
        assertEquals(2, graph.pooledTextureCount());
        assertEquals(2, textures.liveCount());
        // Compared as sets: the second frame reuses exactly the first frame's two objects.
        assertEquals(new HashSet<>(frame1), new HashSet<>(frame2));
    }

    @Test
    void aMultisampledTransientAliasesAndPoolsOnlyAsItsOwnDescription() {
        // Differs from COLOR only in its last two constructor arguments, so its description is
        // different.
        GfxTextureInfo msaa = new GfxTextureInfo(8, 8, COLOR.format(), COLOR.usage(), 1, 4);
        List<GfxTexture> frame1 = new ArrayList<>();
        List<GfxTexture> frame2 = new ArrayList<>();
        for (List<GfxTexture> seen : List.of(frame1, frame2)) {
            FrameGraphBuilder b = graph.builder();
            FrameGraphResource ms = b.transientTexture("ms", msaa);
            FrameGraphResource plain = b.transientTexture("plain", COLOR);
            FrameGraphResource ms2 = b.transientTexture("ms2", msaa);
            // Lifetimes 0..0, 1..1, 2..2: none overlap.
            b.pass("p0", List.of(), List.of(ms), 8, 8, ctx -> seen.add(ctx.texture(ms)));
            b.pass("p1", List.of(), List.of(plain), 8, 8, ctx -> seen.add(ctx.texture(plain)));
            b.pass("p2", List.of(), List.of(ms2), 8, 8, ctx -> seen.add(ctx.texture(ms2)));
            b.build().execute(queue);
        }
        // plain's lifetime overlaps neither, yet it gets its own texture because its description
        // differs from ms's.
        assertNotSame(frame1.get(0), frame1.get(1));
        // ms and ms2 share one description and disjoint lifetimes, so they share a texture.
        assertSame(frame1.get(0), frame1.get(2));
        // Each texture comes back from the pool for its own description.
        assertEquals(frame1, frame2);
        assertEquals(2, textures.liveCount());
    }

    @Test
    void aPassThatReadsWhatItWritesLoadsIt() {
        // Made through the TextureManager and then imported, so the pass reads and writes an
        // existing texture.
        GfxTexture history = textures.create(COLOR);
        FrameGraphBuilder b = graph.builder();
        FrameGraphResource imported = b.importedTexture("history", COLOR, history);
        // The same resource appears as both read and write.
        b.pass("accumulate", List.of(imported), List.of(imported), 8, 8, ctx -> { });
        b.build().execute(queue);
        // Its contents are read, so the one attachment loads instead of clearing.
        assertEquals(List.of(GfxLoadOp.LOAD), loadOps(submittedPasses().get(0)));
    }

    @Test
    void aCycleOrAnUndeclaredResourceIsRefused() {
        FrameGraphBuilder b = graph.builder();
        FrameGraphResource x = b.transientTexture("x", COLOR);
        FrameGraphResource y = b.transientTexture("y", COLOR);
        // p reads y, which q writes, and q reads x, which p writes, so neither can go first.
        b.pass("p", List.of(y), List.of(x), 8, 8, ctx -> { });
        b.pass("q", List.of(x), List.of(y), 8, 8, ctx -> { });
        // A cycle fails at build(), not when the passes are declared.
        assertThrows(IllegalStateException.class, b::build);

        // Id 99 was never declared by any builder here.
        FrameGraphResource undeclared = new FrameGraphResource(99, "undeclared");
        // An undeclared resource is refused at once by pass(), before any build.
        assertThrows(IllegalArgumentException.class,
                () -> graph.builder().pass("r", List.of(), List.of(undeclared), 8, 8, ctx -> { }));
    }
}
