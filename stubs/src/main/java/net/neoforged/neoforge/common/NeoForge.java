// Stand-in for NeoForge's NeoForge class: the game event bus (a real net.neoforged.bus bus), made
// anew by the host at each server start.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
