// Stand-in for CC: Tweaked's wired network: the modems reached by walking connected cables and full
// modems from the sender, through loaded chunks only.
package dan200.computercraft.shared.peripheral.modem.wired;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketNetwork;
import dan200.computercraft.api.network.PacketReceiver;
import dan200.computercraft.shared.peripheral.modem.ModemPeripheral;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class WiredNetwork implements PacketNetwork {
    private final BlockEntity origin;

    WiredNetwork(BlockEntity origin) { this.origin = origin; }

    /**
     * These do nothing, while a CC: Tweaked wired node records its receivers; here each transmit
     * finds modems by walking cables.
     */
    @Override public void addReceiver(PacketReceiver receiver) {}
    @Override public void removeReceiver(PacketReceiver receiver) {}
    @Override public void transmitInterdimensional(Packet packet) { transmitSameDimension(packet, 0); }

    @Override
    public void transmitSameDimension(Packet packet, double range) {
        ServerLevel level = origin.getLevel();
        Set<BlockPos> seen = new HashSet<>(Set.of(origin.getBlockPos()));
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(seen);
        while (!queue.isEmpty()) {
            BlockPos at = queue.poll();
            LevelChunk here = loaded(level, at);
            BlockEntity entity = here.getBlockEntity(at);
            if (entity instanceof ModemHolder holder && holder.modem() instanceof ModemPeripheral modem
                    && modem != packet.sender() && modem.isAttached())
                modem.receiveSameDimension(packet, modem.getPosition().distanceTo(packet.sender().getPosition()));
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                LevelChunk chunk = loaded(level, next);
                if (chunk != null && connects(here.getBlockState(at), side)
                        && connects(chunk.getBlockState(next), side.getOpposite()) && seen.add(next)) queue.add(next);
            }
        }
    }

    private static LevelChunk loaded(ServerLevel level, BlockPos pos) {
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static boolean connects(BlockState state, Direction side) {
        return state.getBlock() instanceof WiredModemFullBlock || state.getBlock() instanceof CableBlock && CableBlock.canConnectIn(state, side);
    }

    /** A block entity that holds a wired modem. */
    interface ModemHolder {
        ModemPeripheral modem();
    }
}
