/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
