package dev.valvovik.hgfx;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the structure of the vertex data bound to a pipeline.
 *
 * @param attributes ordered list of attribute fetch descriptors
 * @param stride     byte size of one interleaved vertex element
 */
public record GfxVertexLayout(
        List<GfxVertexAttribute> attributes,
        int stride
) {
    /**
     * The stride is checked before the attributes are, so an empty builder (stride 0) fails here
     * with a stride message.
     */
    public GfxVertexLayout {
        if (stride <= 0) {
            throw new IllegalArgumentException("Vertex stride must be positive");
        }
        // The list is copied so that later builder additions or caller edits cannot change this
        // layout; null elements are rejected.
        attributes = List.copyOf(attributes);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Fluent builder for vertex layouts. */
    public static final class Builder {
        private final ArrayList<GfxVertexAttribute> attributes = new ArrayList<>();
        private int stride;

        private Builder() {
        }

        /**
         * Add an attribute. The stride grows to cover the largest offset+size seen so far.
         *
         * @param location  shader location index
         * @param offset    byte offset in the vertex buffer
         * @param format    component format
         */
        public Builder attribute(int location, int offset, GfxFormat format) {
            attributes.add(new GfxVertexAttribute(location, offset, format));
            // Bytes per pixel doubles as the attribute size. For example, RGBA32_FLOAT at offset
            // 12 gives a stride of at least 28. Gaps and overlaps between attributes are not
            // checked.
            stride = Math.max(stride, offset + format.bytesPerPixel());
            return this;
        }

        /**
         * Each call snapshots the builder's current state; the builder can keep growing and build
         * again.
         */
        public GfxVertexLayout build() {
            return new GfxVertexLayout(attributes, stride);
        }
    }
}
