// Stand-in for CC: Tweaked's CableModemVariant: no modem, or a modem on one face of the cable.
package dan200.computercraft.shared.peripheral.modem.wired;

import net.minecraft.core.Direction;

public enum CableModemVariant {
    NONE(null), DOWN(Direction.DOWN), UP(Direction.UP), NORTH(Direction.NORTH), SOUTH(Direction.SOUTH),
    WEST(Direction.WEST), EAST(Direction.EAST);

    private final Direction facing;

    CableModemVariant(Direction facing) { this.facing = facing; }

    public Direction getFacing() { return facing; }
}
