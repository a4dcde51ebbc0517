package dev.valvovik.engine.framegraph;

import dev.valvovik.engine.resource.TextureManager;
import dev.valvovik.hgfx.GfxAttachmentInfo;
import dev.valvovik.hgfx.GfxClearValue;
import dev.valvovik.hgfx.GfxCommandBuffer;
import dev.valvovik.hgfx.GfxCommandQueue;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxFence;
import dev.valvovik.hgfx.GfxFramebuffer;
import dev.valvovik.hgfx.GfxLoadOp;
import dev.valvovik.hgfx.GfxRenderPassInfo;
import dev.valvovik.hgfx.GfxStoreOp;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/// An optional frame graph that lets render passes declare their resource usage and then
/// resolves the execution order, transient-resource allocation, transient-resource
/// aliasing and pooling automatically.
///
/// Build a graph through a [FrameGraphBuilder] (obtained from [#builder()]), then call
/// [FrameGraphBuilder#build()] to compile it. [#execute(GfxCommandQueue)] then walks the compiled
/// passes in dependency order and records them into a single command buffer.
///
/// The engine also works when frames are recorded directly on a [GfxCommandBuffer]. The graph
/// does not cull passes.
///
/// Object lifecycle:
/// - the graph manages transient texture resources itself
/// - imported textures are treated as external resources and not managed by the graph
public final class FrameGraph implements AutoCloseable {

    private final GfxDevice device;
    private final TextureManager textures;
    private final TransientTexturePool pool;

    // declared resource -> texture metadata
    private final Map<FrameGraphResource, GfxTextureInfo> transientInfo = new HashMap<>();
    private final Map<FrameGraphResource, GfxTextureInfo> importedInfo = new HashMap<>();
    private final Map<FrameGraphResource, GfxTexture> importedTextures = new HashMap<>();
    // compiled state
    private List<FrameGraphPass> orderedPasses = List.of();
    private Map<FrameGraphResource, GfxTexture> resolvedTextures = Map.of();
    private List<GfxTexture> transientAllocations = List.of();
    private FrameGraphStats lastStats;
    private int frameIndex;
    private boolean closed;

    /// Creates a graph that allocates from the given texture manager.
    ///
    /// @param device   the logical device used for framebuffers and fences
    /// @param textures the texture manager transient allocations are pooled against
    public FrameGraph(GfxDevice device, TextureManager textures) {
        this.device = Objects.requireNonNull(device, "device");
        this.textures = Objects.requireNonNull(textures, "textures");
        this.pool = new TransientTexturePool(textures);
    }

    /// Starts building a new frame graph. The returned builder shares resource metadata with
    /// this graph.
    ///
    /// @return a fresh builder bound to this graph
    public FrameGraphBuilder builder() {
        checkOpen();
        return new FrameGraphBuilder(this);
    }

    // package-private registration hooks used by FrameGraphBuilder

    void registerTransient(FrameGraphResource resource, GfxTextureInfo info) {
        transientInfo.put(resource, info);
    }

    void registerImported(FrameGraphResource resource, GfxTextureInfo info, GfxTexture texture) {
        importedInfo.put(resource, info);
        importedTextures.put(resource, texture);
    }

    GfxTextureInfo textureInfo(FrameGraphResource resource) {
        GfxTextureInfo info = transientInfo.get(resource);
        if (info != null) {
            return info;
        }
        info = importedInfo.get(resource);
        if (info == null) {
            throw new IllegalArgumentException("Unknown resource: " + resource);
        }
        return info;
    }

    /// Compiles the frame graph from the collected passes: topologically orders them, computes
    /// transient-texture lifetimes, and allocates (and aliases) the transient textures.
    ///
    /// @param passes the passes to compile, in declaration order
    void compile(List<FrameGraphPass> passes) {
        checkOpen();
        List<FrameGraphPass> ordered = topoSort(passes);

        // compute each resource's [first, last] use range in the topological order
        Map<FrameGraphResource, int[]> lifetime = new HashMap<>();
        for (int i = 0; i < ordered.size(); i++) {
            FrameGraphPass pass = ordered.get(i);
            Set<FrameGraphResource> used = new HashSet<>();
            used.addAll(pass.reads());
            used.addAll(pass.writes());
            for (FrameGraphResource r : used) {
                // The interval starts as {MAX_VALUE, -1}, so the first use sets both ends. For
                // example, a resource used by passes 1 and 4 ends as {1, 4}.
                int[] interval = lifetime.computeIfAbsent(r, k -> new int[]{Integer.MAX_VALUE, -1});
                interval[0] = Math.min(interval[0], i);
                // Passes are visited in increasing order, so the last assignment is always the
                // latest use.
                interval[1] = i;
            }
        }

        // allocate transient textures, aliasing resources whose lifetimes don't overlap
        // resources are processed in order of first use
        List<FrameGraphResource> transients = new ArrayList<>(transientInfo.keySet());
        // Transients no pass uses default to first use 0, so they sort first. The allocation loop
        // skips them, so they are never acquired.
        transients.sort(Comparator.comparingInt(r -> lifetime.getOrDefault(r, new int[]{0, 0})[0]));

        // textures of an earlier compile that was never executed go back to the pool
        recycleTransients();

        // imported resources resolve to the caller's textures
        Map<FrameGraphResource, GfxTexture> resolved = new HashMap<>(importedTextures);
        // transient resources that reuse an existing allocation
        List<FrameGraphResource> aliased = new ArrayList<>();
        // physical textures acquired for this compile and the range each is occupied for (inclusive)
        List<GfxTexture> allocations = new ArrayList<>();
        Map<GfxTexture, int[]> allocationLifetime = new HashMap<>();

        for (FrameGraphResource r : transients) {
            GfxTextureInfo info = transientInfo.get(r);
            int[] lr = lifetime.get(r);
            if (lr == null) {
                continue; // resource unused by any pass
            }
            GfxTexture shared = null; // existing allocation that can be reused
            for (GfxTexture candidate : allocations) {
                int[] cl = allocationLifetime.get(candidate);
                // Both ranges are inclusive. Lifetimes {0,2} and {2,3} overlap at pass 2, so only
                // ranges like {0,2} and {3,5} can share a texture.
                boolean overlaps = cl != null && lr[1] >= cl[0] && cl[1] >= lr[0];
                if (overlaps) {
                    continue;
                }
                // The candidate's description is the one it was acquired for, sample count
                // included, so only a transient with an equal description aliases it.
                if (pool.description(candidate).equals(info)) {
                    shared = candidate;
                    break;
                }
            }
            GfxTexture texture;
            if (shared != null) {
                texture = shared;
                aliased.add(r);
                // the shared allocation stays occupied until this resource's last use
                int[] sharedLifetime = allocationLifetime.get(shared);
                if (sharedLifetime != null) {
                    // The shared texture's range is extended to cover the new resource. Later
                    // candidates then see it as occupied until the latest alias's last use.
                    sharedLifetime[1] = Math.max(sharedLifetime[1], lr[1]);
                }
            } else {
                // This texture may come back recycled from an earlier frame rather than newly
                // created.
                texture = pool.acquire(info);
                allocations.add(texture);
                allocationLifetime.put(texture, new int[]{lr[0], lr[1]});
            }
            resolved.put(r, texture);
        }

        this.orderedPasses = ordered;
        this.resolvedTextures = resolved;
        this.transientAllocations = allocations;

        // transientCount counts every declared transient, including unused ones. pooledTextures is
        // read after acquisition, so it counts only the textures still idle.
        this.lastStats = new FrameGraphStats(
                ordered.stream().map(FrameGraphPass::name).toList(),
                transients.size(),
                importedInfo.size(),
                aliased.size(),
                pool.pooledCount()
        );
    }

    /// Records all compiled passes into a command buffer obtained from the given queue and
    /// submits it.
    ///
    /// The submission is not waited for. Transient textures are returned to the pool right
    /// after submission.
    ///
    /// @param queue the queue to create the command buffer from and submit to
    public void execute(GfxCommandQueue queue) {
        checkOpen();
        GfxCommandBuffer buffer = queue.createCommandBuffer();
        buffer.begin();
        Set<FrameGraphResource> written = new HashSet<>();
        for (FrameGraphPass pass : orderedPasses) {
            executePass(buffer, pass, written);
        }
        buffer.end();
        GfxFence fence = device.createFence();
        queue.submit(new GfxCommandBuffer[]{buffer}, fence);
        // The fence is released right after submit without a wait, so nothing here blocks on GPU
        // completion.
        fence.release();
        frameIndex++;
        // transient textures go back to the pool for the next compile
        recycleTransients();
    }

    private void recycleTransients() {
        for (GfxTexture allocation : transientAllocations) {
            pool.recycle(allocation);
        }
        // Clearing the list keeps a second execute without a recompile from recycling the same
        // textures twice. resolvedTextures still point at them, though.
        transientAllocations = List.of();
    }

    private void executePass(GfxCommandBuffer buffer, FrameGraphPass pass, Set<FrameGraphResource> written) {
        List<GfxAttachmentInfo> attachments = new ArrayList<>();
        for (FrameGraphResource write : pass.writes()) {
            GfxTextureInfo info = textureInfo(write);
            // The first write of a resource in the frame clears it: depth to 1.0 and colour to
            // transparent black. Later writes load it, so later passes draw over earlier ones, and
            // so does a pass that also reads what it writes.
            GfxLoadOp load = written.add(write) && !pass.reads().contains(write)
                    ? GfxLoadOp.CLEAR : GfxLoadOp.LOAD;
            if (info.isDepthTarget()) {
                attachments.add(GfxAttachmentInfo.depth(info.format(),
                        load, GfxStoreOp.STORE, 1.0f));
            } else {
                attachments.add(GfxAttachmentInfo.color(info.format(),
                        load, GfxStoreOp.STORE,
                        GfxClearValue.color(0.0f, 0.0f, 0.0f, 0.0f)));
            }
        }

        // framebuffer attachments follow the pass's write order
        GfxTexture[] fboTextures = new GfxTexture[pass.writes().size()];
        for (int i = 0; i < pass.writes().size(); i++) {
            fboTextures[i] = resolvedTextures.get(pass.writes().get(i));
        }
        // A new framebuffer is created for every pass on every execute.
        GfxFramebuffer framebuffer = device.createFramebuffer(fboTextures);

        var renderPass = new GfxRenderPassInfo(attachments, pass.width(), pass.height());
        buffer.beginRenderPass(renderPass, framebuffer);
        PassContext context = new PassContext(pass, buffer, framebuffer, resolvedTextures, frameIndex);
        pass.executor().execute(context);
        buffer.endRenderPass();
    }

    /// Orders passes so that every pass runs after the passes that write its inputs.
    ///
    /// Kahn's topological sort over writer-to-reader edges. Passes whose inputs have no writer
    /// in the graph are ready immediately, and ties keep declaration order so the result is
    /// deterministic.
    private static List<FrameGraphPass> topoSort(List<FrameGraphPass> passes) {
        Map<FrameGraphResource, List<FrameGraphPass>> writersOf = new HashMap<>();
        for (FrameGraphPass pass : passes) {
            for (FrameGraphResource write : pass.writes()) {
                // Every pass that writes a resource is a writer of it for ordering purposes.
                writersOf.computeIfAbsent(write, k -> new ArrayList<>()).add(pass);
            }
        }

        Map<FrameGraphPass, Set<FrameGraphPass>> dependents = new HashMap<>();
        Map<FrameGraphPass, Integer> indegree = new HashMap<>();
        for (FrameGraphPass pass : passes) {
            dependents.put(pass, new LinkedHashSet<>());
            indegree.put(pass, 0);
        }
        for (FrameGraphPass pass : passes) {
            for (FrameGraphResource read : pass.reads()) {
                for (FrameGraphPass writer : writersOf.getOrDefault(read, List.of())) {
                    // The set's add returns false for a repeated edge, so indegree rises once per
                    // writer-reader pair. This keeps the decrements balanced. A pass that reads its
                    // own output adds no self-edge.
                    if (writer != pass && dependents.get(writer).add(pass)) {
                        indegree.merge(pass, 1, Integer::sum);
                    }
                }
            }
        }

        List<FrameGraphPass> result = new ArrayList<>(passes.size());
        // FIFO so declaration order is preserved among ready passes.
        Deque<FrameGraphPass> ready = new ArrayDeque<>();
        for (FrameGraphPass pass : passes) {
            if (indegree.get(pass) == 0) {
                ready.add(pass);
            }
        }
        while (!ready.isEmpty()) {
            FrameGraphPass pass = ready.poll();
            result.add(pass);
            for (FrameGraphPass dependent : dependents.get(pass)) {
                if (indegree.merge(dependent, -1, Integer::sum) == 0) {
                    ready.add(dependent);
                }
            }
        }
        // Passes left over have indegree above zero, which means they sit on a cycle.
        if (result.size() != passes.size()) {
            throw new IllegalStateException("Frame graph contains a dependency cycle among passes");
        }
        return result;
    }

    /// Statistics from the last [FrameGraphBuilder#build()], or `null` before the
    /// first compile.
    public FrameGraphStats lastStats() {
        return lastStats;
    }

    /// The passes in their resolved execution order, valid after [FrameGraphBuilder#build()].
    public List<FrameGraphPass> orderedPasses() {
        return orderedPasses;
    }

    /// Number of idle transient textures currently held by the pool.
    public int pooledTextureCount() {
        return pool.pooledCount();
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("FrameGraph has been closed");
        }
    }

    /// Closes the graph and disposes the transient texture pool. Pooled textures are released
    /// through the texture manager, and the graph must not be used afterwards.
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Textures of a compile that was never executed go back to the pool, which releases them
        // with its idle ones.
        recycleTransients();
        pool.dispose();
        orderedPasses = List.of();
        resolvedTextures = Map.of();
    }
}
