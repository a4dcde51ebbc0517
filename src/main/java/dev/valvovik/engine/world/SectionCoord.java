package dev.valvovik.engine.world;

/** Integer section coordinate; world coordinates are section coordinates times 16. */
public record SectionCoord(int x, int y, int z) {
    public int worldX() {
        // The shift is a floor multiply by 16, and is correct for negative coordinates too, e.g.
        // -1 becomes -16.
        return x << 4;
    }

    public int worldY() {
        return y << 4;
    }

    public int worldZ() {
        return z << 4;
    }
}
