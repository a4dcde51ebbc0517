package dev.valvovik.engine.mesh;

import dev.valvovik.hgfx.GfxBuffer;
import dev.valvovik.hgfx.GfxVertexLayout;

/**
 * A GPU-resident mesh: a vertex buffer, an optional index buffer, and the
 * vertex layout describing how its vertices are interpreted.
 */
public record Mesh(long id, VertexFormat format, GfxVertexLayout vertexLayout,
                   GfxBuffer vertexBuffer, GfxBuffer indexBuffer,
                   int vertexCount, int indexCount) {
    /**
     * A non-null index buffer with zero indices still counts as not indexed.
     */
    public boolean isIndexed() {
        return indexBuffer != null && indexCount > 0;
    }
}
