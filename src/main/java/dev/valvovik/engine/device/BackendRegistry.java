package dev.valvovik.engine.device;

import dev.valvovik.hgfx.GfxBackend;
import dev.valvovik.hgfx.GfxDevice;
import dev.valvovik.hgfx.GfxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

/// Looks up the available graphics backends and creates the default [GfxDevice].
///
/// The default instance discovers backends through the standard Java `ServiceLoader`
/// mechanism (see [GfxBackend]) and prefers the available backend with the highest
/// [GfxBackend#priority() priority], falling back to lower-priority available backends.
/// A specific backend can also be requested by name regardless of priority.
public final class BackendRegistry {

    private final List<GfxBackend> backends;

    /// Creates a registry over all backends found via `ServiceLoader`.
    public BackendRegistry() {
        // The loaded list is sorted here and sorted again by the list constructor. The second sort
        // is stable, so it changes nothing.
        this(loadBackends());
    }

    /// Creates a registry over an explicit list of backends.
    ///
    /// @param backends the backends to register
    public BackendRegistry(List<GfxBackend> backends) {
        // Sorting a copy leaves the caller's list untouched, and List.copyOf makes the stored
        // order immutable. The sort is stable, so backends of equal priority keep their input
        // order.
        var sorted = new ArrayList<>(backends);
        sorted.sort(Comparator.comparingInt(GfxBackend::priority).reversed());
        this.backends = List.copyOf(sorted);
    }

    private static List<GfxBackend> loadBackends() {
        var loaded = new ArrayList<GfxBackend>();
        // Every provider is instantiated eagerly while iterating. A provider that fails to load
        // surfaces here as a ServiceConfigurationError.
        for (GfxBackend backend : ServiceLoader.load(GfxBackend.class)) {
            loaded.add(backend);
        }
        loaded.sort(Comparator.comparingInt(GfxBackend::priority).reversed());
        return loaded;
    }

    /// Returns all backends registered with this registry, ordered by priority from highest to
    /// lowest.
    public List<GfxBackend> backends() {
        return backends;
    }

    /// Finds a registered backend by [GfxBackend#name()].
    ///
    /// @param name the backend name
    /// @return the backend, or empty when no backend with that name is registered
    public Optional<GfxBackend> find(String name) {
        // Names are compared exactly and case-sensitively. If two backends share a name, the
        // higher-priority one wins because the list is sorted.
        return backends.stream().filter(b -> b.name().equals(name)).findFirst();
    }

    /// Selects the available backend with the highest priority.
    ///
    /// @return the selected backend
    /// @throws GfxException when no registered backend is available
    public GfxBackend selectDefault() {
        // findFirst on the priority-sorted list yields the highest-priority backend whose
        // isAvailable is true. Unavailable backends are skipped rather than failing.
        return backends.stream()
                .filter(GfxBackend::isAvailable)
                .findFirst()
                .orElseThrow(() -> new GfxException(
                        "No graphics backend is available. Register a backend implementation on the classpath."));
    }

    /// Creates a device with the backend that has the given name.
    ///
    /// @param backendName the backend name
    /// @return a new device owned by the caller
    /// @throws GfxException when the backend is not registered or not available
    public GfxDevice createDevice(String backendName) {
        var backend = find(backendName).orElseThrow(
                () -> new GfxException("Backend '" + backendName + "' is not registered"));
        // Availability is checked only for a backend requested by name. A registered but
        // unavailable backend gets its own message, distinct from "not registered".
        if (!backend.isAvailable()) {
            throw new GfxException("Backend '" + backendName + "' is not available in this environment");
        }
        return backend.createDevice();
    }

    /// Creates a device with the [highest-priority available backend][#selectDefault()].
    ///
    /// @return a new device owned by the caller
    public GfxDevice createDefaultDevice() {
        return selectDefault().createDevice();
    }
}
