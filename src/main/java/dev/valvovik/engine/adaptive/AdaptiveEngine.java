package dev.valvovik.engine.adaptive;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * === Adaptive Performance Engine ===
 *
 * Measures frame times via {@link FrameMetrics} and automatically adjusts quality to meet a target
 * FPS.
 *
 * Strategy (hysteresis):
 *   - If frame time > {@code targetBudgetMicros * 1.10} for {@code reduceThresholdFrames} consecutive
 *     samples, or VRAM is over budget → reduce quality
 *   - If frame time < {@code targetBudgetMicros * 0.75} for {@code restoreThresholdFrames} consecutive
 *     samples → restore
 *   - The asymmetric thresholds (low-watermark = 0.75×) provide hysteresis to prevent oscillation
 *     around the target.
 *
 * Bottleneck detection:
 *   - Memory pressure: VRAM > budget
 *   - CPU-bound: CPU frame time > GPU * 1.25
 *   - GPU-bound: GPU frame time > CPU * 1.25
 *   - Balanced: neither dominant
 *
 * Quality adjustments (applied ONE step per change):
 *   - GPU bound: reduce shadow quality first, then post-fx, then render distance
 *   - CPU bound: reduce chunk-update budget first, then particle density, then render distance
 *   - Memory bound: reduce render distance first, then shadow quality
 *   - Balanced: reduce render distance
 *
 * Every change is passed to the profile consumer; the engine never mutates the pipeline directly.
 */
public final class AdaptiveEngine {

    private final int targetFps;
    private final long targetBudgetMicros;

    private final Supplier<QualityProfile> profileProvider;
    private final Consumer<QualityProfile> profileConsumer;
    private final long evaluateIntervalFrames;
    private final int reduceThresholdFrames;
    private final int restoreThresholdFrames;
    private final float highWaterMark;  // reduce above targetBudget * highWaterMark
    private final float lowWaterMark;   // restore below targetBudget * lowWaterMark
    private final long vramBudgetBytes;

    private QualityProfile profile;
    private int overBudgetStreak;
    private int underBudgetStreak;

    /**
     * @param targetFps target frame rate (e.g. 60)
     * @param initialProfile starting quality profile
     * @param profileProvider returns the current quality profile (read on each sample), or null to
     *                        keep the last profile applied
     * @param profileConsumer receives the adjusted quality profile
     * @param evaluateIntervalFrames scales the number of consecutive samples needed to reduce or restore
     * @param vramBudgetBytes VRAM budget; engine considers memory pressure above this
     */
    public AdaptiveEngine(int targetFps,
                          QualityProfile initialProfile,
                          Supplier<QualityProfile> profileProvider,
                          Consumer<QualityProfile> profileConsumer,
                          int evaluateIntervalFrames,
                          long vramBudgetBytes) {
        if (targetFps <= 0) throw new IllegalArgumentException("Target FPS must be positive");
        this.targetFps = targetFps;
        // Integer division truncates: a 60 fps target gives 16666 µs, and a target above one
        // million gives a zero budget.
        this.targetBudgetMicros = 1_000_000L / targetFps;
        this.profile = initialProfile;
        this.profileProvider = profileProvider;
        this.profileConsumer = profileConsumer;
        // Clamped to at least 1, but the two thresholds below scale the raw argument, so a zero or
        // negative interval falls back to the floors of 3 and 5.
        this.evaluateIntervalFrames = Math.max(1, evaluateIntervalFrames);
        // Example: an interval of 2 requires 12 consecutive over-budget samples before a
        // reduction, and 24 under-budget samples before a restore.
        this.reduceThresholdFrames = Math.max(3, evaluateIntervalFrames * 6);
        this.restoreThresholdFrames = Math.max(5, evaluateIntervalFrames * 12);
        // The gap between 1.10 and 0.75 is the hysteresis band; samples inside it reset both
        // streaks, so quality only moves on sustained trends.
        this.highWaterMark = 1.10f;
        this.lowWaterMark = 0.75f;
        this.vramBudgetBytes = vramBudgetBytes;
    }

    /** Returns the current quality profile. */
    public QualityProfile currentProfile() {
        return profile;
    }

    /**
     * Samples the current frame metrics and possibly adjusts quality. Returns an
     * {@link AdaptationResult} describing what was done (adjustment 0 if no change).
     */
    public AdaptationResult sample(FrameMetrics metrics) {
        Bottleneck bottleneck = detectBottleneck(metrics);
        // The slower of CPU and GPU time decides budget state, not the sum of the two.
        long effective = metrics.effectiveFrameTimeMicros();

        // hysteresis: track consecutive over/under-budget frames
        boolean overBudget = effective > targetBudgetMicros * highWaterMark;
        boolean underBudget = effective < targetBudgetMicros * lowWaterMark;

        // Over and under are mutually exclusive, so each branch zeroes the opposite streak to keep
        // both counts strictly consecutive.
        if (overBudget) {
            overBudgetStreak++;
            underBudgetStreak = 0;
        } else if (underBudget) {
            underBudgetStreak++;
            overBudgetStreak = 0;
        } else {
            overBudgetStreak = 0;
            underBudgetStreak = 0;
        }

        // Memory pressure triggers a reduction on the very first sample, bypassing the streak
        // requirement.
        boolean memoryPressure = metrics.vramBytes() > vramBudgetBytes;

        // Settings may have been changed elsewhere since the last adjustment, so steps start from
        // the provider's current profile; a provider that returns null leaves the last one applied.
        QualityProfile provided = profileProvider.get();
        if (provided != null) {
            profile = provided;
        }

        if (overBudgetStreak >= reduceThresholdFrames || memoryPressure) {
            QualityProfile reduced = reduce(profile, bottleneck);
            // Reference comparison works because reduce returns the same instance exactly when
            // nothing is left to lower.
            if (reduced != profile) {
                apply(reduced);
                overBudgetStreak = 0;
                return new AdaptationResult(bottleneck, -1, describeReduction(bottleneck, reduced));
            }
            // Resetting here stops an exhausted profile from re-checking every frame; it will need
            // a fresh full streak.
            overBudgetStreak = 0;  // reset even if no further reduction possible
        } else if (underBudgetStreak >= restoreThresholdFrames && !memoryPressure) {
            QualityProfile restored = restore(profile);
            if (restored != profile) {
                apply(restored);
                underBudgetStreak = 0;
                return new AdaptationResult(bottleneck, +1, "restored quality to " + restored.name());
            }
            underBudgetStreak = 0;
        }

        return new AdaptationResult(bottleneck, 0, null);
    }

    // ── Bottleneck detection ──────────────────────────────────────────────────────

    private Bottleneck detectBottleneck(FrameMetrics metrics) {
        // VRAM budget exceeded → memory-bound
        if (metrics.vramBytes() > vramBudgetBytes) {
            return Bottleneck.MEMORY;
        }

        // If GPU time is available, use it
        if (metrics.gpuFrameTimeMicros() > 0) {
            long cpu = metrics.cpuFrameTimeMicros();
            long gpu = metrics.gpuFrameTimeMicros();

            // The 1.25 factor leaves a 25% dead zone where neither side counts as dominant. A zero
            // GPU time is taken to mean no GPU timing.
            if (gpu > cpu * 1.25) return Bottleneck.GPU;
            if (cpu > gpu * 1.25) return Bottleneck.CPU;
        }

        // neither side dominates, or no GPU timing available
        return Bottleneck.BALANCED;
    }

    // ── Quality adjustment strategies ────────────────────────────────────────────

    /** Reduces quality by one step based on the identified bottleneck. */
    private QualityProfile reduce(QualityProfile p, Bottleneck bottleneck) {
        int minDistance = QualityProfile.MINIMUM.renderDistance();
        // Each case returns after its first applicable step, so one call lowers exactly one
        // setting.
        switch (bottleneck) {
            // Once a case has nothing to reduce its block ends and control reaches the final
            // return; there is no fall-through into the next case.
            case GPU -> {
                if (p.shadowQuality() > 0) return withShadow(p, p.shadowQuality() - 1);
                if (p.postFx()) return withPostFx(p, false);
                // Example: a distance of 6 with the minimum at 4 drops to 4, not 2.
                if (p.renderDistance() > minDistance) return withDistance(p, Math.max(minDistance, p.renderDistance() - 4));
            }

            case CPU -> {
                if (p.chunkUpdateBudget() > 2) return withBudget(p, p.chunkUpdateBudget() - 2);
                // Particle density only drops while above 0.25; from 0.3 it can reach roughly 0.1,
                // below the MINIMUM value.
                if (p.particleDensity() > 0.25f) return withParticles(p, p.particleDensity() - 0.2f);
                if (p.renderDistance() > minDistance) return withDistance(p, Math.max(minDistance, p.renderDistance() - 4));
            }

            case MEMORY, BALANCED -> {
                // Memory pressure cuts distance twice as hard, by 8 instead of 4.
                if (p.renderDistance() > minDistance) return withDistance(p, Math.max(minDistance, p.renderDistance() - (bottleneck == Bottleneck.MEMORY ? 8 : 4)));
                if (bottleneck == Bottleneck.MEMORY && p.shadowQuality() > 0) return withShadow(p, p.shadowQuality() - 1);
            }
        }

        return p;  // nothing left to reduce
    }

    /** Restores quality by one step. */
    private QualityProfile restore(QualityProfile p) {
        // Restoring never touches chunk budget, particles or clouds, so CPU-side reductions are
        // not undone here. Distance grows only while below 24, so it can end at 24 or above.
        if (p.renderDistance() < 24) return withDistance(p, p.renderDistance() + 4);
        if (p.shadowQuality() < 3)   return withShadow(p, p.shadowQuality() + 1);
        if (!p.postFx())             return withPostFx(p, true);
        return p;
    }

    private static String describeReduction(Bottleneck bottleneck, QualityProfile p) {
        return "reduced quality for " + bottleneck + " -> " + p.name();
    }

    /**
     * The cached profile is updated before the consumer is called, so currentProfile already
     * reflects the change during the callback.
     */
    private void apply(QualityProfile next) {
        this.profile = next;
        profileConsumer.accept(next);
    }

    // ── Profile builders (immutable copies) ──────────────────────────────────────

    private static QualityProfile withDistance(QualityProfile p, int distance) {
        // The name is copied unchanged, so an adjusted profile keeps the name of the preset it
        // came from.
        return new QualityProfile(p.name(), distance, p.shadowQuality(), p.particleDensity(),
                p.cloudQuality(), p.postFx(), p.chunkUpdateBudget());
    }

    private static QualityProfile withShadow(QualityProfile p, int shadow) {
        return new QualityProfile(p.name(), p.renderDistance(), shadow, p.particleDensity(),
                p.cloudQuality(), p.postFx(), p.chunkUpdateBudget());
    }

    private static QualityProfile withParticles(QualityProfile p, float density) {
        return new QualityProfile(p.name(), p.renderDistance(), p.shadowQuality(), density,
                p.cloudQuality(), p.postFx(), p.chunkUpdateBudget());
    }

    private static QualityProfile withPostFx(QualityProfile p, boolean postFx) {
        return new QualityProfile(p.name(), p.renderDistance(), p.shadowQuality(), p.particleDensity(),
                p.cloudQuality(), postFx, p.chunkUpdateBudget());
    }

    private static QualityProfile withBudget(QualityProfile p, int budget) {
        return new QualityProfile(p.name(), p.renderDistance(), p.shadowQuality(), p.particleDensity(),
                p.cloudQuality(), p.postFx(), budget);
    }

    @Override
    public String toString() {
        return "AdaptiveEngine(target=" + targetFps + "fps, profile=" + profile.name() + ")";
    }
}
