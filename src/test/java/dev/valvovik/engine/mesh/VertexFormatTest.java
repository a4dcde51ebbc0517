package dev.valvovik.engine.mesh;

import dev.valvovik.hgfx.GfxVertexAttribute;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VertexFormatTest {

    @Test
    void attributesTileTheVertexMeshBuilderWrites() {
        for (VertexFormat format : VertexFormat.values()) {
            // One vertex as MeshBuilder writes it for this format.
            int vertexBytes = new MeshBuilder(format, 1).position(0f, 0f, 0f).end().vertices().length;
            // Sorting by offset makes the check independent of location numbers. Any gap or
            // overlap fails the offset assertion.
            List<GfxVertexAttribute> attributes = format.layout().attributes().stream()
                    .sorted(Comparator.comparingInt(GfxVertexAttribute::offset)).toList();
            // Each attribute's fetch ends where the next one starts and the last ends with the vertex.
            int end = 0;
            for (GfxVertexAttribute a : attributes) {
                assertEquals(end, a.offset(), format + " location " + a.location());
                end = a.offset() + a.format().bytesPerPixel();
            }
            assertEquals(vertexBytes, end, format.name());
            // The stride must equal the bytes MeshBuilder writes per vertex, or every vertex after
            // the first is fetched from the wrong place.
            assertEquals(vertexBytes, format.layout().stride(), format.name());
        }
    }
}
