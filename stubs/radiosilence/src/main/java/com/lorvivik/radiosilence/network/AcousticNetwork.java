// Stand-in for the companion mod's acoustic network: a status line from the backbone's answers.
package com.lorvivik.radiosilence.network;

import com.lorvivik.ccbackbone.BackboneRuntime;
import net.minecraft.server.MinecraftServer;

public final class AcousticNetwork {
    private AcousticNetwork() {}

    public static String status(MinecraftServer server) {
        var stations = BackboneRuntime.acousticStations(server);
        return "waterline: acousticStations=" + stations.size() + ", contacts=" + BackboneRuntime.stationContacts(server).size()
                + ", nativeRoutes=" + BackboneRuntime.nativeRoutesEnabled(server)
                + ", names=" + stations.stream().map(s -> s.get("station")).toList();
    }
}
