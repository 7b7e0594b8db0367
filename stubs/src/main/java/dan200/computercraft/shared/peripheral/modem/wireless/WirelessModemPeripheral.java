// Stand-in for CC: Tweaked's WirelessModemPeripheral: normal modems reach 64 blocks, more with
// height above y 96; Ender (advanced) modems are unlimited and interdimensional.
package dan200.computercraft.shared.peripheral.modem.wireless;

import dan200.computercraft.api.network.PacketNetwork;
import dan200.computercraft.shared.config.Config;
import dan200.computercraft.shared.peripheral.modem.ModemPeripheral;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public class WirelessModemPeripheral extends ModemPeripheral {
    private final boolean advanced;

    public WirelessModemPeripheral(BlockEntity owner, boolean advanced) {
        super(owner);
        this.advanced = advanced;
    }

    @Override protected PacketNetwork getNetwork() { return WirelessNetwork.get(); }
    @Override public Level getLevel() { return ((BlockEntity) getTarget()).getLevel(); }
    /** The lower corner of the block the modem is fixed to, as CC: Tweaked answers. */
    @Override public Vec3 getPosition() {
        BlockEntity modem = (BlockEntity) getTarget();
        return Vec3.atLowerCornerOf(modem.getBlockPos().relative(modem.getBlockState().getValue(BlockStateProperties.FACING)));
    }

    public double getRange() {
        if (advanced) return Integer.MAX_VALUE;
        Level level = getLevel();
        boolean storm = level.isRaining() && level.isThundering();
        double low = storm ? Config.modemRangeDuringStorm : Config.modemRange;
        double high = storm ? Config.modemHighAltitudeRangeDuringStorm : Config.modemHighAltitudeRange;
        double y = getPosition().y;
        int top = level.getMaxBuildHeight();
        return y <= 96 || top <= 97 ? low : low + (y - 96) * (high - low) / (top - 1 - 96);
    }

    public boolean isInterdimensional() { return advanced; }
}
