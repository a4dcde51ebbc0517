package dev.valvovik.engine.framegraph;

import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;

import java.util.ArrayList;
import java.util.List;

/// Builds a frame graph.
///
/// The intended use is to declare resources and passes (transient vs imported resources,
/// and each pass's read/write usage) then call [#build()] to compile the graph into a valid
/// topological pass order with transient-resource allocation and aliasing.
public final class FrameGraphBuilder {

    private final FrameGraph graph;
    private final List<FrameGraphResource> resources = new ArrayList<>();
    private final List<FrameGraphPass> passes = new ArrayList<>();
    private int nextResourceId;

    FrameGraphBuilder(FrameGraph graph) {
        this.graph = graph;
    }

    /// Declares a transient texture that is allocated and pooled by the graph.
    ///
    /// The graph acquires the underlying texture when the graph is built.
    ///
    /// @param name the resource name
    /// @param info the texture metadata used to create (and pool) the underlying texture
    /// @return a resource handle used in pass read/write lists
    public FrameGraphResource transientTexture(String name, GfxTextureInfo info) {
        // Ids count up per builder, so resources from two builders on the same graph can carry
        // equal ids.
        var resource = new FrameGraphResource(nextResourceId++, name);
        // Registration goes straight into the shared graph maps and persists across builders. A
        // later compile therefore still sees transients declared by earlier builders.
        graph.registerTransient(resource, info);
        resources.add(resource);
        return resource;
    }

    /// Declares an imported texture owned by the caller, for example the scene color or the main
    /// depth buffer.
    ///
    /// The graph never allocates or disposes an imported texture but links the handle to the graph
    /// and orders passes touching it.
    ///
    /// @param name the resource name
    /// @param info the texture metadata of the externally managed texture
    /// @param texture the caller's texture the passes writing or reading the handle use
    /// @return a resource handle
    public FrameGraphResource importedTexture(String name, GfxTextureInfo info, GfxTexture texture) {
        var resource = new FrameGraphResource(nextResourceId++, name);
        graph.registerImported(resource, info, texture);
        resources.add(resource);
        return resource;
    }

    /// Declares a render pass.
    ///
    /// The first entry of the write list supplies the pass output metadata.
    ///
    /// @param name      the pass name
    /// @param reads     the resources read
    /// @param writes    the resources written
    /// @param width     the render pass width
    /// @param height    the render pass height
    /// @param executor  the callback invoked at execution time
    /// @return the declared pass
    public FrameGraphPass pass(String name,
                               List<FrameGraphResource> reads,
                               List<FrameGraphResource> writes,
                               int width, int height,
                               PassExecutor executor) {
        // A pass with no writes gets null outputInfo. Its first write must already be declared,
        // otherwise textureInfo throws IllegalArgumentException.
        var primary = writes.isEmpty() ? null : writes.get(0);
        var outputInfo = primary == null ? null : graph.textureInfo(primary);
        var pass = new FrameGraphPass(name, reads, writes, outputInfo, width, height, executor);
        passes.add(pass);
        return pass;
    }

    /// Compiles the declared passes: computes the topological execution order and
    /// transient-texture lifetimes, and acquires the transient textures.
    ///
    /// @return the compiled [FrameGraph]
    public FrameGraph build() {
        // Each build recompiles with this builder's passes and replaces the graph's compiled
        // state. Transient textures acquired by a previous build that was never executed go back
        // to the pool.
        graph.compile(passes);
        return graph;
    }

    /// The declared resources, for tooling and debug overlays.
    public List<FrameGraphResource> resources() {
        // This returns a snapshot, so later declarations do not show up in the returned list.
        return List.copyOf(resources);
    }
}
