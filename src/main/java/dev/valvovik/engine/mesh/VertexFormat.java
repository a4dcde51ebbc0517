package dev.valvovik.engine.mesh;

import dev.valvovik.hgfx.GfxFormat;
import dev.valvovik.hgfx.GfxVertexAttribute;
import dev.valvovik.hgfx.GfxVertexLayout;

/** Common vertex layouts used by the engine's mesh pipeline. */
public enum VertexFormat {
    POSITION(12, layout(attr(0, 0, GfxFormat.RGB32_FLOAT))),
    POSITION_COLOR(16, layout(attr(0, 0, GfxFormat.RGB32_FLOAT), attr(1, 12, GfxFormat.RGBA8_UNORM))),
    POSITION_UV(20, layout(attr(0, 0, GfxFormat.RGB32_FLOAT), attr(1, 12, GfxFormat.RG32_FLOAT))),
    /**
     * Strides must equal the end of the last attribute; the constructor throws at class init
     * otherwise.
     */
    POSITION_COLOR_UV(24, layout(attr(0, 0, GfxFormat.RGB32_FLOAT), attr(1, 12, GfxFormat.RGBA8_UNORM), attr(2, 16, GfxFormat.RG32_FLOAT))),
    /** Position + color + UV + light: 12 + 4 + 8 + 8 = 32 bytes. */
    POSITION_COLOR_UV_LIGHT(
        32,
        layout(
            attr(0, 0, GfxFormat.RGB32_FLOAT),
            attr(1, 12, GfxFormat.RGBA8_UNORM),
            attr(2, 16, GfxFormat.RG32_FLOAT),
            attr(3, 24, GfxFormat.RG32_FLOAT)
        )
    );

    private final int stride;
    private final GfxVertexLayout layout;

    private static GfxVertexAttribute attr(final int location, final int offset, final GfxFormat fmt) {
        return new GfxVertexAttribute(location, offset, fmt);
    }

    private static GfxVertexLayout layout(final GfxVertexAttribute... attrs) {
        GfxVertexLayout.Builder builder = GfxVertexLayout.builder();
        for (GfxVertexAttribute a : attrs) {
            builder.attribute(a.location(), a.offset(), a.format());
        }
        return builder.build();
    }

    VertexFormat(final int stride, final GfxVertexLayout layout) {
        // The layout's stride (the end of its last attribute) must equal the declared stride
        // MeshBuilder writes; a mismatch fails while the enum is being initialised, so a wrong
        // table never reaches the GPU.
        if (layout.stride() != stride) {
            throw new IllegalStateException("Vertex format stride mismatch");
        }
        this.stride = stride;
        this.layout = layout;
    }

    public int stride() {
        return this.stride;
    }

    public GfxVertexLayout layout() {
        return this.layout;
    }
}
