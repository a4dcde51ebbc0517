package dev.valvovik.engine.render;

import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.mesh.MeshBuilder;
import dev.valvovik.engine.mesh.MeshManager;
import dev.valvovik.engine.mesh.VertexFormat;

/**
 * A single oversized triangle that covers the whole [-1..1] clip-space
 * square. Used for full-screen passes instead of two triangles, avoiding the
 * diagonal overdraw.
 *
 * <p>Vertices are 2D positions packed into an XYZ VertexFormat (z = 0) so the
 * mesh goes through the same MeshManager as everything else.
 */
public final class FullscreenTriangle {

    /** Three oversized vertices that bound the whole screen after clipping. */
    private static final float[] VERTICES = {
            -1f, -1f, 0f,
            3f, -1f, 0f,
            -1f, 3f, 0f,
    };

    private final Mesh mesh;

    public FullscreenTriangle(MeshManager meshes) {
        // The builder is sized for exactly three vertices with POSITION format, three floats each.
        MeshBuilder builder = new MeshBuilder(VertexFormat.POSITION, 3);
        // Steps through VERTICES three floats at a time; each group is one x, y, z position.
        for (int i = 0; i < VERTICES.length; i += 3) {
            builder.position(VERTICES[i], VERTICES[i + 1], VERTICES[i + 2]);
        }
        // The mesh comes from the given manager, so dispose must be given that same manager to
        // release it.
        mesh = meshes.createMesh(builder.end());
    }

    public Mesh mesh() {
        return mesh;
    }

    public void dispose(MeshManager meshes) {
        meshes.releaseMesh(mesh);
    }
}
