// Stand-in for CC: Tweaked's WiredModemPeripheral: a modem on a cable network.
package dan200.computercraft.shared.peripheral.modem.wired;

import dan200.computercraft.api.network.PacketNetwork;
import dan200.computercraft.shared.peripheral.modem.ModemPeripheral;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * CC: Tweaked's wired modem also lists and calls remote peripherals, but this one cannot.
 */
public class WiredModemPeripheral extends ModemPeripheral {
    public WiredModemPeripheral(BlockEntity owner) { super(owner); }

    @Override protected PacketNetwork getNetwork() { return new WiredNetwork((BlockEntity) getTarget()); }
    @Override public Level getLevel() { return ((BlockEntity) getTarget()).getLevel(); }
    @Override public Vec3 getPosition() { return Vec3.atCenterOf(((BlockEntity) getTarget()).getBlockPos()); }
    @Override public double getRange() { return 0; }
    @Override public boolean isInterdimensional() { return false; }
}
