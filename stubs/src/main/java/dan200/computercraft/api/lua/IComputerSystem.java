// Stand-in for CC: Tweaked's IComputerSystem: what an API factory learns of its computer.
package dan200.computercraft.api.lua;

import dan200.computercraft.api.component.ComputerComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface IComputerSystem {
    ServerLevel getLevel();
    BlockPos getPosition();
    int getID();
    <T> T getComponent(ComputerComponent<T> component);
}
