package dev.valvovik.game.api;

/**
 * Describes the render target the engine should allocate geometry against.
 * Supplied by the loader entry point, not by the engine probing GL state.
 */
public record RenderTargetInfo(int width, int height, int sampleCount, String backendName) {
    /**
     * Checks run on every construction, including through of(); the backend name may be null.
     */
    public RenderTargetInfo {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Target dimensions must be positive");
        }
        if (sampleCount <= 0) {
            throw new IllegalArgumentException("Sample count must be positive");
        }
    }

    public static RenderTargetInfo of(int width, int height) {
        // Single-sample target with no backend name.
        return new RenderTargetInfo(width, height, 1, null);
    }

}
