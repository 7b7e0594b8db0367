/*
 * Persists portal links in the overworld's saved data as a map keyed by link id, in insertion
 * order. It enforces at most 4096 links and 262,144 observed blocks in total. `remember` and
 * `forget` keep a running block count in step with the map and mark the data dirty. `save` and
 * `load` use schema 1, where each link holds two areas and optional spawn fields.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.core.PortalArea;
import com.lorvivik.ccbackbone.core.PortalLink;
import com.lorvivik.ccbackbone.core.Position;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

final class PortalData extends SavedData {
    static final Factory<PortalData> FACTORY = new Factory<>(PortalData::new, PortalData::load);
    static final int MAX_LINKS = 4096;
    static final int MAX_BLOCKS = 262_144;
    final Map<String, PortalLink> links = new LinkedHashMap<>();
    private int observedBlocks;

    /**
     * The block total is recomputed as if the old link were replaced. For example, a total of 100
     * with an old link of 10 blocks and a new one of 12 gives 102. The link-count limit applies
     * only to new ids, but a replacement can still exceed the block limit.
     */
    boolean remember(PortalLink link) {
        PortalLink previous = links.get(link.id());
        if (link.equals(previous)) return false;
        int nextSize = observedBlocks - (previous == null ? 0 : previous.blockCount()) + link.blockCount();
        if (previous == null && links.size() >= MAX_LINKS || nextSize > MAX_BLOCKS) {
            throw new IllegalStateException("Remembered portal limit reached");
        }
        links.put(link.id(), link); observedBlocks = nextSize; setDirty(); return true;
    }

    boolean forget(String id) {
        PortalLink removed = links.remove(id); if (removed == null) return false;
        observedBlocks -= removed.blockCount(); setDirty(); return true;
    }

    /**
     * The spawn fields are written only for links that carry a world spawn, and `load` uses the
     * dimension key to detect them.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putInt("schema", 1);
        ListTag connections = new ListTag();
        for (PortalLink link : links.values()) { CompoundTag saved = new CompoundTag(); saved.put("first", writeArea(link.first())); saved.put("second", writeArea(link.second())); if (link.worldSpawn() != null) { saved.putString("spawnDimension", link.worldSpawn().dimension()); saved.putLong("spawnPosition", link.worldSpawn().packed()); saved.putLong("spawnBorder", link.spawnBorder()); } connections.add(saved); }
        tag.put("links", connections);
        return tag;
    }

    private static CompoundTag writeArea(PortalArea area) { CompoundTag saved = new CompoundTag(); saved.putString("dimension", area.dimension()); saved.putString("kind", area.kind().name()); saved.putLongArray("blocks", area.blocks()); return saved; }
    private static PortalArea readArea(CompoundTag tag) { return new PortalArea(tag.getString("dimension"), PortalArea.Kind.valueOf(tag.getString("kind")), tag.getLongArray("blocks")); }

    /**
     * Any schema other than 1 and oversized saves are rejected outright. A missing `spawnBorder`
     * reads as 0, and when an id repeats, its first entry is kept.
     */
    private static PortalData load(CompoundTag tag, HolderLookup.Provider lookup) {
        if (tag.getInt("schema") != 1) throw new IllegalStateException("Unknown CC: Chunkless portal data schema");
        ListTag connections = tag.getList("links", Tag.TAG_COMPOUND);
        if (connections.size() > MAX_LINKS) throw new IllegalStateException("Portal save exceeds the link limit");
        PortalData data = new PortalData();
        for (int i = 0; i < connections.size(); i++) {
            CompoundTag saved = connections.getCompound(i);
            Position spawn = saved.contains("spawnDimension") ? new Position(saved.getString("spawnDimension"), saved.getLong("spawnPosition")) : null;
            PortalLink link = PortalLink.observed(readArea(saved.getCompound("first")), readArea(saved.getCompound("second")), spawn, saved.getLong("spawnBorder"));
            if (!data.links.containsKey(link.id())) { data.observedBlocks += link.blockCount(); if (data.observedBlocks > MAX_BLOCKS) throw new IllegalStateException("Portal save exceeds the block-observation limit"); data.links.put(link.id(), link); }
        }
        return data;
    }
}
