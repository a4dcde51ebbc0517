package dev.valvovik.engine;

import dev.valvovik.engine.config.ConfigManager;
import dev.valvovik.engine.device.BackendRegistry;
import dev.valvovik.engine.profiler.FrameTimeProfiler;
import dev.valvovik.engine.resource.ResourceManager;
import dev.valvovik.engine.shader.ClasspathShaderSourceLoader;
import dev.valvovik.engine.shader.ShaderSourceLoader;
import dev.valvovik.hgfx.GfxDevice;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Facade for the ValvoVik framework. Wires the {@link BackendRegistry},
 * {@link ConfigManager}, {@link ResourceManager} and {@link FrameTimeProfiler}
 * together and exposes a single start/shutdown lifecycle.
 *
 * <p>Between {@link #start()} and {@link #shutdown()} the device and the resource
 * manager are available.
 */
public final class ValvoVik {
    private final BackendRegistry backendRegistry;
    private final ConfigManager configManager;
    private final FrameTimeProfiler frameProfiler;
    private final String requestedBackend;
    private final ShaderSourceLoader shaderSourceLoader;
    private final int bufferPoolCapacity;

    private GfxDevice device;
    private ResourceManager resources;
    /**
     * Volatile so that isRunning reads the latest value from any thread; start and shutdown
     * themselves are not synchronized.
     */
    private volatile boolean running;

    /**
     * Builds the engine. On start, {@code requestedBackend} is used when non-null,
     * otherwise the registry's default device.
     */
    public ValvoVik(BackendRegistry backendRegistry, ConfigManager configManager,
                        String requestedBackend, ShaderSourceLoader shaderSourceLoader,
                        int bufferPoolCapacity) {
        this.backendRegistry = Objects.requireNonNull(backendRegistry, "backendRegistry");
        this.configManager = Objects.requireNonNull(configManager, "configManager");
        this.requestedBackend = requestedBackend;
        this.shaderSourceLoader = Objects.requireNonNull(shaderSourceLoader, "shaderSourceLoader");
        this.bufferPoolCapacity = bufferPoolCapacity;
        this.frameProfiler = new FrameTimeProfiler(120);
    }

    /** Returns the config manager. */
    public ConfigManager config() {
        return configManager;
    }

    /** Returns the frame time profiler. */
    public FrameTimeProfiler frameProfiler() {
        return frameProfiler;
    }

    /** Returns the active GFX device, or {@code null} before {@link #start()} returns or after shutdown. */
    public GfxDevice device() {
        return device;
    }

    /** Returns the resource manager, or {@code null} before {@link #start()} returns or after shutdown. */
    public ResourceManager resources() {
        return resources;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Bootstraps the renderer: creates the GFX device through the registry, then
     * builds the resource manager. Throws if the engine is already running.
     */
    public void start() {
        if (running) {
            throw new IllegalStateException("Engine has already started");
        }

        // If device creation throws, running stays false and no resource manager is built, so
        // start can be retried.
        device = requestedBackend != null
            ? backendRegistry.createDevice(requestedBackend)
            : backendRegistry.createDefaultDevice();
        // If the resource manager constructor throws, the device is destroyed here, since running
        // stays false and shutdown will not; start can then be retried.
        try {
            resources = new ResourceManager(device, shaderSourceLoader, bufferPoolCapacity);
        } catch (RuntimeException e) {
            device.destroy();
            device = null;
            throw e;
        }
        running = true;
    }

    /**
     * Persists config, closes the resource manager and destroys the GFX device.
     * Safe to call multiple times; calls while not running are no-ops.
     */
    public void shutdown() {
        if (!running) {
            return;
        }
        // Cleared first, so a second shutdown call returns early even if this call throws.
        running = false;

        // A failed save still reaches the finally block; the resource manager and device are
        // released before the wrapped exception propagates.
        try {
            configManager.save();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save config during shutdown", e);
        } finally {
            // The resource manager is closed before the device it uses is destroyed.
            if (resources != null) {
                resources.close();
                resources = null;
            }
            if (device != null) {
                device.destroy();
                device = null;
            }
        }
    }

    /** Convenience factory with a fresh registry, the given config file and the classpath shader loader. */
    public static ValvoVik create(Path configFile, String requestedBackend) {
        return new ValvoVik(new BackendRegistry(), new ConfigManager(configFile),
            requestedBackend, new ClasspathShaderSourceLoader("assets.valvovik.shaders"), 64);
    }
}
