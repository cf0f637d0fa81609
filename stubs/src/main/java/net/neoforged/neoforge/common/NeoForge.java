// Stand-in for NeoForge's NeoForge class (not NeoForge's code): holds the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;

public final class NeoForge {
    public static final EventBus EVENT_BUS = new EventBus();
}
