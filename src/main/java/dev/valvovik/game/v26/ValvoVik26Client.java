package dev.valvovik.game.v26;

import com.mojang.blaze3d.platform.Window;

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

import net.minecraft.client.Minecraft;

/**
 * Minecraft implementation of {@link GameRuntime}.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>Mixins obtain the singleton via {@link #instance()} at
 *       Minecraft initialization.</li>
 *   <li>{@link #onClientStart()} starts the {@link ValvoVik} engine.</li>
 *   <li>{@link #onRenderTick(long)} records the frame time in the
 *       engine's frame profiler.</li>
 *   <li>{@link #onShutdown()} shuts the engine down.</li>
 * </ol>
 */
public final class ValvoVik26Client implements
        GameRuntime, MinecraftHooks, TargetAccess, CameraAccess {

    /**
     * Volatile so a mixin thread sees the installed client without locking. It stays null until
     * install.
     */
    private static volatile ValvoVik26Client instance;

    private final ValvoVik engine;
    private final Supplier<RenderTargetInfo> targetSupplier;
    private final Path configFile;
    private volatile WorldAccess world;
    /**
     * Not volatile: start, tick and shutdown are expected on the same game thread.
     */
    private boolean started;

    public ValvoVik26Client(
            Path configFile,
            String requestedBackend,
            Supplier<RenderTargetInfo> targetSupplier) {
        this.configFile = Objects.requireNonNull(configFile, "configFile");
        this.targetSupplier = Objects.requireNonNull(targetSupplier, "targetSupplier");
        ConfigManager configManager = new ConfigManager(
                configFile);
        // Defaults fill only the keys the loaded tree lacks, so saved settings are kept.
        applyDefaults(configManager.tree());
        this.engine = new ValvoVik(
                new BackendRegistry(),
                configManager,
                requestedBackend,
                new ClasspathShaderSourceLoader("assets.valvovik.shaders"),
                64);
    }

    private static void applyDefaults(ConfigTree tree) {
        setDefault(tree.section("render"), "renderDistance", 12);
        setDefault(tree.section("render"), "fogStart", 0.75F);
        setDefault(tree.section("quality"), "adaptive", true);
        setDefault(tree.section("quality"), "targetFps", 60);
        setDefault(tree.section("graphics"), "backend", "opengl");
    }

    private static void setDefault(ConfigTree section, String name, Object value) {
        if (section.find(name).isEmpty()) section.set(name, value);
    }

    public static void install(ValvoVik26Client client) {
        // Check then set is not atomic; concurrent installs could both pass this check.
        if (instance != null) {
            throw new IllegalStateException(
                    "ValvoVik26Client is already installed");
        }
        instance = client;
    }

    public static ValvoVik26Client instance() { return instance; }

    @Override
    public ValvoVik engine() { return engine; }

    @Override
    public TargetAccess targets() { return this; }

    @Override
    public WorldAccess world() { return world; }

    public void setWorld(WorldAccess world) { this.world = world; }

    @Override
    public CameraAccess camera() { return this; }

    @Override
    public Vec3 position() {
        // Requires a player; called before one exists, this throws a NullPointerException.
        // The player's eyes: the render camera is set up in renderLevel, which the mod cancels.
        net.minecraft.world.phys.Vec3 pos = Minecraft.getInstance().player.getEyePosition();
        return new Vec3((float) pos.x(), (float) pos.y(), (float) pos.z());
    }

    @Override
    public float yaw() {
        // Minecraft's yaw 0 faces +Z and 90 faces -X; the engine Camera's yaw 0 looks along -Z and
        // 90 along +X, so the view turns half a turn from the player's yaw.
        return (float) Math.toRadians(Minecraft.getInstance().player.getYRot() + 180f);
    }

    @Override
    public float pitch() {
        return (float) Math.toRadians(Minecraft.getInstance().player.getXRot());
    }

    @Override
    public float fovYDegrees() {
        // The option value is boxed, so a null check is needed before unboxing.
        Integer fov = Minecraft.getInstance().options.fov().get();
        // 70 degrees is used when the option holds no value.
        return fov == null ? 70f : (float) fov.intValue();
    }

    @Override
    public float aspect() {
        Window window =
                Minecraft.getInstance().getWindow();
        // Math.max keeps a zero-height (minimised) window from dividing by zero; the width is then
        // returned unchanged.
        return (float) window.getScreenWidth() / Math.max(1, window.getScreenHeight());
    }

    @Override
    public void onClientStart() {
        // Repeated start calls are ignored once started.
        if (started) return;
        engine.start();
        started = true;
    }

    @Override
    public void onRenderTick(long frameTimeNanos) {
        if (!started) return;
        // Nanoseconds divided by 1000 gives microseconds, e.g. 16,666,667 ns is recorded as
        // 16,666.
        engine.frameProfiler().record(frameTimeNanos / 1000L);
    }

    @Override
    public void onResize(int width, int height) {
        // Records the window dimensions in the config tree.
        engine.config().tree().section("window").set("width", width);
        // This runs even before start, so sizes are recorded whenever resizes arrive.
        engine.config().tree().section("window").set("height", height);
    }

    @Override
    public void onShutdown() {
        // Shutdown before start, or twice, is a no-op; clearing the flag allows a later restart.
        if (!started) return;
        engine.shutdown();
        started = false;
    }

    @Override
    public RenderTargetInfo currentTarget() { return targetSupplier.get(); }
}
