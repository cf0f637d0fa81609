// Stand-in for NeoForge's ServerStoppedEvent (not NeoForge's code): posted once the server has stopped.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public record ServerStoppedEvent(MinecraftServer getServer) {
}
