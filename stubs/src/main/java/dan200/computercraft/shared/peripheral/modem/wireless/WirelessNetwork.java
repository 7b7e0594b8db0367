// Stand-in for CC: Tweaked's wireless network, one per server: delivers within the larger of the
// two ranges in one level, and across levels when either end is interdimensional.
package dan200.computercraft.shared.peripheral.modem.wireless;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketNetwork;
import dan200.computercraft.api.network.PacketReceiver;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WirelessNetwork implements PacketNetwork {
    private static WirelessNetwork current = new WirelessNetwork();
    private final Set<PacketReceiver> receivers = new LinkedHashSet<>();

    public static WirelessNetwork get() { return current; }
    /** A new server starts with an empty network. */
    public static void reset() { current = new WirelessNetwork(); }

    @Override public synchronized void addReceiver(PacketReceiver receiver) { receivers.add(receiver); }
    @Override public synchronized void removeReceiver(PacketReceiver receiver) { receivers.remove(receiver); }

    @Override
    public void transmitSameDimension(Packet packet, double range) { send(packet, range, false); }

    @Override
    public void transmitInterdimensional(Packet packet) { send(packet, 0, true); }

    private void send(Packet packet, double range, boolean interdimensional) {
        List<PacketReceiver> targets;
        synchronized (this) { targets = List.copyOf(receivers); }
        for (PacketReceiver receiver : targets) {
            if (receiver == packet.sender()) continue;
            boolean either = interdimensional || receiver.isInterdimensional();
            if (receiver.getLevel() == packet.sender().getLevel()) {
                double distance = receiver.getPosition().distanceTo(packet.sender().getPosition());
                if (either || distance <= Math.max(range, receiver.getRange())) receiver.receiveSameDimension(packet, distance);
            } else if (either) receiver.receiveDifferentDimension(packet);
        }
    }
}
