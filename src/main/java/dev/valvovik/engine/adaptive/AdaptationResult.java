package dev.valvovik.engine.adaptive;

/** Outcome of one {@link AdaptiveEngine#sample} call. */
public record AdaptationResult(Bottleneck bottleneck, int adjustment, String action) {
    /**
     * Zero means the engine left the profile as it was; this is the only value sample returns when
     * nothing was applied.
     */
    public boolean changed() {
        return adjustment != 0;
    }

    public boolean reducedQuality() {
        return adjustment < 0;
    }
}
