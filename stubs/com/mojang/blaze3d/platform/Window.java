/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package com.mojang.blaze3d.platform;

/** The game window: its framebuffer size (width/height) and its size in screen units. */
public class Window {
    private int width;
    private int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
