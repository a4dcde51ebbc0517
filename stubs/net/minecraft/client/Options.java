/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.client;

public final class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() { return fov; }
}
