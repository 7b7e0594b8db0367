// Stand-in for CC: Tweaked's ComputerMenu: an open computer screen.
package dan200.computercraft.shared.computer.menu;

import dan200.computercraft.shared.computer.core.ServerComputer;

public interface ComputerMenu {
    ServerComputer getComputer();
}
