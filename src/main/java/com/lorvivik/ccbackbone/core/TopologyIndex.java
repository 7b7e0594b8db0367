/*
 * Builds a fixed connectivity snapshot from per-dimension wire masks and station ports, then
 * answers two lookups against it. build gives every wire position a number and merges these into
 * one union-find: wire pairs that face each other, stations with the wires under their wired
 * ports, same-group radios within reach of each other, and ender radios on opposite ends of a
 * portal link. It then replaces each wire number with its final root. wiredRoot reads those roots
 * directly, while radioRoots searches the stored radios by 1024-block horizontal cell.
 */
package com.lorvivik.ccbackbone.core;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Connectivity graph: dimension-partitioned wires, radios scoped by group and spatial cell. */
public final class TopologyIndex {
  /**
   * Side length of the square horizontal cells that bucket radios; cells are keyed by x and z
   * only, so height never affects which bucket a radio lands in.
   */
  private static final double CELL = 1024;
  /**
   * Per dimension, maps a packed wire position to the union-find root of its component; an absent
   * position yields -1 through the default value set in build.
   */
  private final Map<String, Long2IntOpenHashMap> components;
  /**
   * Radios bucketed by dimension and the cell of their own position, each holding its resolved
   * root and a port whose range is already clipped to the wireless ceiling.
   */
  private final Map<Cell, List<Radio>> radios;
  private final double maxWirelessRange;
  /**
   * Largest clipped port range among the stored radios; radioRoots widens its cell scan by this so
   * a port whose own range exceeds the requested one is still reached.
   */
  private final double maxPortRange;
  /** Revision the index was built for. */
  public final long revision;
  /**
   * nodeCount counts wire positions across all dimensions; componentCount counts distinct roots
   * reached from wire positions and stored radios, so a station with neither a wire link nor a
   * radio adds nothing to it.
   */
  public final int nodeCount;
  public final int stationCount;
  public final int componentCount;

  private TopologyIndex(Map<String, Long2IntOpenHashMap> components,
                        Map<Cell, List<Radio>> radios,
                        long revision,
                        int nodeCount,
                        int stationCount,
                        int componentCount,
                        double maxWirelessRange,
                        double maxPortRange) {
    this.components = components;
    this.radios = radios;
    this.revision = revision;
    this.nodeCount = nodeCount;
    this.stationCount = stationCount;
    this.componentCount = componentCount;
    this.maxWirelessRange = maxWirelessRange;
    this.maxPortRange = maxPortRange;
  }

  /**
   * Returns -1 both when the dimension has no wires and when the position is not a wire.
   */
  public int wiredRoot(Position position) {
    Long2IntOpenHashMap map = components.get(position.dimension());
    return map == null ? -1 : map.get(position.packed());
  }
  public IntOpenHashSet radioRoots(String dimension, double x, double y, double z, double range) {
    return radioRoots(dimension, x, y, z, range, port -> true);
  }
  /**
   * A radio matches when the point lies within the larger of the requested range and the port's
   * own range and the policy accepts the port; station group is not checked here.
   */
  public IntOpenHashSet radioRoots(String dimension,
                                   double x,
                                   double y,
                                   double z,
                                   double range,
                                   Predicate<Station.Port> accessPolicy) {
    IntOpenHashSet roots = new IntOpenHashSet();
    // An infinite range passes this check and is clamped on the next line.
    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || Double.isNaN(range)) return roots;
    // For example, range -5 becomes 0, and range 20000 with a ceiling of 500 becomes 500.
    double search = Math.min(maxWirelessRange, Math.max(0, range));
    double radius = Math.max(search, maxPortRange);
    int candidates = 0;
    // For example, x = 1000 with radius 100 scans cells 0 and 1, since floor(900/1024) = 0 and
    // floor(1100/1024) = 1; y is not bucketed and is checked only by the distance test.
    for (long cx = cell(x - radius); cx <= cell(x + radius); cx++) {
      for (long cz = cell(z - radius); cz <= cell(z + radius); cz++) {
        List<Radio> bucket = radios.get(new Cell(dimension, (int) cx, (int) cz));
        if (bucket != null) {
          for (Radio radio : bucket) {
            // Too many candidates or matches yields no result at all.
            if (++candidates > 4096) return new IntOpenHashSet();
            // reach never exceeds radius, so the cell scan always covers any port that could
            // match.
            double reach = Math.max(search, radio.port.accessRange());
            double dx = x - radio.port.x(), dy = y - radio.port.y(), dz = z - radio.port.z();
            if (dx * dx + dy * dy + dz * dz <= reach * reach
                && accessPolicy.test(radio.port)) roots.add(radio.root);
            // The limit counts distinct roots, so many radios sharing one root never trip it.
            if (roots.size() > 64) return new IntOpenHashSet();
          }
        }
      }
    }
    return roots;
  }

  /**
   * These overloads default to no portals and a policy that allows every pair.
   */
  public static TopologyIndex build(Map<String, Long2ByteOpenHashMap> wires,
                                    List<Station> stations,
                                    long revision,
                                    double maxWirelessRange,
                                    int maxRadioEdges) {
    return build(wires, stations, revision, maxWirelessRange, maxRadioEdges, PortalIndex.empty());
  }

  public static TopologyIndex build(Map<String, Long2ByteOpenHashMap> wires,
                                    List<Station> stations,
                                    long revision,
                                    double maxWirelessRange,
                                    int maxRadioEdges,
                                    PortalIndex portals) {
    return build(wires, stations, revision, maxWirelessRange, maxRadioEdges, portals,
        (first, second) -> true);
  }

  public static TopologyIndex build(Map<String, Long2ByteOpenHashMap> wires,
                                    List<Station> stations,
                                    long revision,
                                    double maxWirelessRange,
                                    int maxRadioEdges,
                                    PortalIndex portals,
                                    RadioPolicy policy) {
    // An out-of-range ceiling throws before any wire or station is touched.
    if (!Double.isFinite(maxWirelessRange) || maxWirelessRange < 0 || maxWirelessRange > 16_384)
      throw new IllegalArgumentException("Virtual radio ceiling must be between 0 and 16384");
    // Because a pair's reach is the clipped larger of their two ranges, it never exceeds this
    // largest clipped range, so scanning cells within it finds every pair that could link.
    double searchRadius = 0;
    for (Station station : stations) for (Station.Port port : station.ports())
      if (port.wireless() && !port.wet()) {
        validateRadio(port);
        searchRadius = Math.max(searchRadius, Math.min(maxWirelessRange, port.accessRange()));
      }
    // Ids continue across dimensions, so 0 to wireCount-1 are wires and station i later takes
    // wireCount + i.
    Map<String, Long2IntOpenHashMap> numbered = new HashMap<>();
    int next = 0;
    for (Map.Entry<String, Long2ByteOpenHashMap> dimension : wires.entrySet()) {
      Long2IntOpenHashMap ids = new Long2IntOpenHashMap(dimension.getValue().size());
      ids.defaultReturnValue(-1);
      for (long pos : dimension.getValue().keySet()) ids.put(pos, next++);
      numbered.put(dimension.getKey(), ids);
    }
    int wireCount = next;
    UnionFind union = new UnionFind(wireCount + stations.size());
    for (Map.Entry<String, Long2ByteOpenHashMap> dimension : wires.entrySet()) {
      Long2IntOpenHashMap ids = numbered.get(dimension.getKey());
      Long2ByteOpenHashMap masks = dimension.getValue();
      for (Long2ByteMap.Entry node : masks.long2ByteEntrySet()) {
        long pos = node.getLongKey();
        // Odd sides only; a link needs both ends to face each other (side ^ 1 is the opposite side).
        for (int side = 1; side < 6; side += 2) {
          // Each facing pair is examined once, from the end whose side is odd.
          long neighbor = Position.adjacent(pos, side);
          int target = ids.get(neighbor);
          if (target >= 0 && (node.getByteValue() & (1 << side)) != 0
              && (masks.get(neighbor) & (1 << (side ^ 1))) != 0) {
            union.join(ids.get(pos), target);
          }
        }
      }
    }
    Map<Cell, List<StationRadio>> backhaul = new HashMap<>();
    List<StationRadio> allRadios = new ArrayList<>();
    int radioEdges = 0;
    for (int i = 0; i < stations.size(); i++) {
      Station station = stations.get(i);
      int stationNode = wireCount + i;
      for (Station.Port port : station.ports()) {
        // Acoustic ports never link; wired ports join the station to a wire at the same position
        // when one exists.
        if (port.acoustic()) continue;
        Long2IntOpenHashMap ids = numbered.get(port.position().dimension());
        if (!port.wireless()) {
          int wire = ids == null ? -1 : ids.get(port.position().packed());
          if (wire >= 0) union.join(stationNode, wire);
          continue;
        }
        if (port.wet()) continue;
        // The radio is compared only with radios already in backhaul and is added to its own cell
        // after the scan, so each pair is seen once and never against itself.
        StationRadio radio = new StationRadio(stationNode, station.group(), port);
        for (long cx = cell(port.x() - searchRadius); cx <= cell(port.x() + searchRadius); cx++) {
          for (long cz = cell(port.z() - searchRadius); cz <= cell(port.z() + searchRadius); cz++) {
            List<StationRadio> candidates = backhaul.get(new Cell(port.position().dimension(),
                (int) cx, (int) cz));
            if (candidates != null) for (StationRadio other : candidates) {
              // Every candidate counts, including other groups and the same station, so crowded
              // cells can throw even when few links form.
              if (++radioEdges > maxRadioEdges) throw new IllegalStateException("Radio comparison budget exceeded");
              if (other.node == stationNode || !other.group.equals(station.group())) continue;
              double dx = port.x() - other.port.x();
              double dy = port.y() - other.port.y();
              double dz = port.z() - other.port.z();
              // For example, ranges 64 and 200 with a ceiling of 128 give reach 128, so ports 100
              // apart link if the policy agrees.
              double reach = Math.min(maxWirelessRange,
                  Math.max(port.accessRange(), other.port.accessRange()));
              if (dx * dx + dy * dy + dz * dz <= reach * reach
                  && policy.allow(port, other.port)) union.join(stationNode, other.node);
            }
          }
        }
        backhaul.computeIfAbsent(new Cell(port.position().dimension(), cell(port.x()), cell(port.z())),
            ignored -> new ArrayList<>()).add(radio);
        allRadios.add(radio);
      }
    }
    // Portal joins run before any root is read, so they show in every root stored below.
    joinPortalStations(union, allRadios, portals, maxRadioEdges);
    IntOpenHashSet unique = new IntOpenHashSet();
    // Each wire id is rewritten in place to its final root, which turns numbered into the lookup
    // map wiredRoot reads.
    for (Long2IntOpenHashMap dimension : numbered.values()) for (Long2IntMap.Entry entry
        : dimension.long2IntEntrySet()) {
      int root = union.root(entry.getIntValue());
      entry.setValue(root);
      unique.add(root);
    }
    Map<Cell, List<Radio>> access = new HashMap<>();
    double largestPort = 0;
    // Each radio is stored under its own cell with its resolved root and a port rebuilt with its
    // range clipped to the ceiling.
    for (StationRadio radio : allRadios) {
      int root = union.root(radio.node);
      unique.add(root);
      Station.Port original = radio.port;
      Station.Port bounded = new Station.Port(original.position(), true, original.ender(), false,
          original.x(), original.y(), original.z(), Math.min(maxWirelessRange, original.accessRange()));
      largestPort = Math.max(largestPort, bounded.accessRange());
      access.computeIfAbsent(new Cell(original.position().dimension(), cell(original.x()), cell(original.z())),
          ignored -> new ArrayList<>()).add(new Radio(root, bounded));
    }
    return new TopologyIndex(numbered, access, revision, wireCount, stations.size(), unique.size(),
        maxWirelessRange, largestPort);
  }

  private static void validateRadio(Station.Port port) {
    if (!Double.isFinite(port.x()) || !Double.isFinite(port.y()) || !Double.isFinite(port.z())
        || !Double.isFinite(port.accessRange()) || port.accessRange() < 0)
      throw new IllegalStateException("Invalid station radio coordinates or range");
  }

  /**
   * floor keeps negatives in the right cell: -1 gives cell -1, 1023.9 gives 0, and 1024 gives 1.
   */
  private static int cell(double value) { return (int) Math.floor(value / CELL); }
  /**
   * Ender radios are grouped by portal link and station group, each noted under the link end it is
   * near; when both ends of such a group hold a radio, all of them become one component. The
   * budget counts endpoint visits, apart from the radio comparison count.
   */
  private static void joinPortalStations(UnionFind union, List<StationRadio> radios,
                                         PortalIndex portals, int comparisonBudget) {
    Map<PortalGroup, PortalMembers> members = new HashMap<>();
    int comparisons = 0;
    for (StationRadio radio : radios) {
      if (!radio.port.ender()) continue;
      for (PortalIndex.Endpoint endpoint : portals.nearby(radio.port.position().dimension(),
          radio.port.x(), radio.port.y(), radio.port.z())) {
        if (++comparisons > comparisonBudget) throw new IllegalStateException("Portal station membership budget exceeded");
        PortalGroup key = new PortalGroup(endpoint.linkId(), radio.group);
        PortalMembers group = members.computeIfAbsent(key, ignored -> new PortalMembers());
        (endpoint.first() ? group.first : group.second).add(radio.node);
      }
    }
    for (PortalMembers group : members.values()) {
      if (group.first.isEmpty() || group.second.isEmpty()) continue;
      // Any member works as anchor, since join merges by root.
      int root = group.first.getFirst();
      for (int node : group.first) union.join(root, node);
      for (int node : group.second) union.join(root, node);
    }
  }

  /**
   * Called with the port being placed first and an earlier-placed port second, only for same-group
   * pairs already within reach.
   */
  @FunctionalInterface public interface RadioPolicy { boolean allow(Station.Port first, Station.Port second); }
  private record PortalGroup(String link, String group) {}
  private static final class PortalMembers {
    final List<Integer> first = new ArrayList<>(), second = new ArrayList<>();
  }

  /**
   * Record equality lets a freshly built Cell find the bucket stored under an equal key.
   */
  private record Cell(String dimension, int x, int z) {}
  private record Radio(int root, Station.Port port) {}
  private record StationRadio(int node, String group, Station.Port port) {}
  /**
   * Disjoint-set forest with path halving and union by rank; a rank grows only when two equal-rank
   * roots merge, so it stays at most log2 of the size and fits in a byte.
   */
  private static final class UnionFind {
    private final int[] parents; private final byte[] ranks;
    private UnionFind(int size) { parents = new int[size]; ranks = new byte[size];
      for (int i = 0; i < size; i++) parents[i] = i; }
    /**
     * Each visited node is pointed at its grandparent, shortening later lookups.
     */
    private int root(int node) { while (parents[node] != node) {
      parents[node] = parents[parents[node]]; node = parents[node]; } return node; }
    private void join(int left, int right) {
      left = root(left); right = root(right); if (left == right) return;
      // The lower-rank root goes under the higher; on a tie left stays root and its rank rises.
      if (ranks[left] < ranks[right]) parents[left] = right;
      else { parents[right] = left; if (ranks[left] == ranks[right]) ranks[left]++; }
    }
  }
}
