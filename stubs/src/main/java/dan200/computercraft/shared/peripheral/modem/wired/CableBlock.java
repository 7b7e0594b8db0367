// Stand-in for CC: Tweaked's CableBlock: a cable, a modem on one face, or both. A cable connects on
// every side but the one its modem takes.
package dan200.computercraft.shared.peripheral.modem.wired;

import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import dan200.computercraft.shared.peripheral.modem.ModemPeripheral;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class CableBlock extends Block {
    /**
     * CC: Tweaked's variant also records whether the modem is on and sharing peripherals, while
     * here it gives only the facing.
     */
    public static final EnumProperty<CableModemVariant> MODEM = EnumProperty.create("modem", CableModemVariant.class);
    public static final BooleanProperty CABLE = new BooleanProperty("cable");

    public CableBlock() { super(MODEM, CABLE); }

    public static boolean canConnectIn(BlockState state, Direction side) {
        return state.getValue(CABLE) && state.getValue(MODEM).getFacing() != side;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Entity(pos, state); }

    static final class Entity extends BlockEntity implements ComputerBlockEntity.PeripheralSource, WiredNetwork.ModemHolder {
        private final WiredModemPeripheral modem = new WiredModemPeripheral(this);

        Entity(BlockPos pos, BlockState state) { super(pos, state); }

        @Override public ModemPeripheral modem() { return getBlockState().getValue(MODEM).getFacing() == null ? null : modem; }
        @Override public WiredModemPeripheral peripheral(Direction towardComputer) {
            return getBlockState().getValue(MODEM).getFacing() == towardComputer ? modem : null;
        }
    }
}
