/*
 * Builds pipelines through a ResourceManager on the null device, with shader text served from
 * memory. It checks that a PipelineKey is built once and then reused, that the pipeline keeps the
 * key's state and layout, and that shader modules are shared. It also checks that a failed build
 * caches nothing and that close() releases every device resource and blocks further use.
 */
package dev.valvovik.engine.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.engine.shader.MemoryShaderSourceLoader;
import dev.valvovik.engine.shader.ShaderResolutionException;
import dev.valvovik.hgfx.GfxGraphicsPipeline;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxShaderStage;
import dev.valvovik.hgfx.nullbackend.NullDevice;
import dev.valvovik.hgfx.nullbackend.NullGfxBackend;

import org.junit.jupiter.api.Test;

class PipelineManagerTest {

    @Test
    void buildsEachKeyOnceFromNamedShadersAndReleasesOnClose() {
        NullDevice device = (NullDevice) new NullGfxBackend().createDevice();
        MemoryShaderSourceLoader sources = new MemoryShaderSourceLoader()
                .put("a.vert", "void main() { /* a */ }")
                .put("a.frag", "void main() { /* f */ }");
        ResourceManager resources = new ResourceManager(device, sources, 4);
        PipelineManager pipelines = resources.pipelines();
        PipelineKey solid = new PipelineKey("a.vert", "a.frag", VertexFormat.POSITION.layout(), GfxGraphicsState.solid());

        GfxGraphicsPipeline pipeline = pipelines.get(solid);
        // A newly constructed but equal key returns the same pipeline, so the cache matches keys
        // by equality, not identity.
        assertSame(pipeline, pipelines.get(new PipelineKey("a.vert", "a.frag",
                VertexFormat.POSITION.layout(), GfxGraphicsState.solid())));
        assertEquals(GfxGraphicsState.solid(), pipeline.state());
        assertEquals(VertexFormat.POSITION.layout(), pipeline.vertexLayout());
        // Same shaders and layout but a different graphics state count as a new key and a new
        // pipeline.
        GfxGraphicsPipeline blended = pipelines.get(new PipelineKey("a.vert", "a.frag",
                VertexFormat.POSITION.layout(), GfxGraphicsState.transparent()));
        assertNotSame(pipeline, blended);
        assertEquals(2, pipelines.cachedCount());
        // both pipelines share the two shader modules
        assertEquals(2, resources.shaders().cachedModuleCount());
        // each pipeline holds its own reference on a shared module, beside the shader cache's
        assertEquals(3, resources.shaders().get("a.vert", GfxShaderStage.VERTEX).refCount());

        // missing.frag has no source in the loader, so resolving it throws.
        assertThrows(ShaderResolutionException.class, () -> pipelines.get(
                new PipelineKey("a.vert", "missing.frag", VertexFormat.POSITION.layout(), GfxGraphicsState.solid())));
        // The failed key leaves the cache as it was.
        assertEquals(2, pipelines.cachedCount());

        resources.close();
        assertEquals(0, pipelines.cachedCount());
        // After close, the device reports no live resources: pipelines and shader modules are all
        // released.
        assertEquals(0, device.liveResourceCount());
        // The manager refuses lookups once closed, even for a key it built before.
        assertThrows(IllegalStateException.class, () -> pipelines.get(solid));
    }
}
