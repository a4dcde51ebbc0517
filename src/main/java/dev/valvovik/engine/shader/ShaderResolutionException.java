package dev.valvovik.engine.shader;

/** Thrown when shader sources cannot be located or resolved. */
public class ShaderResolutionException extends RuntimeException {

    /**
     * Declared because RuntimeException is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public ShaderResolutionException(String message) {
        super(message);
    }
}
