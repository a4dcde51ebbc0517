package dev.valvovik.game.common;

import dev.valvovik.engine.ValvoVik;
import dev.valvovik.engine.config.ConfigManager;
import dev.valvovik.engine.config.ConfigTree;
import dev.valvovik.engine.device.BackendRegistry;
import dev.valvovik.engine.math.Vec3;
import dev.valvovik.engine.shader.ClasspathShaderSourceLoader;
import dev.valvovik.game.api.CameraAccess;
import dev.valvovik.game.api.GameRuntime;
import dev.valvovik.game.api.MinecraftHooks;
import dev.valvovik.game.api.RenderTargetInfo;
import dev.valvovik.game.api.TargetAccess;
import dev.valvovik.game.api.WorldAccess;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.class_1041;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

/**
 * Loader-neutral client {@link GameRuntime}: owns the engine, exposes the live Minecraft camera
 * and the supplied render target, and forwards the {@link MinecraftHooks} lifecycle events
 * to the engine.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #onClientStart()} — start the engine.</li>
 *   <li>{@link #onRenderTick(long)} — record frame times in the engine's profiler.</li>
 *   <li>{@link #onResize(int, int)} — store the window size in the config.</li>
 *   <li>{@link #onShutdown()} — shut the engine down.</li>
 * </ol>
 */
public final class ValvoVikClient implements GameRuntime, MinecraftHooks, TargetAccess, CameraAccess {
    /**
     * Volatile so a client installed on one thread is visible to render and game threads.
     */
    private static volatile ValvoVikClient instance;

    private final ValvoVik engine;
    private final Supplier<RenderTargetInfo> targetSupplier;
    private final Path configFile;
    private volatile WorldAccess world;
    /**
     * Not volatile; the lifecycle hooks that read and write it are expected on one thread.
     */
    private boolean started;

    public ValvoVikClient(Path configFile, String requestedBackend,
                              Supplier<RenderTargetInfo> targetSupplier) {
        this.configFile = Objects.requireNonNull(configFile, "configFile");
        this.targetSupplier = Objects.requireNonNull(targetSupplier, "targetSupplier");
        ConfigManager configs = new ConfigManager(configFile);
        // Defaults fill the keys the loaded tree lacks before the engine is built from it.
        applyDefaults(configs.tree());
        this.engine = new ValvoVik(new BackendRegistry(), configs, requestedBackend,
            new ClasspathShaderSourceLoader("assets.valvovik.shaders"), 64);
    }

    private static void applyDefaults(ConfigTree tree) {
        setDefault(tree.section("render"), "renderDistance", 12);
        setDefault(tree.section("render"), "fogStart", 0.75f);
        setDefault(tree.section("quality"), "adaptive", true);
        setDefault(tree.section("quality"), "targetFps", 60);
        setDefault(tree.section("graphics"), "backend", "opengl");
        setDefault(tree.section("render"), "replaceVanilla", true);
    }

    private static void setDefault(ConfigTree section, String name, Object value) {
        if (section.find(name).isEmpty()) section.set(name, value);
    }

    /** Install a client as the process-global {@link #instance()}; fails if one is already installed. */
    public static void install(ValvoVikClient client) {
        // Check and assignment are not atomic; two concurrent installs can both pass the check.
        if (instance != null) throw new IllegalStateException("ValvoVikClient is already installed");
        instance = client;
    }

    /** Process-global client singleton; null until {@link #install} is called. */
    public static ValvoVikClient instance() {
        return instance;
    }

    @Override
    public ValvoVik engine() {
        return engine;
    }

    @Override
    public TargetAccess targets() {
        return this;
    }

    /** The config file backing {@link ConfigManager}. */
    public Path configFile() {
        return configFile;
    }

    @Override
    public WorldAccess world() {
        return world;
    }

    /** Sets the current world; null when no world is loaded. */
    public void setWorld(WorldAccess world) {
        this.world = world;
    }

    @Override
    public CameraAccess camera() {
        return this;
    }

    // ---- CameraAccess: pull live state from the Minecraft client ----

    @Override
    public Vec3 position() {
        // Position comes from the render camera, while yaw and pitch below come from the player
        // entity, so the two can differ.
        class_4184 camera =
            class_310.method_1551().field_1773.method_19418();
        class_243 pos = camera.method_71156();
        return new Vec3((float) pos.method_10216(),
            (float) pos.method_10214(), (float) pos.method_10215());
    }

    @Override
    public float yaw() {
        // Converted to radians for the engine's Camera; the game reports degrees.
        return (float) Math.toRadians(
            class_310.method_1551().field_1724.method_36454());
    }

    @Override
    public float pitch() {
        return (float) Math.toRadians(
            class_310.method_1551().field_1724.method_36455());
    }

    @Override
    public float fovYDegrees() {
        Integer fov = class_310.method_1551().field_1690.method_41808().method_41753();
        // A missing FOV value falls back to 70 degrees.
        return fov == null ? 70f : fov;
    }

    @Override
    public float aspect() {
        class_1041 win = class_310.method_1551().method_22683();
        // Height is clamped to at least 1 so a zero-height window gives a finite aspect instead of
        // dividing by zero.
        return (float) win.method_4480() / Math.max(1, win.method_4507());
    }

    // ---- MinecraftHooks ----

    @Override
    public void onClientStart() {
        // Repeated start events are ignored so the engine starts only once.
        if (started) return;
        engine.start();
        started = true;
    }

    @Override
    public void onRenderTick(long frameTimeNanos) {
        // Ticks before start or after shutdown are dropped.
        if (!started) return;
        // Nanoseconds are divided down to microseconds, for example 16_666_667 ns records 16_666.
        engine.frameProfiler().record(frameTimeNanos / 1_000L);
    }

    @Override
    public void onResize(int width, int height) {
        // Only stored in config; the size passed to renderFrame comes separately from its caller.
        engine.config().tree().section("window").set("width", width);
        engine.config().tree().section("window").set("height", height);
    }

    @Override
    public void onShutdown() {
        // Shutdown without a prior start is a no-op, and after shutdown start can run again.
        if (!started) return;
        engine.shutdown();
        started = false;
    }

    // ---- TargetAccess ----

    @Override
    public RenderTargetInfo currentTarget() {
        // Queried on every call, so the target reflects the supplier's current value.
        return targetSupplier.get();
    }
}
