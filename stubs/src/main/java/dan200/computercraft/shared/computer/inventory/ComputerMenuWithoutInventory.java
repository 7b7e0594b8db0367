// Stand-in for CC: Tweaked's computer screen menu: the computer a player has open.
package dan200.computercraft.shared.computer.inventory;

import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.menu.ComputerMenu;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ComputerMenuWithoutInventory extends AbstractContainerMenu implements ComputerMenu {
    private final ServerComputer computer;

    public ComputerMenuWithoutInventory(ServerComputer computer) { this.computer = computer; }

    @Override public ServerComputer getComputer() { return computer; }
}
