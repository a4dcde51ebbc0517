/*
 * Holds the mesher's two buckets; either may be null, and isEmpty treats null and zero-vertex
 * meshes alike.
 */
package dev.valvovik.engine.voxel;

import dev.valvovik.engine.mesh.MeshBuilder;

public record SectionMeshData(MeshBuilder.MeshData opaque, MeshBuilder.MeshData translucent) {
    public boolean isEmpty() {
        return (opaque == null || opaque.vertexCount() == 0) && (translucent == null || translucent.vertexCount() == 0);
    }
}
