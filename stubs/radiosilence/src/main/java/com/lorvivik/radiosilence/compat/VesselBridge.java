// Stand-in for the companion mod's vessel bridge: nothing is on a vessel.
package com.lorvivik.radiosilence.compat;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VesselBridge {
    private VesselBridge() {}

    public static boolean inPlot(Level level, Vec3 point) { return false; }
}
