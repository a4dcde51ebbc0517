/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }

    /**
     * Stores any value, with no validation or change callback as in Minecraft.
     */
    public void set(T value) { this.value = value; }
}
