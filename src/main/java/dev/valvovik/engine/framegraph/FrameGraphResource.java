package dev.valvovik.engine.framegraph;

/** Handle to a texture declared in a frame graph; the id is unique within its builder. */
public record FrameGraphResource(int id, String name) {
}
