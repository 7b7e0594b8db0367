/*
 * Pairs two portal areas that must lie in different dimensions, together with a spawn position and
 * a border value kept as given. observed builds an order-independent link: it orders the two areas
 * by stableKey and derives the id as a name-based UUID of the joined keys. The same pair observed
 * in either direction therefore gets the same id and order.
 */
package com.lorvivik.ccbackbone.core;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/** An immutable pair of observed portal surfaces in different dimensions. */
public record PortalLink(String id, PortalArea first, PortalArea second, Position worldSpawn,
        long spawnBorder) {
    public PortalLink {
        Objects.requireNonNull(id);
        Objects.requireNonNull(first);
        Objects.requireNonNull(second);
        if (first.dimension().equals(second.dimension()))
            throw new IllegalArgumentException("A portal link must cross dimensions");
    }

    public static PortalLink observed(PortalArea entry, PortalArea exit, Position spawn) {
        return observed(entry, exit, spawn, 0L);
    }

    public static PortalLink observed(PortalArea entry, PortalArea exit, Position spawn, long border) {
        String first = entry.stableKey();
        String second = exit.stableKey();
        boolean ordered = first.compareTo(second) <= 0;
        String key = ordered ? first + '|' + second : second + '|' + first;
        String id = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
                .toString();
        return new PortalLink(id, ordered ? entry : exit, ordered ? exit : entry, spawn, border);
    }

    public int blockCount() {
        return first.blockCount() + second.blockCount();
    }
}
