package dev.valvovik.engine.render.chunk;

import dev.valvovik.engine.math.Aabb;
import dev.valvovik.engine.mesh.Mesh;

/**
 * A resident terrain section: its grid coordinate and its uploaded (renderable)
 * opaque and translucent GPU meshes. Either mesh may be {@code null} if the section
 * has no geometry in that layer.
 */
public record ChunkSection(
    int sectionX,
    int sectionY,
    int sectionZ,
    Mesh opaqueMesh,
    Mesh translucentMesh
) {

    /** Axis-aligned world-space bounds of this section, for frustum culling. */
    public Aabb bounds() {
        // The bounds come only from the grid coordinate, not from the mesh contents, so an empty
        // or sparse section is culled as a full section.
        return Aabb.ofSection(sectionX, sectionY, sectionZ);
    }

}
