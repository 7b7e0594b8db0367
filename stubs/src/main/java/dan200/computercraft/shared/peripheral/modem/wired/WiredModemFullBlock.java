// Stand-in for CC: Tweaked's WiredModemFullBlock: a full-block wired modem that connects on all six
// sides and is the modem of every computer beside it.
package dan200.computercraft.shared.peripheral.modem.wired;

import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import dan200.computercraft.shared.peripheral.modem.ModemPeripheral;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WiredModemFullBlock extends Block {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Entity(pos, state); }

    static final class Entity extends BlockEntity implements ComputerBlockEntity.PeripheralSource, WiredNetwork.ModemHolder {
        private final WiredModemPeripheral modem = new WiredModemPeripheral(this);

        Entity(BlockPos pos, BlockState state) { super(pos, state); }

        @Override public ModemPeripheral modem() { return modem; }
        @Override public WiredModemPeripheral peripheral(Direction towardComputer) { return modem; }
    }
}
