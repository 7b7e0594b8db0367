// Stand-in for CC: Tweaked's ComputerBlockEntity: runs a ServerComputer while its chunk is loaded and
// attaches the peripherals its neighbours offer it.
package dan200.computercraft.shared.computer.blocks;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.computer.core.ServerComputer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ComputerBlockEntity extends BlockEntity {
    /** The next computer id; the host raises it past every id it loads. */
    public static int nextId;
    private int id = -1;
    private ServerComputer computer;

    /** A neighbouring block entity that offers a peripheral to the computer beside it. */
    public interface PeripheralSource {
        /** The peripheral for a computer that lies in direction {@code towardComputer}, or null. */
        IPeripheral peripheral(Direction towardComputer);
    }

    public ComputerBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public ServerComputer getServerComputer() { return computer; }

    @Override
    public void onLoad() {
        if (id < 0) id = nextId++;
        computer = new ServerComputer(getLevel(), getBlockPos(), id);
        neighborChanged();
    }

    @Override
    public void neighborChanged() {
        if (computer == null) return;
        for (Direction side : Direction.values()) {
            BlockPos at = getBlockPos().relative(side);
            LevelChunk chunk = getLevel().getChunkSource().getChunkNow(at.getX() >> 4, at.getZ() >> 4);
            BlockEntity neighbour = chunk == null ? null : chunk.getBlockEntity(at);
            computer.setPeripheral(side, neighbour instanceof PeripheralSource source && !neighbour.isRemoved()
                    ? source.peripheral(side.getOpposite()) : null);
        }
    }

    @Override public void setRemoved() { super.setRemoved(); shutdown(); }
    @Override public void onChunkUnloaded() { shutdown(); }

    private void shutdown() {
        if (computer != null) for (Direction side : Direction.values()) computer.setPeripheral(side, null);
        computer = null;
    }

    @Override public String saveExtra() { return Integer.toString(id); }
    @Override public void loadExtra(String data) { id = Integer.parseInt(data); nextId = Math.max(nextId, id + 1); }
}
