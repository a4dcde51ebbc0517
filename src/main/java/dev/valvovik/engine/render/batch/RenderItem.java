package dev.valvovik.engine.render.batch;

import dev.valvovik.engine.math.Aabb;
import dev.valvovik.engine.math.Mat4;
import dev.valvovik.engine.mesh.Mesh;
import dev.valvovik.engine.render.RenderLayer;

import java.util.Objects;

/**
 * A single mesh draw: the mesh, the world transform, the bounds used for
 * frustum culling and sorting, and the layer it renders in.
 *
 * <p>{@link #modelMatrix()} is the world transform; {@link RenderList}
 * composes it with the camera's view and projection into the {@code uMVP}
 * uniform.
 */
public record RenderItem(Mesh mesh, Mat4 modelMatrix, Aabb bounds, RenderLayer layer) {

    /**
     * All four components are required; drawing and culling dereference each of them.
     */
    public RenderItem {
        Objects.requireNonNull(mesh, "mesh");
        Objects.requireNonNull(modelMatrix, "modelMatrix");
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(layer, "layer");
    }
}
