package dev.valvovik.backend.opengl;

import dev.valvovik.engine.ValvoVik;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.voxel.BlockCatalog;
import dev.valvovik.engine.voxel.BlockCatalogBuilder;
import dev.valvovik.engine.voxel.BlockType;
import dev.valvovik.engine.voxel.VoxelDataSource;
import dev.valvovik.game.api.CameraAccess;
import dev.valvovik.game.api.WorldAccess;
import dev.valvovik.game.common.HeroFrameRenderer;
import dev.valvovik.hgfx.GfxCommandQueue;

import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs a display: run under Xvfb with MESA_GL_VERSION_OVERRIDE=4.6 (see README). */
class OpenGLHeroFrameTest {

    /**
     * Square target: the read-back buffer holds SIZE * SIZE RGBA pixels, and the camera's aspect
     * of 1 matches it.
     */
    private static final int SIZE = 64;

    /**
     * One section, lit fully: a green floor 4 blocks high and on it a red wall 2 blocks high at
     * x = 6.
     */
    private static final class WallWorld implements WorldAccess, VoxelDataSource {
        private final BlockCatalog catalog = new BlockCatalogBuilder()
                .register(1, new BlockType("grass", true, true, 0.2f, 0.8f, 0.2f))
                .register(2, new BlockType("brick", true, true, 0.8f, 0.2f, 0.2f)).build();

        @Override public VoxelDataSource sectionData(int x, int y, int z) { return this; }
        /**
         * Only section (0, 0, 0) is loaded, so the wait loop below stops once exactly one section
         * has been uploaded.
         */
        @Override public boolean isSectionLoaded(int x, int y, int z) { return x == 0 && y == 0 && z == 0; }
        @Override public int blockId(int x, int y, int z) {
            if (x < 0 || x > 15 || z < 0 || z > 15 || y < 0) return 0;
            // Worked: blockId(6, 5, 8) is 2 (top of the wall), blockId(6, 6, 8) is 0 and
            // blockId(3, 3, 8) is 1; above y 3 only x = 6 is solid.
            return y < 4 ? 1 : x == 6 && y < 6 ? 2 : 0;
        }
        @Override public int light(int x, int y, int z) { return 15; }
        @Override public BlockCatalog catalog() { return catalog; }
    }

    /**
     * Eye 2 blocks above the floor, 3.5 before the wall, looking along +x and 20 degrees down: the
     * middle of the view is the wall, with floor behind it that the mesher emits after the wall.
     */
    private static final class EyeCamera implements CameraAccess {
        /**
         * The floor top is at y 4 and the wall's near face at x 6, giving the 2 and 3.5 blocks of
         * the class comment; z 8 is the middle of the 16-wide section.
         */
        @Override public Vec3 position() { return new Vec3(2.5f, 6f, 8f); }
        @Override public float yaw() { return (float) (Math.PI / 2); }
        @Override public float pitch() { return (float) Math.toRadians(20); }
        @Override public float fovYDegrees() { return 70f; }
        @Override public float aspect() { return 1f; }
    }

    @Test
    void heroFrameDrawsSkyAtTheTopAndTerrainBelow(@TempDir Path dir) throws InterruptedException {
        assertTrue(GLFW.glfwInit(), "GLFW needs a display");
        // A hidden window is enough, since only its context is used.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 6);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        long window = GLFW.glfwCreateWindow(SIZE, SIZE, "hero-frame", 0L, 0L);
        GLFW.glfwMakeContextCurrent(window);
        // Must follow glfwMakeContextCurrent and come before the engine starts issuing GL calls.
        GL.createCapabilities();
        // The config goes to the temp directory, so the run never reads or writes a shared file.
        ValvoVik engine = ValvoVik.create(dir.resolve("hero-renderer.json"), "opengl");
        engine.start();
        try {
            // GL 3.0 and later promise at least 256 array texture layers.
            assertTrue(engine.device().capabilities().maxTextureArrayLayers() >= 256);
            HeroFrameRenderer hero = new HeroFrameRenderer(engine);
            GfxCommandQueue queue = engine.device().createCommandQueue();
            WallWorld world = new WallWorld();
            // The mesh builds in the background and is uploaded by a later frame's update.
            for (int i = 0; i < 200 && hero.chunks().sectionCount() < 1; i++) {
                hero.renderFrame(queue, new EyeCamera(), world, SIZE, SIZE);
                Thread.sleep(20);
            }
            // One more frame after the section is counted draws it. If the wait ran out, this
            // frame still renders and the pixel checks fail rather than the test hanging.
            hero.renderFrame(queue, new EyeCamera(), world, SIZE, SIZE);

            GLTexture present = (GLTexture) hero.presentTarget();
            ByteBuffer pixels = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, present.handle());
            // GL returns rows bottom first, so row 0 is the bottom of the image and row SIZE - 1
            // the top. A row of 64 RGBA pixels is 256 bytes, so the default pack alignment of 4
            // adds no padding.
            GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
            // Nothing on the way (capabilities, frames, read-back) raised a GL error.
            assertEquals(GL11C.GL_NO_ERROR, GL11C.glGetError());

            // Top row (GL row SIZE-1), left, middle and right: the sky's zenith colour
            // (0.15, 0.25, 0.5), which neutral grading leaves unchanged.
            for (int x : new int[]{0, SIZE / 2, SIZE - 1}) {
                // 0.15, 0.25 and 0.5 times 255 are 38.25, 63.75 and 127.5; assertRgb allows 3
                // either way for rounding.
                assertRgb(pixels, x, SIZE - 1, 38, 64, 128);
            }
            // Middle: the wall, nearer than the floor behind it.
            int m = (SIZE / 2 * SIZE + SIZE / 2) * 4;
            // m is row 32, column 32. Brick is (0.8, 0.2, 0.2), so red is four times green there;
            // grass or sky would fail this.
            assertTrue((pixels.get(m) & 0xFF) > 2 * (pixels.get(m + 1) & 0xFF), "wall at the middle");
            // Bottom row: the floor's top faces before the wall, green from the block colour.
            for (int x : new int[]{0, SIZE / 2, SIZE - 1}) {
                int i = x * 4;
                int r = pixels.get(i) & 0xFF, g = pixels.get(i + 1) & 0xFF, b = pixels.get(i + 2) & 0xFF;
                // Grass is (0.2, 0.8, 0.2), with green four times each other channel, which
                // neither the sky nor brick reaches.
                assertTrue(g > 2 * r && g > 2 * b, "terrain at (" + x + ", 0) is " + r + "," + g + "," + b);
            }
            hero.dispose();
            // Shutdown deletes each GL object once, so it raises no GL error either.
            engine.shutdown();
            assertEquals(GL11C.GL_NO_ERROR, GL11C.glGetError());
        } finally {
            // On success this is a second shutdown, which does nothing. It runs before the window
            // is destroyed, so GL objects are deleted while the context still exists.
            engine.shutdown();
            GLFW.glfwDestroyWindow(window);
            GLFW.glfwTerminate();
        }
    }

    private static void assertRgb(ByteBuffer pixels, int x, int y, int r, int g, int b) {
        int i = (y * SIZE + x) * 4;
        String at = "(" + x + ", " + y + ") is " + (pixels.get(i) & 0xFF) + "," + (pixels.get(i + 1) & 0xFF)
                + "," + (pixels.get(i + 2) & 0xFF);
        assertTrue(Math.abs((pixels.get(i) & 0xFF) - r) <= 3, at);
        assertTrue(Math.abs((pixels.get(i + 1) & 0xFF) - g) <= 3, at);
        assertTrue(Math.abs((pixels.get(i + 2) & 0xFF) - b) <= 3, at);
    }
}
