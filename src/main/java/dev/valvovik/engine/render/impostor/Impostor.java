/*
 * Carries one section's flat impostor color and blend factor, and rejects colors without exactly
 * three components.
 */
package dev.valvovik.engine.render.impostor;

import dev.valvovik.engine.world.SectionCoord;

public record Impostor(SectionCoord coord, float[] color, float lodBlend) {
    public Impostor {
        if (color.length != 3) throw new IllegalArgumentException("Impostor color must have 3 components");
    }
}
