/*
 * Runs the game once before all tests and checks what that run left behind: the saved config, the
 * frame report, the client instance and its stopped engine. The static gameDir and report are
 * shared by every test that does not make its own directory. Two tests build their own setup
 * instead: one constructs a client over a hand-written config file, and one starts a second game
 * in a separate JVM.
 */
package dev.valvovik.game.v26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvovik.engine.config.ConfigManager;
import dev.valvovik.engine.config.ConfigTree;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.render.camera.Camera;
import dev.valvovik.engine.voxel.VoxelDataSource;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the mod once in the stand-in game on OpenGL (needs a display and
 * MESA_GL_VERSION_OVERRIDE=4.6, as .ci/run gives them): the launcher resizes the window to
 * 1024x576 halfway, clears the level and stops the game.
 */
class ModInStandInGameTest {
    private static final int FRAMES = 40;

    @TempDir
    static Path gameDir;
    private static Main.Report report;

    @BeforeAll
    static void runGame() {
        // The one in-process run of the game; every test that reads report or
        // ValvoVik26Client.instance() depends on it having finished.
        report = Main.run(new String[]{"--gameDir", gameDir.toString(), "--frames", String.valueOf(FRAMES)});
    }

    /**
     * Reads the file back from disk under gameDir/config rather than asking the live client, so it
     * checks what was saved.
     */
    private static ConfigTree savedConfig() {
        return new ConfigManager(gameDir.resolve("config").resolve("hero-renderer.json")).tree();
    }

    @Test
    void fabricStartInstallsTheClientWithItsConfigInTheLoaderConfigDir() {
        assertNotNull(ValvoVik26Client.instance());
        // Nothing set renderDistance before the run, so 12 is the default that was written out.
        assertEquals(12, savedConfig().section("render").find("renderDistance").orElseThrow().asInt());
    }

    @Test
    void settingsSavedByTheUserAreKeptAndOnlyMissingOnesGetDefaults(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("hero-renderer.json");
        // Sets only renderDistance and targetFps; fogStart is left out on purpose.
        Files.writeString(file, "{\"render\": {\"renderDistance\": 20}, \"quality\": {\"targetFps\": 144}}");
        ConfigTree tree = new ValvoVik26Client(file, "opengl", () -> null).engine().config().tree();
        assertEquals(20, tree.section("render").find("renderDistance").orElseThrow().asInt());
        assertEquals(144, tree.section("quality").find("targetFps").orElseThrow().asInt());
        // fogStart was absent from the file, so it takes its default of 0.75 while 20 and 144 are
        // kept.
        assertEquals(0.75f, tree.section("render").find("fogStart").orElseThrow().asFloat());
    }

    @Test
    void gameConstructionStartsTheEngineOnOpenGl() {
        assertTrue(report.backend().startsWith("opengl on "), report.backend());
    }

    private static void assertSky(int rgb) {
        // For a 0xRRGGBB value, rgb >> 16 is the red byte, so a sky blue such as 0x87CEEB passes
        // with 0xEB (235) > 0x87 (135).
        assertTrue((rgb & 0xFF) > rgb >> 16, "top-right pixel " + Integer.toHexString(rgb));
    }

    @Test
    void everyFrameIsTimedAndTheSkyIsPresentedOverTheWholeResizedWindow() {
        assertEquals(report.titleFrames() + FRAMES, report.frameTimes().frameCount());
        assertSky(report.topRightRgb());
    }

    @Test
    void titleScreenFramesBeforeTheLevelIsSetDrawTheSkyAndLeaveVanillaRenderingOn() {
        assertSky(report.titleTopRightRgb());
        // No handler cancelled anything while no level was set, so vanilla kept drawing the title
        // screen.
        assertEquals(0, report.titleCancels());
    }

    @Test
    void vanillaLevelRenderingIsCancelledWhileALevelIsSet() {
        assertEquals(0, report.vanillaLevelFrames());
    }

    @Test
    void replaceVanillaFalseInTheRenderSectionKeepsVanillaLevelRendering(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config").resolve("hero-renderer.json"), "{\"render\": {\"replaceVanilla\": false}}");
        // Runs in its own JVM on the same classpath because Minecraft's constructor overwrites the
        // static instance that the other tests read. Stderr is merged into the output so that a
        // failure message shows everything the game printed.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "--gameDir", dir.toString(), "--frames", "3").redirectErrorStream(true).start();
        String out = new String(game.getInputStream().readAllBytes());
        assertEquals(0, game.waitFor(), out);
        // With replaceVanilla false, vanilla drew the level in every one of the 3 frames.
        assertTrue(out.contains("cancelled: no (vanilla drew the level in 3 of 3 frames)"), out);
    }

    @Test
    void theLevelIsHandedOnMeshedAndDroppedWhenCleared() {
        assertTrue(report.sectionsResident() > 0);
        // The run ends by clearing the level, so the client's world is gone by the time the tests
        // look.
        assertNull(ValvoVik26Client.instance().world());
    }

    @Test
    void sectionDataReadsTheLevelAtWorldPositionsWithUndarkenedSkyLight() {
        ClientLevel level = new ClientLevel(-2, -2);
        level.setBlock(new BlockPos(-20, 70, -30), Blocks.STONE.defaultBlockState());
        Minecraft26WorldAccess world = new Minecraft26WorldAccess(level);
        // The block at x -20, y 70, z -30 lies in section (floor(-20/16), 70/16, floor(-30/16)) =
        // (-2, 4, -2).
        VoxelDataSource section = world.sectionData(-2, 4, -2);
        assertEquals(Block.getId(Blocks.STONE.defaultBlockState()), section.blockId(-20, 70, -30));
        assertEquals(0, section.blockId(-20, 71, -30));
        assertTrue(section.catalog().block(section.blockId(-20, 70, -30)).opaque());
        // 15 is full sky light, read as the level holds it with no darkening applied.
        assertEquals(15, section.light(-20, 70, -30));
        // No data exists for this section, so sectionData gives null rather than an empty section.
        assertNull(world.sectionData(0, 4, 0));
    }

    @Test
    void theCameraComesFromThePlayerOptionsAndWindow() {
        Minecraft minecraft = Minecraft.getInstance();
        // Replaces the player of the finished run with one that has yaw 90 and pitch 30 degrees.
        minecraft.player = new LocalPlayer(new net.minecraft.world.phys.Vec3(1.5, 70, -3), 90f, 30f);
        minecraft.options.fov().set(85);
        ValvoVik26Client client = ValvoVik26Client.instance();
        // At the player's eyes, eye height 1.62 above the feet.
        assertEquals(new Vec3(1.5f, 71.62f, -3f), client.position());
        // Pitch 30 degrees comes back in radians as π/6, about 0.5236.
        assertEquals(Math.PI / 6, client.pitch(), 1e-6);
        assertEquals(85f, client.fovYDegrees());
        // The aspect follows the resized 1024x576 window, about 1.778, not the starting 854x480.
        assertEquals(1024f / 576f, client.aspect(), 1e-6);
    }

    @Test
    void aPlayerFacingPlusZOrMinusXLooksThatWay() {
        ValvoVik26Client client = ValvoVik26Client.instance();
        // Minecraft's yaw 0 faces +Z, yaw 90 faces -X: {yaw, forward x, forward z}.
        for (float[] c : new float[][]{{0f, 0f, 1f}, {90f, -1f, 0f}}) {
            Minecraft.getInstance().player = new LocalPlayer(new net.minecraft.world.phys.Vec3(0, 70, 0), c[0], 0f);
            // Only forward() is checked, so the fov, aspect and clip values given here do not
            // affect the result.
            Vec3 forward = new Camera(client.position(), client.yaw(), client.pitch(), 70f, 1f, 0.1f, 200f).forward();
            assertEquals(c[1], forward.x(), 1e-6);
            assertEquals(c[2], forward.z(), 1e-6);
        }
    }

    @Test
    void aResizeIsRecordedInTheConfig() {
        ConfigTree window = savedConfig().section("window");
        assertEquals(1024, window.find("width").orElseThrow().asInt());
        assertEquals(576, window.find("height").orElseThrow().asInt());
    }

    @Test
    void stoppingTheGameSavesTheConfigAndDestroysTheDevice() {
        ValvoVik26Client client = ValvoVik26Client.instance();
        // The stop at the end of the run shut the engine down and released its device; the saved
        // config file is still on disk.
        assertFalse(client.engine().isRunning());
        assertNull(client.engine().device());
        assertTrue(Files.exists(report.config()));
    }
}
