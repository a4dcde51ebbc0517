/*
 * Exposes the OpenGL backend under the name "opengl" and always reports itself available. The GL
 * context current on the calling thread is checked only when createDevice is called.
 */
package dev.valvovik.backend.opengl;

import dev.valvovik.hgfx.GfxBackend;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxException;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GLCapabilities;

public final class OpenGLBackend implements GfxBackend {

    public static final String NAME = "opengl";

    @Override
    public String name() { return NAME; }

    @Override
    public String version() { return "GL 4.6 Core (LWJGL)"; }

    @Override
    public boolean isAvailable() { return true; }

    @Override
    public GfxDevice createDevice() {
        // The context check comes first because capabilities are null when no context is current;
        // a context without 4.6 support then fails, and both cases throw GfxException.
        GLCapabilities caps = currentCapabilities();
        if (caps == null) {
            throw new GfxException("OpenGL backend requires an existing GL context. "
                    + "Create the device from the render thread after Minecraft has initialized its window.");
        }
        if (!caps.OpenGL46) {
            throw new GfxException("Hero Renderer requires OpenGL 4.6 Core. "
                    + "Current context does not support it.");
        }
        return new OpenGLDevice();
    }

    @Override
    public int priority() { return 100; }

    public static String glVersionString() {
        // Without a current context it returns "no-context" instead of calling glGetString.
        if (currentCapabilities() == null) return "no-context";
        return glGetString(GL11C.GL_VERSION);
    }

    /** GL.getCapabilities throws instead of returning null when no context is current. */
    private static GLCapabilities currentCapabilities() {
        try {
            return GL.getCapabilities();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private static String glGetString(int name) {
        return GL11C.glGetString(name);
    }

}
