/*
 * Allocates a square depth texture through the TextureManager, a nearest-filtered, edge-clamped
 * sampler on the device, and a pipeline key for the shadow shaders, then uses them to draw chunks
 * from the sun's point of view. A caller first builds a 16-float light matrix with lightMatrix,
 * then passes it to render. render binds the shadow pipeline, sets the matrix as uLightMVP and
 * hands the same matrix to ChunkRenderer.renderShadow. The texture and sampler are owned by this
 * object and freed in dispose, which must run while the TextureManager is still open.
 */
package dev.valvovik.engine.render.shadow;

import dev.valvovik.engine.framegraph.PassContext;
import dev.valvovik.engine.math.Mat4;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.mesh.VertexFormat;
import dev.valvovik.engine.pipeline.PipelineKey;
import dev.valvovik.engine.pipeline.PipelineManager;
import dev.valvovik.engine.render.chunk.ChunkRenderer;
import dev.valvovik.engine.resource.TextureManager;
import dev.valvovik.hgfx.GfxCullMode;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxGraphicsState;
import dev.valvovik.hgfx.GfxPrimitiveTopology;
import dev.valvovik.hgfx.GfxSampler;
import dev.valvovik.hgfx.GfxSamplerInfo;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;
import dev.valvovik.hgfx.GfxTextureUsage;

/**
 * Sun shadow map: a square depth texture with a nearest, edge-clamped sampler,
 * plus the pipeline and light matrix used to render chunks into it.
 */
public final class ShadowMap {

    public static final int DEFAULT_SIZE = 1024;

    private final int size;
    private final GfxTexture depthMap;
    private final GfxSampler sampler;
    private final PipelineKey pipelineKey;
    private final PipelineManager pipelines;
    private final TextureManager textures;

    public ShadowMap(GfxDevice device, TextureManager textures, PipelineManager pipelines) {
        this(device, textures, pipelines, DEFAULT_SIZE);
    }

    public ShadowMap(GfxDevice device, TextureManager textures, PipelineManager pipelines, int size) {
        this.size = size;
        this.pipelines = pipelines;
        this.textures = textures;
        // Usage combines DEPTH_TARGET and SAMPLED, so the one texture is both the render target
        // here and readable later. With the default size it is 1024 by 1024, and the
        // TextureManager charges its bytes against the memory budget.
        this.depthMap = textures.create(GfxTextureInfo.of(size, size, GfxFormat.DEPTH24_STENCIL8,
                GfxTextureUsage.DEPTH_TARGET.bit() | GfxTextureUsage.SAMPLED.bit()));
        this.sampler = device.createSampler(new GfxSamplerInfo(
                GfxSamplerInfo.GfxFilter.NEAREST,
                GfxSamplerInfo.GfxFilter.NEAREST,
                GfxSamplerInfo.GfxAddressMode.CLAMP_TO_EDGE,
                GfxSamplerInfo.GfxAddressMode.CLAMP_TO_EDGE,
                1.0f, 0.0f
        ));
        this.pipelineKey = new PipelineKey("shadow.vert", "shadow.frag",
                VertexFormat.POSITION_COLOR_UV_LIGHT.layout(),
                new GfxGraphicsState(GfxPrimitiveTopology.TRIANGLE_LIST, GfxCullMode.NONE, true, true, false));
    }

    public GfxTexture depthMap() { return depthMap; }
    public GfxSampler sampler() { return sampler; }
    public int size() { return size; }

    /** Build the light-space matrix for a sun pointing along `sunDir`. */
    public float[] lightMatrix(Vec3 sunDir, Vec3 sceneCenter, float extent) {
        Vec3 d = sunDir.normalized();
        // The eye sits 2 * extent back from the center, against the light direction. For example,
        // sunDir (1, -1, 0) normalizes to about (0.707, -0.707, 0); with extent 10 the eye lands
        // at center + (-14.14, 14.14, 0), 20 units away. The far plane of 4 * extent = 40 then
        // reaches 2 * extent past the center.
        Vec3 eye = sceneCenter.sub(d.scale(extent * 2f));
        float[] proj = Mat4.perspective(45f, 1f, 0.1f, extent * 4f).toArray();
        float[] view = Mat4.lookAt(eye, sceneCenter, new Vec3(0, 1, 0)).toArray();
        // The product is proj * view under multiply's column-major convention; the order of the
        // two arguments matters.
        return multiply(proj, view);
    }

    public void render(PassContext context, ChunkRenderer chunks, float[] lightViewProj) {
        // The pipeline is bound before the uniform is set and before the chunks draw, and it is
        // looked up through the PipelineManager on every call.
        context.commands().bindPipeline(pipelines.get(pipelineKey));
        context.commands().setUniformMat4("uLightMVP", lightViewProj);
        chunks.renderShadow(context, lightViewProj);
    }

    public void dispose() {
        sampler.release();
        textures.releaseTexture(depthMap);
    }

    // Column-major multiply (a * b)
    private static float[] multiply(float[] a, float[] b) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++) {
                float sum = 0f;
                // Element (row, col) lives at col * 4 + row, so this sums a row of a times a
                // column of b; for example r[1] = a[1]*b[0] + a[5]*b[1] + a[9]*b[2] + a[13]*b[3].
                for (int k = 0; k < 4; k++) sum += a[k * 4 + row] * b[col * 4 + k];
                r[col * 4 + row] = sum;
            }
        return r;
    }
}
