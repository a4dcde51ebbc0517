package dev.valvovik.engine.framegraph;

import java.util.List;

/// Lightweight statistics about the last built frame graph. Useful for tests and diagnostics
/// overlays.
///
/// @param passOrder       names of the passes in execution order
/// @param transientCount  number of transient resources declared
/// @param importedCount   number of imported resources declared
/// @param aliasedCount    transient resources that shared a physical allocation with a disjoint-lifetime peer
/// @param pooledTextures  how many idle transient textures the pool held after compilation
public record FrameGraphStats(List<String> passOrder,
                              int transientCount,
                              int importedCount,
                              int aliasedCount,
                              int pooledTextures) {
}
