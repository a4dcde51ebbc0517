package dev.valvovik.engine.render;

/**
 * Render bucket of an item. Opaque items are drawn unsorted; translucent
 * items are drawn back-to-front for correct blending.
 */
public enum RenderLayer {
    /**
     * Only OPAQUE and TRANSLUCENT are drawn by RenderList; CUTOUT items are not selected by either
     * render method.
     */
    OPAQUE,
    CUTOUT,
    TRANSLUCENT
}
