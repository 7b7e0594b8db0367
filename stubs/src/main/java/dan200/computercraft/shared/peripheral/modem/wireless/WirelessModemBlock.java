// Stand-in for CC: Tweaked's wireless modem block: FACING is the side of the block it is fixed to.
package dan200.computercraft.shared.peripheral.modem.wireless;

import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class WirelessModemBlock extends Block {
    private final boolean advanced;

    public WirelessModemBlock(boolean advanced) {
        super(BlockStateProperties.FACING);
        this.advanced = advanced;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Entity(pos, state, advanced); }

    static final class Entity extends BlockEntity implements ComputerBlockEntity.PeripheralSource {
        private final WirelessModemPeripheral modem;

        Entity(BlockPos pos, BlockState state, boolean advanced) {
            super(pos, state);
            modem = new WirelessModemPeripheral(this, advanced);
        }

        @Override public WirelessModemPeripheral peripheral(Direction towardComputer) {
            return getBlockState().getValue(BlockStateProperties.FACING) == towardComputer ? modem : null;
        }
    }
}
