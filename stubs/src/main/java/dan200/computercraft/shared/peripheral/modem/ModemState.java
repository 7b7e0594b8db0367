// Stand-in for CC: Tweaked's ModemState: the channels a modem listens on.
package dan200.computercraft.shared.peripheral.modem;

import java.util.TreeSet;

public class ModemState {
    private final TreeSet<Integer> channels = new TreeSet<>();

    public synchronized boolean isOpen(int channel) { return channels.contains(channel); }
    public synchronized void open(int channel) { channels.add(channel); }
}
