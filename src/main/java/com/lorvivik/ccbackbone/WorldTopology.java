/*
 * Keeps a survey of wired-network blocks and of registered relay stations (computers with attached
 * modems) per chunk, feeding the results into TopologyData. Block changes and chunk loads arrive
 * through changed and observe, which mark chunks and put them on a two-tier queue. tick drains
 * that queue under a time budget through survey, which rewrites a chunk's sorted node list and
 * then re-observes stations watching that chunk. Station sets and the chunk-to-station watch index
 * must be kept in step: every change to data.stations that can add, drop or move a station is
 * followed by rebuildWatches.
 */
package com.lorvivik.ccbackbone;

import com.lorvivik.ccbackbone.TopologyData.ChunkKey;
import com.lorvivik.ccbackbone.TopologyData.ChunkNodes;
import com.lorvivik.ccbackbone.core.Position;
import com.lorvivik.ccbackbone.core.Station;

import dan200.computercraft.shared.peripheral.modem.wired.CableBlock;
import dan200.computercraft.shared.peripheral.modem.wired.WiredModemFullBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

final class WorldTopology {
    private final BackboneRuntime runtime; private final TopologyData data;
    /**
     * pending is surveyed in insertion order, overflow holds keys past the 8192 cap until
     * promoted, and mutations holds chunks whose blocks changed but have not been resurveyed yet.
     */
    private final LinkedHashSet<ChunkKey> pending = new LinkedHashSet<>(); private final Set<ChunkKey> overflow = new LinkedHashSet<>(); private final Set<ChunkKey> mutations = new HashSet<>();
    /**
     * Derived indexes, rebuilt only by rebuildWatches: each chunk maps to the stations whose
     * computer lies within two blocks of it horizontally, and each computer position maps back to
     * its station name.
     */
    private final Map<ChunkKey,Set<String>> watchedStations = new HashMap<>(); private final Map<Position,String> stationByComputer = new HashMap<>();
    /**
     * failures is keyed per chunk and capped at 8192 entries. problem holds the status message
     * shown for the backbone, or empty when there is none.
     */
    private final Map<ChunkKey,String> failures = new HashMap<>(); private long discardedSurveys; long stationObservationRevision; String problem="";
    /**
     * The save guard skips chunks still in mutations, and skips stations next to such chunks, so
     * unverified data is not persisted. Watches are built here from the stations already loaded.
     */
    WorldTopology(BackboneRuntime runtime, TopologyData data){this.runtime=runtime;this.data=data;data.guardSaving(key->!mutations.contains(key), this::stationValidatedForSave);rebuildWatches();}
    static Position key(ServerLevel l, BlockPos p){return new Position(l.dimension().location().toString(),p.asLong());}
    /**
     * Arithmetic shift floors toward negative infinity, so block x = -1 falls in chunk -1, not 0.
     */
    static ChunkKey chunkKey(ServerLevel l,BlockPos p){return new ChunkKey(l.dimension().location().toString(),ChunkPos.asLong(p.getX()>>4,p.getZ()>>4));}
    // one bit per connectable side; full modems connect on all six
    static byte mask(BlockState s){if(s.getBlock() instanceof WiredModemFullBlock)return 63;if(!(s.getBlock() instanceof CableBlock))return 0;int m=0;for(Direction d:Direction.values())if(CableBlock.canConnectIn(s,d))m|=1<<d.ordinal();return (byte)m;}
    static boolean wired(BlockState s){return s.getBlock() instanceof CableBlock||s.getBlock() instanceof WiredModemFullBlock;}
    /**
     * Returns early for a chunk that is unknown, unwatched and either unloaded or free of wired
     * block entities. A chunk already tracked or watched invalidates routing first, since its
     * stored data may now be stale.
     */
    void observe(ServerLevel l,ChunkPos c){var key=new ChunkKey(l.dimension().location().toString(),c.toLong());var loaded=l.getChunkSource().getChunkNow(c.x,c.z);if(!data.chunks.containsKey(key)&&!watchedStations.containsKey(key)&&(loaded==null||loaded.getBlockEntities().values().stream().noneMatch(e->wired(e.getBlockState()))))return;if(data.chunks.containsKey(key)||watchedStations.containsKey(key))runtime.invalidate();enqueue(key);}
    /**
     * A change counts as station-relevant only near a watched station's computer: within Manhattan
     * distance 2, which covers the adjacent modem and the block beyond it. The block, fluid or
     * facing must also change. Relevant changes bump the observation revision and mark the chunk
     * mutated before it is enqueued. A station is dropped only when the block at its computer
     * changes type.
     */
    void changed(ServerLevel l,BlockPos p,BlockState old,BlockState now){ChunkKey key=chunkKey(l,p);boolean wiring=wired(old)!=wired(now)||mask(old)!=mask(now);boolean radio=watchedStations.getOrDefault(key,Set.of()).stream().map(data.stations::get).filter(Objects::nonNull).anyMatch(s->BlockPos.of(s.computer().packed()).distManhattan(p)<=2);boolean facing=(radio(old)||WaterlineCompat.acoustic(old))&&old.hasProperty(BlockStateProperties.FACING)&&now.hasProperty(BlockStateProperties.FACING)&&old.getValue(BlockStateProperties.FACING)!=now.getValue(BlockStateProperties.FACING);facing|=old.hasProperty(CableBlock.MODEM)&&now.hasProperty(CableBlock.MODEM)&&old.getValue(CableBlock.MODEM).getFacing()!=now.getValue(CableBlock.MODEM).getFacing();boolean station=radio&&(old.getBlock()!=now.getBlock()||!old.getFluidState().equals(now.getFluidState())||facing);if(!wiring&&!station)return;if(station)stationObservationRevision++;runtime.invalidate();mutations.add(key);data.setDirty();enqueue(key);if(station){if(data.stations.values().removeIf(s->s.computer().equals(key(l,p))&&old.getBlock()!=now.getBlock()))data.changed();rebuildWatches();}}
    /**
     * With both tiers full (8192 each), the chunk is not queued; its data and every station
     * watching it are discarded instead. discard also subtracts the chunk's node count from the
     * running total.
     */
    private void enqueue(ChunkKey key){if(pending.contains(key)||overflow.contains(key))return;if(pending.size()>=8192&&overflow.size()>=8192){discard(key);discardedSurveys++;problem="Survey backlog overflow: some routes need a loaded-chunk resurvey";runtime.invalidate();return;}if(pending.size()>=8192){overflow.add(key);problem="Survey backlog limit; backbone paused until backlog drains";runtime.invalidate();}else pending.add(key);}    private void discard(ChunkKey key){mutations.remove(key);var previous=data.chunks.remove(key);if(previous!=null)data.nodes-=previous.positions().length;boolean changed=previous!=null;for(String name:List.copyOf(watchedStations.getOrDefault(key,Set.of())))changed|=data.stations.remove(name)!=null;if(changed){data.changed();rebuildWatches();}}
    /**
     * A new key past the 8192-entry cap is discarded rather than recorded. An already failing key
     * just gets its message replaced.
     */
    private void failure(ChunkKey key,String message){if(!failures.containsKey(key)&&failures.size()>=8192){discard(key);discardedSurveys++;}else failures.put(key,message);problem=message;}
    long discardedSurveys(){return discardedSurveys;} boolean pending(){return !pending.isEmpty()||!overflow.isEmpty();}
    /**
     * The 2 ms deadline is checked after each survey, so one survey always runs and may overrun.
     * Keys for a dimension with no level are dropped. When pending falls below 4096, up to 1024
     * keys move over from overflow. For example, 4000 pending and 3000 overflow become 5024 and
     * 1976.
     */
    void tick(MinecraftServer server){long deadline=System.nanoTime()+2_000_000L;int n=BackboneConfig.limits().surveysPerTick();while(n-->0&&!pending.isEmpty()){var it=pending.iterator();var next=it.next();it.remove();var level=runtime.level(next.dimension());if(level!=null)survey(level,next);if(System.nanoTime()>deadline)break;}if(pending.size()<4096&&!overflow.isEmpty()){var it=overflow.iterator();int promote=1024;while(it.hasNext()&&promote-->0){pending.add(it.next());it.remove();}}
        // Once both queues are empty, a backlog message gives way to some stored failure message,
        // or to empty. Ranges are refreshed every 20 runtime ticks.
        if(!pending()&&problem.startsWith("Survey backlog"))problem=failures.isEmpty()?"":failures.values().iterator().next();if(runtime.tick%20==0)refreshRanges();}
    /**
     * For an unloaded chunk with an unverified mutation, the chunk's data is discarded because it
     * cannot be confirmed. Positions are sorted packed longs, and masks is a parallel array read
     * from current states. A limit hit inside replace surfaces as IllegalStateException and is
     * recorded as a failure. Clearing the mutation bumps the revision and marks the data dirty, so
     * the next save includes the chunk.
     */
    void survey(ServerLevel level, ChunkKey key){var cp=new ChunkPos(key.chunk());var chunk=level.getChunkSource().getChunkNow(cp.x,cp.z);if(chunk==null){if(mutations.remove(key)){discard(key);runtime.invalidate();}return;}List<BlockEntity> entities=new ArrayList<>(chunk.getBlockEntities().values());if(entities.size()>8192){problem="Chunk has more than 8192 block entities; survey refused: "+cp;failure(key,problem);runtime.invalidate();return;}var pos=entities.stream().filter(e->wired(e.getBlockState())).mapToLong(e->e.getBlockPos().asLong()).sorted().toArray();byte[]masks=new byte[pos.length];for(int i=0;i<pos.length;i++)masks[i]=mask(chunk.getBlockState(BlockPos.of(pos[i])));try{if(data.replace(key,new ChunkNodes(pos,masks)))runtime.invalidate();if(mutations.remove(key)){stationObservationRevision++;data.setDirty();}failures.remove(key);if(!problem.startsWith("Survey backlog"))problem=failures.isEmpty()?"":failures.values().iterator().next();}catch(IllegalStateException limit){problem=limit.getMessage();failure(key,problem);runtime.invalidate();return;}var nearby=watchedStations.get(key);if(nearby!=null)for(String name:List.copyOf(nearby))refresh(name);}
    /**
     * Failure entries remain until a later survey of that chunk succeeds.
     */
    void retryFailures(){for(var key:List.copyOf(failures.keySet()))enqueue(key);}
    /**
     * Only wireless ports are recomputed, with antenna position and height-dependent range. The
     * port's ender flag serves as the advanced flag. A station is rewritten only when its ports
     * actually differ.
     */
    void refreshRanges(){for(Station old:List.copyOf(data.stations.values())){ServerLevel level=runtime.level(old.computer().dimension());if(level==null)continue;List<Station.Port>ports=old.ports().stream().map(p->!p.wireless()?p:new Station.Port(p.position(),true,p.ender(),p.wet(),WaterlineCompat.antenna(BlockPos.of(old.computer().packed()),BlockPos.of(p.position().packed())).x,WaterlineCompat.antenna(BlockPos.of(old.computer().packed()),BlockPos.of(p.position().packed())).y,WaterlineCompat.antenna(BlockPos.of(old.computer().packed()),BlockPos.of(p.position().packed())).z,DeliveryPolicy.stationRange(level,Position.y(old.computer().packed()),p.ender()))).toList();if(!ports.equals(old.ports())){data.stations.put(old.name(),new Station(old.name(),old.group(),old.owner(),old.computer(),ports));data.changed();runtime.invalidate();}}}
    /**
     * Only these two registry ids count as a station computer.
     */
    static boolean computer(BlockState s){String id=BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();return id.equals("computercraft:computer_normal")||id.equals("computercraft:computer_advanced");}
    private static boolean radio(BlockState s){String id=BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();return id.equals("computercraft:wireless_modem_normal")||id.equals("computercraft:wireless_modem_advanced");}
    /**
     * A null observation means the computer is gone, so the station is removed and watches
     * rebuilt. Otherwise the station is replaced only if it changed.
     */
    private void refresh(String name){Station old=data.stations.get(name);if(old==null)return;Station observed=observeStation(old);if(observed==null){data.stations.remove(name);data.changed();runtime.invalidate();rebuildWatches();}else if(!observed.equals(old)){data.stations.put(name,observed);data.changed();runtime.invalidate();}}
    /**
     * An unloaded computer chunk keeps the old station, and a non-computer there yields null. For
     * each side whose chunk is unloaded, the old port at that position is carried over. A cable's
     * modem must face the computer, and so must a FACING modem, while an acoustic block must face
     * away from it. An acoustic antenna sits 0.65 blocks outward from the block centre.
     */
    private Station observeStation(Station old){ServerLevel level=runtime.level(old.computer().dimension());var computerPos=BlockPos.of(old.computer().packed());var chunk=loaded(level,computerPos);if(chunk==null)return old;if(!computer(chunk.getBlockState(computerPos)))return null;List<Station.Port>ports=new ArrayList<>();for(Direction d:Direction.values()){var p=computerPos.relative(d);var c=loaded(level,p);if(c==null){old.ports().stream().filter(port->port.position().packed()==p.asLong()).forEach(ports::add);continue;}var state=c.getBlockState(p);boolean acoustic=WaterlineCompat.acoustic(state);if(!wired(state)&&!radio(state)&&!acoustic)continue;if(state.getBlock() instanceof CableBlock&&state.getValue(CableBlock.MODEM).getFacing()!=d.getOpposite())continue;if(state.hasProperty(BlockStateProperties.FACING)&&state.getValue(BlockStateProperties.FACING)!=(acoustic?d:d.getOpposite()))continue;boolean wireless=radio(state);var antenna=wireless?WaterlineCompat.antenna(computerPos,p):Vec3.atCenterOf(p);if(acoustic)antenna=Vec3.atCenterOf(p).add(d.getStepX()*.65,d.getStepY()*.65,d.getStepZ()*.65);boolean wet=false;
            // Wetness is read from the block beyond the modem, and an unloaded block there keeps
            // the old port. Acoustic ports are wet only with a contact point, which then becomes
            // the antenna. Wired ports get range 0. register passes null as the edited station, so
            // the station limit applies.
            if(wireless||acoustic){var beyond=p.relative(d);var beyondChunk=loaded(level,beyond);if(beyondChunk==null){old.ports().stream().filter(port->port.position().packed()==p.asLong()).forEach(ports::add);continue;}wet=beyondChunk.getFluidState(beyond).is(FluidTags.WATER);if(acoustic){var contact=WaterlineCompat.acousticContact(level,p);wet=contact!=null;if(contact!=null)antenna=contact;}else if(WaterlineCompat.installed())wet=WaterlineCompat.radioWet(level,antenna);}var path=BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();boolean advanced=path.equals("wireless_modem_advanced");double range=wireless?DeliveryPolicy.stationRange(level,computerPos.getY(),advanced):0;ports.add(new Station.Port(key(level,p),wireless,advanced,wet,antenna.x,antenna.y,antenna.z,range,acoustic));}return new Station(old.name(),old.group(),old.owner(),old.computer(),ports);}    void register(ServerLevel l,BlockPos p,String name,String group,String owner){saveStation(l,p,null,name,group,owner);}
    /**
     * The identity check rejects edits made from a screen opened on a station that has since been
     * replaced or moved. The owner is always kept.
     */
    void updateStation(ServerLevel level,BlockPos computer,Station old,String name,String group){if(data.stations.get(old.name())!=old||!old.computer().equals(key(level,computer)))throw new IllegalStateException("Station changed; refresh the setup screen");saveStation(level,computer,old,name,group,old.owner());}
    Station stationAt(Position position){return data.stations.get(stationByComputer.get(position));}
    /**
     * Checks run in this order, and a failing check leaves all state untouched. The edited
     * station's old ports act as fallbacks for unloaded neighbours. An unchanged result is a
     * no-op. A rename removes the old entry before inserting the new one. The six neighbour chunks
     * are enqueued, with duplicates skipped by enqueue, so nearby wiring gets surveyed.
     */
    private void saveStation(ServerLevel l,BlockPos p,Station editing,String name,String group,String owner){if(!name.matches("[a-zA-Z0-9_-]{1,48}")||!group.matches("[a-zA-Z0-9_-]{1,48}"))throw new IllegalArgumentException("Names/groups must use 1-48 letters, digits, underscores or hyphens");if(data.stations.containsKey(name)&&data.stations.get(name)!=editing)throw new IllegalArgumentException("Station name already exists");if(editing==null&&data.stations.size()>=BackboneConfig.limits().maxStations())throw new IllegalArgumentException("Station limit reached");if(data.stations.values().stream().anyMatch(s->s!=editing&&s.computer().equals(key(l,p))))throw new IllegalArgumentException("This computer is already registered");var chunk=loaded(l,p);if(chunk==null||!computer(chunk.getBlockState(p)))throw new IllegalArgumentException("Target must be a loaded stationary CC computer");if(data.keepAlive.contains(key(l,p)))throw new IllegalArgumentException("Remove Lua keepalive before registering a native relay");if(!WaterlineCompat.fixedStation(l,p))throw new IllegalArgumentException("Native stations must be fixed in the world, not mounted on a vessel");Station scanned=observeStation(new Station(name,group,owner,key(l,p),editing==null?List.of():editing.ports()));if(scanned==null||scanned.ports().isEmpty())throw new IllegalArgumentException("Attach a wired, wireless or water-facing acoustic modem to this computer first");if(scanned.equals(editing))return;if(editing!=null)data.stations.remove(editing.name());data.stations.put(name,scanned);rebuildWatches();data.changed();runtime.invalidate();for(Direction d:Direction.values())enqueue(chunkKey(l,p.relative(d)));}
    void unregister(String name){if(data.stations.remove(name)==null)throw new IllegalArgumentException("Unknown station");data.changed();runtime.invalidate();rebuildWatches();}
    /**
     * Shift binds looser than subtraction, so this is (x-2)>>4. For example, x = 15 watches chunk
     * columns 0 through 1, and x = 8 only column 0.
     */
    private void rebuildWatches(){watchedStations.clear();stationByComputer.clear();for(Station station:data.stations.values()){stationByComputer.put(station.computer(),station.name());int x=Position.x(station.computer().packed()),z=Position.z(station.computer().packed());for(int cx=x-2>>4;cx<=x+2>>4;cx++)for(int cz=z-2>>4;cz<=z+2>>4;cz++)watchedStations.computeIfAbsent(new ChunkKey(station.computer().dimension(),ChunkPos.asLong(cx,cz)),k->new LinkedHashSet<>()).add(station.name());}}
    /**
     * Covers the same chunk range as rebuildWatches. loaded returns null for a null level or an
     * unloaded chunk, without loading it.
     */
    private boolean stationValidatedForSave(Station station){int x=Position.x(station.computer().packed()),z=Position.z(station.computer().packed());for(int cx=x-2>>4;cx<=x+2>>4;cx++)for(int cz=z-2>>4;cz<=z+2>>4;cz++)if(mutations.contains(new ChunkKey(station.computer().dimension(),ChunkPos.asLong(cx,cz))))return false;return true;}    static LevelChunk loaded(ServerLevel level,BlockPos p){return level==null?null:level.getChunkSource().getChunkNow(p.getX()>>4,p.getZ()>>4);} }
