package dev.valvovik.engine.framegraph;

import dev.valvovik.engine.resource.TextureManager;
import dev.valvovik.hgfx.GfxTexture;
import dev.valvovik.hgfx.GfxTextureInfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/// A pool of reusable transient GPU textures, keyed by their full [GfxTextureInfo].
///
/// Recycled textures can be acquired again without reallocation. Compatibility is determined
/// solely by texture description equality.
///
/// A single-threaded pool intended for the current frame graph compilation model.
public final class TransientTexturePool {

    private final TextureManager textures;
    // free textures per description, reused in LIFO order
    private final Map<GfxTextureInfo, Deque<GfxTexture>> free = new HashMap<>();
    // the description each texture of this pool was created for
    private final Map<GfxTexture, GfxTextureInfo> descriptions = new HashMap<>();

    /// Creates a pool that allocates from the given texture manager.
    ///
    /// @param textures the texture manager backing allocations
    public TransientTexturePool(TextureManager textures) {
        this.textures = Objects.requireNonNull(textures, "textures");
    }

    /// Acquires a texture for the given description.
    ///
    /// Returns a recycled matching texture when one is available, otherwise allocates a new one
    /// from the underlying texture manager.
    ///
    /// @param info the texture description, including usage flags
    /// @return a texture matching {@code info}
    public GfxTexture acquire(GfxTextureInfo info) {
        // The key is the full description, so textures match only on exact equality. A texture
        // with a different usage is never reused.
        Deque<GfxTexture> stack = free.get(info);
        if (stack != null && !stack.isEmpty()) {
            // LIFO reuse hands out the texture recycled most recently.
            return stack.pop();
        }
        GfxTexture texture = textures.create(info);
        descriptions.put(texture, info);
        return texture;
    }

    /// Returns a texture to the pool so it can be reused by a future acquire.
    ///
    /// Called by [FrameGraph#execute(GfxCommandQueue)] for the graph's transient textures.
    ///
    /// @param texture the texture to recycle, one that [#acquire(GfxTextureInfo)] handed out
    public void recycle(GfxTexture texture) {
        // The key is the description the texture was created for, sample count included, so
        // acquire for that same description finds it again.
        GfxTextureInfo info = description(texture);
        // Nothing guards against duplicates, so recycling the same texture twice would put it in
        // the pool twice.
        free.computeIfAbsent(info, k -> new ArrayDeque<>()).push(texture);
    }

    /// The description a texture of this pool was created for, sample count included.
    ///
    /// @param texture a texture that [#acquire(GfxTextureInfo)] handed out
    /// @return its description
    public GfxTextureInfo description(GfxTexture texture) {
        return descriptions.get(texture);
    }

    /// Number of idle textures currently held by the pool.
    ///
    /// @return the total pooled texture count across all descriptions
    public int pooledCount() {
        int count = 0;
        for (Deque<GfxTexture> stack : free.values()) {
            count += stack.size();
        }
        return count;
    }

    /// Releases every pooled texture and clears the pool.
    public void dispose() {
        for (Deque<GfxTexture> stack : free.values()) {
            for (GfxTexture texture : stack) {
                textures.releaseTexture(texture);
            }
            // Stacks are cleared after their textures are released, so a second dispose releases
            // nothing again.
            stack.clear();
        }
        free.clear();
    }
}
