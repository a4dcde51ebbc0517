/*
 * Names the resource the adaptive engine blames for slow frames.
 */
package dev.valvovik.engine.adaptive;

public enum Bottleneck {
    CPU,
    GPU,
    MEMORY,
    BALANCED
}
