package dev.valvovik.hgfx;

/**
 * Fixed‑function graphics pipeline state.
 *
 * <p>Combines topology, rasterization, and output‑merger configuration into a
 * single immutable object.</p>
 *
 * @param topology          primitive topology (triangles, lines, etc.)
 * @param cullMode          face culling mode
 * @param depthTestEnabled  whether per‑fragment depth testing is enabled
 * @param depthWriteEnabled whether the depth buffer is written to
 * @param blendingEnabled   whether alpha blending is enabled
 */
public record GfxGraphicsState(
        GfxPrimitiveTopology topology,
        GfxCullMode cullMode,
        boolean depthTestEnabled,
        boolean depthWriteEnabled,
        boolean blendingEnabled
) {
    /** Convenience factory for common opaque solid‑triangle state. */
    public static GfxGraphicsState solid() {
        // Back-face culling together with depth write suits closed opaque geometry drawn in any
        // order.
        return new GfxGraphicsState(
                GfxPrimitiveTopology.TRIANGLE_LIST,
                GfxCullMode.BACK,
                /* depthTestEnabled */ true,
                /* depthWriteEnabled */ true,
                /* blendingEnabled */ false);
    }

    /** Convenience factory for non‑depth‑writing translucent state. */
    public static GfxGraphicsState transparent() {
        // Depth is tested but not written, so translucent surfaces are hidden by opaque ones
        // without hiding each other. Culling is off so the back faces of translucent surfaces stay
        // visible.
        return new GfxGraphicsState(
                GfxPrimitiveTopology.TRIANGLE_LIST,
                GfxCullMode.NONE,
                /* depthTestEnabled */ true,
                /* depthWriteEnabled */ false,
                /* blendingEnabled */ true);
    }
}
