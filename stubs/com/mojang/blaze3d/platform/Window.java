/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package com.mojang.blaze3d.platform;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.glfw.Callbacks;
import org.lwjgl.opengl.GL;

/**
 * The game window: a GLFW window with an OpenGL 4.6 core context current on the creating thread.
 * Its framebuffer size (width/height) and its size in screen units follow GLFW's resize events.
 */
public class Window {
    private final long handle;
    private final Runnable resizeListener;
    private int width;
    private int height;
    private int screenWidth;
    private int screenHeight;

    /**
     * Minecraft's Window takes a WindowEventHandler and display settings; this stub takes a size,
     * a title and a Runnable called on each framebuffer resize.
     */
    public Window(int width, int height, String title, Runnable resizeListener) {
        this.resizeListener = resizeListener;
        if (!glfwInit()) throw new IllegalStateException("GLFW could not be initialised");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 4);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 6);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        handle = glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            glfwTerminate();
            throw new IllegalStateException("No OpenGL 4.6 core window (set MESA_GL_VERSION_OVERRIDE=4.6 on Mesa)");
        }
        glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        readSize();
        glfwSetFramebufferSizeCallback(handle, (window, w, h) -> {
            readSize();
            resizeListener.run();
        });
    }

    private void readSize() {
        int[] w = new int[1];
        int[] h = new int[1];
        glfwGetFramebufferSize(handle, w, h);
        width = w[0];
        height = h[0];
        glfwGetWindowSize(handle, w, h);
        screenWidth = w[0];
        screenHeight = h[0];
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return screenWidth; }

    public int getScreenHeight() { return screenHeight; }

    /** Asks the window system for a new size; the sizes change when its resize event arrives. */
    public void setWindowed(int width, int height) {
        glfwSetWindowSize(handle, width, height);
    }

    /** Shows the frame drawn into the back buffer and handles window events. */
    public void updateDisplay() {
        glfwSwapBuffers(handle);
        glfwPollEvents();
    }

    public void close() {
        Callbacks.glfwFreeCallbacks(handle);
        glfwMakeContextCurrent(0L);
        GL.setCapabilities(null);
        glfwDestroyWindow(handle);
        glfwTerminate();
    }
}
