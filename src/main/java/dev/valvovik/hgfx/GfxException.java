package dev.valvovik.hgfx;

/** Unchecked exception for GL/GFX API errors within the layer. */
public class GfxException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so GFX failures pass through interface methods that declare no exceptions.
     */
    public GfxException(String message) {
        super(message);
    }

    public GfxException(String message, Throwable cause) {
        super(message, cause);
    }
}
