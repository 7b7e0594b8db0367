// Stand-in for CC: Tweaked's ModemPeripheral: a modem's channels, its attached computers, and the
// Lua functions open and transmit. It joins its network while attached and delivers what
// it receives on an open channel as modem_message events.
package dan200.computercraft.shared.peripheral.modem;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketNetwork;
import dan200.computercraft.api.network.PacketReceiver;
import dan200.computercraft.api.network.PacketSender;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Lua can call only open and transmit here, while CC: Tweaked's modem also offers close, closeAll,
 * isOpen and isWireless.
 */
public abstract class ModemPeripheral implements IPeripheral, PacketSender, PacketReceiver {
    private final Set<IComputerAccess> computers = new HashSet<>(1);
    private final ModemState state = new ModemState();
    private final BlockEntity owner;
    private PacketNetwork network;

    protected ModemPeripheral(BlockEntity owner) { this.owner = owner; }

    protected abstract PacketNetwork getNetwork();

    public ModemState getModemState() { return state; }
    @Override public Object getTarget() { return owner; }

    @Override
    public void attach(IComputerAccess computer) {
        synchronized (computers) {
            computers.add(computer);
            if (network == null) {
                network = getNetwork();
                network.addReceiver(this);
            }
        }
    }

    @Override
    public void detach(IComputerAccess computer) {
        synchronized (computers) {
            computers.remove(computer);
            if (computers.isEmpty() && network != null) {
                network.removeReceiver(this);
                network = null;
            }
        }
    }

    /** Whether a computer has it attached (and so it is on its network). */
    public boolean isAttached() {
        synchronized (computers) { return !computers.isEmpty(); }
    }

    private static int channel(double value) throws LuaException {
        if (value < 0 || value > 65535 || value != Math.floor(value)) throw new LuaException("Expected number in range 0-65535");
        return (int) value;
    }

    /**
     * No open-channel limit is kept here, while CC: Tweaked refuses to open more than 128 channels
     * on one modem.
     */
    @LuaFunction public final void open(double channel) throws LuaException { state.open(channel(channel)); }

    @LuaFunction
    public final void transmit(double channel, double replyChannel, Object payload) throws LuaException {
        Packet packet = new Packet(channel(channel), channel(replyChannel), payload, this);
        if (network == null) return;
        if (isInterdimensional()) network.transmitInterdimensional(packet);
        else network.transmitSameDimension(packet, getRange());
    }

    @Override
    public void receiveSameDimension(Packet packet, double distance) {
        if (packet.sender() != this && state.isOpen(packet.channel())) deliver(packet, distance);
    }

    @Override
    public void receiveDifferentDimension(Packet packet) {
        if (packet.sender() != this && state.isOpen(packet.channel())) deliver(packet, null);
    }

    private void deliver(Packet packet, Double distance) {
        synchronized (computers) {
            for (IComputerAccess computer : computers) computer.queueEvent("modem_message", computer.getAttachmentName(),
                    packet.channel(), packet.replyChannel(), packet.payload(), distance);
        }
    }
}
