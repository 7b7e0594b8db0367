/*
 * Bridges to the optional mod with id radiosilence through reflection, so this code needs no
 * compile-time dependency on it. installed() gates most calls. The hook methods are looked up once
 * by the synchronized find() and cached in static fields. Each public helper returns a fixed
 * fallback when the mod is absent, a hook is missing or an invocation throws. Station ports are
 * rewritten for routing, and radio links and endpoint access are decided by the mod's hooks where
 * they are present.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.Station;
import com.lorvivik.ccbackbone.core.TopologyIndex;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

final class WaterlineCompat {
  /**
   * Set before the lookups run, so a failed lookup is not retried.
   */
  private static boolean checked;
  private static Method radioLink;
  private static Method radioStationLink;
  private static Method restricted;
  private static Method radioWet;
  private static Method radioAccessState;

  private WaterlineCompat() {}

  /**
   * Returns an empty string without the mod; otherwise the mod's status text prefixed with "; ",
   * or an upgradeRequired marker when that method cannot be called.
   */
  static String status(MinecraftServer server) {
    if (!installed()) {
      return "";
    }
    try {
      var radio = Class.forName("com.lorvivik.radiosilence.network.AcousticNetwork");
      return "; " + radio.getMethod("status", MinecraftServer.class).invoke(null, server);
    } catch (ReflectiveOperationException ignored) {
      return "; waterline=upgradeRequired";
    }
  }

  static boolean installed() {
    return ModList.get().isLoaded("radiosilence");
  }

  static boolean acoustic(BlockState state) {
    // Matches the block's registry id against the acoustic modem's id string.
    return installed() && BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals("radiosilence:acoustic_modem");
  }

  /**
   * Without the mod every computer counts as fixed; with it, a computer whose centre lies inside a
   * plot is not, and a reflection failure also answers false.
   */
  static boolean fixedStation(ServerLevel level, BlockPos computer) {
    if (!installed()) {
      return true;
    }
    try {
      var bridge = Class.forName("com.lorvivik.radiosilence.compat.VesselBridge");
      return !(Boolean) bridge.getMethod("inPlot", Level.class, Vec3.class).invoke(null, level, Vec3.atCenterOf(computer));
    } catch (ReflectiveOperationException ignored) {
      return false;
    }
  }

  /**
   * With the mod, the antenna is the modem centre pushed 0.65 further along the computer-to-modem
   * step. Example: computer (0,64,0) and modem (1,64,0) give (1.5,64.5,0.5) + (0.65,0,0) =
   * (2.15,64.5,0.5).
   */
  static Vec3 antenna(BlockPos computer, BlockPos modem) {
    if (!installed()) {
      return Vec3.atLowerCornerOf(computer);
    }
    return Vec3.atCenterOf(modem).add(
        (modem.getX() - computer.getX()) * 0.65,
        (modem.getY() - computer.getY()) * 0.65,
        (modem.getZ() - computer.getZ()) * 0.65);
  }

  /**
   * Returns null when the chunk is not loaded, there is no block entity, or the entity has no
   * callable waterContact method.
   */
  static Vec3 acousticContact(ServerLevel level, BlockPos position) {
    var chunk = WorldTopology.loaded(level, position);
    var block = chunk == null ? null : chunk.getBlockEntity(position);
    if (block == null) {
      return null;
    }
    try {
      var value = block.getClass().getMethod("waterContact").invoke(block);
      // A squared length that is NaN or infinite, including one that overflows from very large
      // components, rejects the vector.
      return value instanceof Vec3 contact && Double.isFinite(contact.lengthSqr()) ? contact : null;
    } catch (ReflectiveOperationException ignored) {
      return null;
    }
  }

  /**
   * Does not check installed(); if the hook was not found or the call throws, the point counts as
   * wet.
   */
  static boolean radioWet(ServerLevel level, Vec3 point) {
    find();
    if (radioWet == null) {
      return true;
    }
    try {
      return (Boolean) radioWet.invoke(null, level, point);
    } catch (ReflectiveOperationException ignored) {
      return true;
    }
  }

  /**
   * Wireless ports that restrict does not limit are rebuilt with wireless set and wet cleared,
   * using the constructor without an acoustic argument. All other ports are kept as they are.
   * Without the mod, restrict answers true, so every port is kept.
   */
  static Station forRouting(Station station) {
    return new Station(
        station.name(), station.group(), station.owner(), station.computer(),
        station.ports().stream()
            .map(value -> value.wireless() && !restrict(value.ender())
                ? new Station.Port(value.position(), true, value.ender(), false,
                    value.x(), value.y(), value.z(), value.accessRange())
                : value)
            .toList());
  }

  /**
   * Uses the left port's dimension, counts the link as ender if either side is, and always takes
   * the station variant of the link hook.
   */
  static TopologyIndex.RadioPolicy policy(MinecraftServer server) {
    return (left, right) -> link(server, left.position().dimension(),
        new Vec3(left.x(), left.y(), left.z()),
        new Vec3(right.x(), right.y(), right.z()),
        left.ender() || right.ender(), true);
  }

  record Access(boolean clear, boolean pending) {}

  /**
   * Without the mod, access is clear. If the hook is missing or fails, access is neither clear nor
   * pending.
   */
  static Access access(MinecraftServer server, EndpointLocation endpoint, Station.Port port) {
    if (!installed()) {
      return new Access(true, false);
    }
    find();
    if (radioAccessState == null) {
      return new Access(false, false);
    }
    try {
      int state = (Integer) radioAccessState.invoke(null, server, port.position().dimension(),
          endpoint.world(), new Vec3(port.x(), port.y(), port.z()),
          port.ender() || endpoint.ender());
      // A state of 1 means clear, 2 means pending, and any other value means neither.
      return new Access(state == 1, state == 2);
    } catch (ReflectiveOperationException ignored) {
      return new Access(false, false);
    }
  }

  /**
   * Answers true (restricted) when the mod is absent, the hook is missing or the call fails.
   */
  static boolean restrict(boolean ender) {
    if (!installed()) {
      return true;
    }
    find();
    if (restricted == null) {
      return true;
    }
    try {
      return (Boolean) restricted.invoke(null, ender);
    } catch (ReflectiveOperationException ignored) {
      return true;
    }
  }

  /**
   * A missing radioLink reports no link even when the station variant was found, because only
   * radioLink is checked here.
   */
  private static boolean link(
      MinecraftServer server, String dimension, Vec3 left, Vec3 right, boolean ender, boolean station) {
    if (!installed()) {
      return true;
    }
    find();
    if (radioLink == null) {
      return false;
    }
    try {
      var method = station ? radioStationLink : radioLink;
      return (Boolean) method.invoke(null, server, dimension, left, right, ender);
    } catch (ReflectiveOperationException ignored) {
      return false;
    }
  }

  /**
   * Looks the hooks up in declaration order. On any failure, radioLink is cleared, so link()
   * fails, while hooks found earlier stay set and the later ones remain null, sending their
   * callers to the fallbacks.
   */
  private static synchronized void find() {
    if (checked) {
      return;
    }
    checked = true;
    try {
      var bridge = Class.forName("com.lorvivik.radiosilence.network.ChunklessHooks");
      radioLink = bridge.getMethod(
          "radioLink", MinecraftServer.class, String.class, Vec3.class, Vec3.class, boolean.class);
      radioStationLink = bridge.getMethod("radioStationLink", MinecraftServer.class, String.class,
          Vec3.class, Vec3.class, boolean.class);
      radioAccessState = bridge.getMethod("radioAccessState", MinecraftServer.class, String.class,
          Vec3.class, Vec3.class, boolean.class);
      restricted = bridge.getMethod("restricted", boolean.class);
      radioWet = bridge.getMethod("radioWet", ServerLevel.class, Vec3.class);
    } catch (ReflectiveOperationException ignored) {
      radioLink = null;
    }
  }
}
