/*
 * Drives the adaptive quality controller with synthetic frame metrics and records each profile it
 * applies. Frame times sit against a 20 ms budget: 30_000 is over it, 21_000 is inside the band,
 * and 10_000 with no GPU time is under it. The tests cover the streak rules for reducing and
 * restoring and how the bottleneck is classified. They also cover which setting each bottleneck
 * lowers in turn, and that steps begin from the settings the provider reports.
 */
package dev.valvovik.engine.adaptive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class AdaptiveEngineTest {
    // 50 fps: a 20 ms budget, reduce above 22 ms for 6 samples, restore below 15 ms for 12.
    private static final int FPS = 50;
    /**
     * VRAM use above this value counts as memory pressure, as frame(..., VRAM_BUDGET + 1) shows.
     */
    private static final long VRAM_BUDGET = 1000;
    /**
     * Reads as distance 8, shadow 1, particles 0.3, post-fx on and chunk budget 4 in the step
     * strings below; the fifth value, 1, is kept as given.
     */
    private static final QualityProfile START = new QualityProfile("start", 8, 1, 0.3f, 1, true, 4);

    private static FrameMetrics frame(long cpu, long gpu, long vram) {
        // Only CPU, GPU and VRAM vary; the other four metrics stay 0.
        return new FrameMetrics(cpu, gpu, 0, 0, vram, 0, 0);
    }

    @Test
    void reducesAfterSustainedOverBudgetAndRestoresAfterSustainedHeadroom() {
        List<QualityProfile> applied = new ArrayList<>();
        // applied collects every profile handed to the applier, in order.
        AdaptiveEngine engine = new AdaptiveEngine(FPS, QualityProfile.MEDIUM, () -> null, applied::add, 1, VRAM_BUDGET);
        for (int i = 0; i < 5; i++) {
            assertFalse(engine.sample(frame(10_000, 30_000, 0)).changed());
        }
        // A frame inside the 15..22 ms band breaks the streak.
        assertFalse(engine.sample(frame(10_000, 21_000, 0)).changed());
        for (int i = 0; i < 5; i++) {
            assertFalse(engine.sample(frame(10_000, 30_000, 0)).changed());
        }
        // The sixth over-budget sample after the reset completes the streak, so the change lands
        // here and not at the eleventh over-budget sample overall.
        AdaptationResult reduced = engine.sample(frame(10_000, 30_000, 0));
        assertEquals(Bottleneck.GPU, reduced.bottleneck());
        assertEquals(-1, reduced.adjustment());
        assertEquals(1, applied.size());
        assertEquals(1, applied.get(0).shadowQuality(), "GPU-bound: shadows drop first");
        assertEquals(applied.get(0), engine.currentProfile());

        // Eleven samples under budget do not restore yet; the twelfth does.
        for (int i = 0; i < 11; i++) {
            assertFalse(engine.sample(frame(10_000, 0, 0)).changed());
        }
        AdaptationResult restored = engine.sample(frame(10_000, 0, 0));
        assertEquals(+1, restored.adjustment());
        assertEquals(16, applied.get(1).renderDistance(), "restore raises distance first");
        assertEquals(1, applied.get(1).shadowQuality());
    }

    @Test
    void bottleneckIsMemoryThenTheDominantSideBeyondAQuarter() {
        AdaptiveEngine engine = new AdaptiveEngine(FPS, START, () -> null, p -> { }, 1, VRAM_BUDGET);
        assertEquals(Bottleneck.MEMORY, engine.sample(frame(10_000, 30_000, VRAM_BUDGET + 1)).bottleneck());
        // 12_600 / 10_000 = 1.26, more than a quarter above the CPU, so GPU; 12_400 gives 1.24,
        // which is balanced.
        assertEquals(Bottleneck.GPU, engine.sample(frame(10_000, 12_600, 0)).bottleneck());
        assertEquals(Bottleneck.BALANCED, engine.sample(frame(10_000, 12_400, 0)).bottleneck());
        assertEquals(Bottleneck.CPU, engine.sample(frame(12_600, 10_000, 0)).bottleneck());
        assertEquals(Bottleneck.BALANCED, engine.sample(frame(30_000, 0, 0)).bottleneck(), "no GPU timing");
    }

    @Test
    void eachBottleneckLowersOneSettingAtATimeInItsOrder() {
        // Steps as d(istance) s(hadow) fx b(udget) p(articles), down to the minimum.
        assertEquals(List.of("d8 s0 fx1 b4 p0.3", "d8 s0 fx0 b4 p0.3", "d4 s0 fx0 b4 p0.3"),
                reduceUntilExhausted(10_000, 30_000, 0));
        // The GPU-bound list above drops shadow, then post-fx, then distance; CPU-bound drops
        // chunk budget 4 to 2, particles 0.3 to 0.1, then distance 8 to 4.
        assertEquals(List.of("d8 s1 fx1 b2 p0.3", "d8 s1 fx1 b2 p0.1", "d4 s1 fx1 b2 p0.1"),
                reduceUntilExhausted(30_000, 10_000, 0));
        // Memory pressure acts on every sample, even under budget, and cuts distance by 8.
        assertEquals(List.of("d4 s1 fx1 b4 p0.3", "d4 s0 fx1 b4 p0.3"),
                reduceUntilExhausted(1_000, 1_000, VRAM_BUDGET + 1));
        // Both sides at 30 ms count as balanced, which lowers only the distance, 8 to 4, and then
        // nothing more.
        assertEquals(List.of("d4 s1 fx1 b4 p0.3"), reduceUntilExhausted(30_000, 30_000, 0));
    }

    @Test
    void stepsStartFromTheSettingsTheProviderReports() {
        // A one-element array lets the provider and applier lambdas share one current profile.
        QualityProfile[] settings = {START};
        List<QualityProfile> applied = new ArrayList<>();
        AdaptiveEngine engine = new AdaptiveEngine(FPS, START, () -> settings[0],
                p -> applied.add(settings[0] = p), 1, VRAM_BUDGET);
        // Changed elsewhere: farther view, shadows off. Memory pressure then cuts the distance by 8.
        settings[0] = new QualityProfile("user", 16, 0, 0.3f, 1, false, 4);
        // A single memory-pressure sample acts at once and cuts 16 to 8, keeping the user's
        // shadows off instead of START's values.
        engine.sample(frame(1_000, 1_000, VRAM_BUDGET + 1));
        assertEquals(List.of(new QualityProfile("user", 8, 0, 0.3f, 1, false, 4)), applied);
    }

    private static List<String> reduceUntilExhausted(long cpu, long gpu, long vram) {
        List<String> steps = new ArrayList<>();
        // The provider returns null here, and the expected lists show the steps still begin from
        // START.
        AdaptiveEngine engine = new AdaptiveEngine(FPS, START, () -> null, p -> steps.add(String.format(Locale.ROOT,
                "d%d s%d fx%d b%d p%.1f", p.renderDistance(), p.shadowQuality(), p.postFx() ? 1 : 0,
                p.chunkUpdateBudget(), p.particleDensity())), 1, VRAM_BUDGET);
        // 60 samples leave room for many six-sample streaks, so each list holds every step down to
        // the minimum.
        for (int i = 0; i < 60; i++) {
            engine.sample(frame(cpu, gpu, vram));
        }
        return steps;
    }
}
