/*
 * Persists the cable network, named stations and keep-alive positions as world saved data, and
 * rebuilds them when the world loads. Cable nodes are kept per chunk as parallel position and mask
 * arrays. They change through replace, which checks the configured node limit, keeps a running
 * node count and calls changed to bump the revision and mark the data dirty. guardSaving installs
 * predicates that save and validatedStations consult, so unvalidated cable pages are left out of
 * the file and unvalidated stations lose their ports. load enforces a schema number and fixed size
 * limits before returning a fresh instance.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.Position;
import com.lorvivik.ccbackbone.core.Station;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

public final class TopologyData extends SavedData {
  public static final SavedData.Factory<TopologyData> FACTORY =
      new SavedData.Factory<>(TopologyData::new, TopologyData::load);
  /**
   * Keyed by dimension plus packed chunk coordinate; masks[i] belongs to positions[i], and replace
   * removes a key rather than storing an empty page.
   */
  final Map<ChunkKey, ChunkNodes> chunks = new ConcurrentHashMap<>();
  final Map<String, Station> stations = new LinkedHashMap<>();
  final Set<Position> keepAlive = new LinkedHashSet<>();
  /**
   * Sum of positions.length over every stored page, maintained by replace and load.
   */
  int nodes;
  /**
   * Incremented once per accepted change by changed(), so a reader can compare revisions to detect
   * updates.
   */
  long revision;
  /**
   * Both predicates accept everything until guardSaving replaces them.
   */
  private Predicate<ChunkKey> cablePageValidated = chunk -> true;
  private Predicate<Station> stationPortsValidated = station -> true;

  /**
   * Affects only what save writes and what validatedStations returns; the in-memory maps stay
   * untouched.
   */
  void guardSaving(Predicate<ChunkKey> cables, Predicate<Station> stations) {
    cablePageValidated = cables;
    stationPortsValidated = stations;
  }

  record ChunkKey(String dimension, long chunk) {}

  record ChunkNodes(long[] positions, byte[] masks) {
    /**
     * Compares array contents rather than references, and a null other counts as different.
     */
    boolean same(ChunkNodes other) {
      return other != null
          && Arrays.equals(positions, other.positions)
          && Arrays.equals(masks, other.masks);
    }
  }

  /**
   * Returns false for a no-op: identical content, or an empty page for a chunk that has none.
   * Example: nodes 100, old page 10 positions, new page 15 gives total 105, which is checked
   * against the configured maximum.
   */
  boolean replace(ChunkKey key, ChunkNodes value) {
    var old = chunks.get(key);
    if (value.same(old) || old == null && value.positions.length == 0) {
      return false;
    }
    var total = nodes - (old == null ? 0 : old.positions.length) + value.positions.length;
    // Throws before any map or count changes, so a rejected page leaves the data exactly as it
    // was.
    if (total > BackboneConfig.limits().maxNodes()) {
      throw new IllegalStateException("Remembered cable limit reached");
    }
    if (value.positions.length == 0) {
      chunks.remove(key);
    } else {
      chunks.put(key, value);
    }
    nodes = total;
    changed();
    return true;
  }

  /**
   * Stations that fail the port check come back as copies with the same name, group, owner and
   * computer but no ports, matching what save writes.
   */
  List<Station> validatedStations() {
    return stations.values().stream()
        .map(
            station ->
                stationPortsValidated.test(station)
                    ? station
                    : new Station(
                        station.name(),
                        station.group(),
                        station.owner(),
                        station.computer(),
                        List.of()))
        .toList();
  }

  void changed() {
    revision++;
    setDirty();
  }

  /**
   * Flattens all pages into one position-to-mask map per dimension; if a position appears in two
   * pages of the same dimension, the page iterated later overwrites the mask.
   */
  static Map<String, Long2ByteOpenHashMap> wireSnapshot(Map<ChunkKey, ChunkNodes> chunks) {
    var result = new HashMap<String, Long2ByteOpenHashMap>();
    for (var entry : chunks.entrySet()) {
      var dimension =
          result.computeIfAbsent(entry.getKey().dimension(), ignored -> new Long2ByteOpenHashMap());
      var value = entry.getValue();
      for (int i = 0; i < value.positions.length; i++) {
        dimension.put(value.positions[i], value.masks[i]);
      }
    }
    return result;
  }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    tag.putInt("schema", 1);
    var wires = new ListTag();
    for (var entry : chunks.entrySet()) {
      // A page that fails validation is left out of the file but stays in memory.
      if (!cablePageValidated.test(entry.getKey())) {
        continue;
      }
      var item = new CompoundTag();
      item.putString("dimension", entry.getKey().dimension());
      item.putLong("chunk", entry.getKey().chunk());
      item.putLongArray("positions", entry.getValue().positions());
      item.putByteArray("masks", entry.getValue().masks());
      wires.add(item);
    }
    tag.put("chunks", wires);
    var relays = new ListTag();
    for (var station : stations.values()) {
      var item = new CompoundTag();
      item.putString("name", station.name());
      item.putString("group", station.group());
      item.putString("owner", station.owner());
      item.putString("dimension", station.computer().dimension());
      item.putLong("computer", station.computer().packed());
      var ports = new ListTag();
      // A station that fails validation is still saved, but with an empty port list.
      for (var port :
          stationPortsValidated.test(station) ? station.ports() : List.<Station.Port>of()) {
        var value = new CompoundTag();
        value.putLong("position", port.position().packed());
        value.putBoolean("wireless", port.wireless());
        value.putBoolean("acoustic", port.acoustic());
        value.putBoolean("ender", port.ender());
        value.putBoolean("wet", port.wet());
        value.putDouble("x", port.x());
        value.putDouble("y", port.y());
        value.putDouble("z", port.z());
        value.putDouble("range", port.accessRange());
        ports.add(value);
      }
      item.put("ports", ports);
      relays.add(item);
    }
    tag.put("stations", relays);
    var keepers = new ListTag();
    for (var position : keepAlive) {
      var item = new CompoundTag();
      item.putString("dimension", position.dimension());
      item.putLong("position", position.packed());
      keepers.add(item);
    }
    tag.put("keepalive", keepers);
    return tag;
  }

  public static TopologyData load(CompoundTag tag, HolderLookup.Provider registries) {
    // A missing schema key reads as 0, so a tag without it is rejected too.
    if (tag.getInt("schema") != 1) {
      throw new IllegalStateException("Unknown CC: Chunkless data schema");
    }
    var data = new TopologyData();
    // Lists whose elements are not compounds read as empty.
    var wires = tag.getList("chunks", Tag.TAG_COMPOUND);
    for (int i = 0; i < wires.size(); i++) {
      var item = wires.getCompound(i);
      var positions = item.getLongArray("positions");
      var masks = item.getByteArray("masks");
      // Mismatched array lengths would break the index pairing of positions and masks; pages of
      // more than 8,192 positions are refused.
      if (positions.length != masks.length || positions.length > 8_192) {
        throw new IllegalStateException("Invalid CC: Chunkless cable page");
      }
      data.chunks.put(
          new ChunkKey(item.getString("dimension"), item.getLong("chunk")),
          new ChunkNodes(positions, masks));
      data.nodes += positions.length;
      // Checked after each page against a fixed ceiling of 2,000,000, independent of the
      // configured maxNodes that replace uses.
      if (data.nodes > 2_000_000) {
        throw new IllegalStateException("CC: Chunkless file exceeds hard node limit");
      }
    }
    var relays = tag.getList("stations", Tag.TAG_COMPOUND);
    if (relays.size() > 16_384) {
      throw new IllegalStateException("CC: Chunkless file exceeds hard station limit");
    }
    for (int i = 0; i < relays.size(); i++) {
      var item = relays.getCompound(i);
      var dimension = item.getString("dimension");
      List<Station.Port> ports = new ArrayList<>();
      var stored = item.getList("ports", Tag.TAG_COMPOUND);
      // A station may carry at most six ports.
      if (stored.size() > 6) {
        throw new IllegalStateException("Invalid station port count");
      }
      for (int p = 0; p < stored.size(); p++) {
        var value = stored.getCompound(p);
        ports.add(
            new Station.Port(
                new Position(dimension, value.getLong("position")),
                value.getBoolean("wireless"),
                value.getBoolean("ender"),
                value.getBoolean("wet"),
                value.getDouble("x"),
                value.getDouble("y"),
                value.getDouble("z"),
                value.getDouble("range"),
                value.getBoolean("acoustic")));
      }
      var station =
          new Station(
              item.getString("name"),
              item.getString("group"),
              item.getString("owner"),
              new Position(dimension, item.getLong("computer")),
              ports);
      // When two stations share a name, the later one's value replaces the earlier.
      data.stations.put(station.name(), station);
    }
    var keepers = tag.getList("keepalive", Tag.TAG_COMPOUND);
    // At most sixteen keep-alive positions are accepted.
    if (keepers.size() > 16) {
      throw new IllegalStateException("Keepalive limit exceeded in saved data");
    }
    for (int i = 0; i < keepers.size(); i++) {
      var item = keepers.getCompound(i);
      data.keepAlive.add(
          new Position(item.getString("dimension"), item.getLong("position")));
    }
    return data;
  }
}
