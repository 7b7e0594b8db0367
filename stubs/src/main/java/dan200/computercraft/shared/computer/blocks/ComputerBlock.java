// Stand-in for CC: Tweaked's computer block.
package dan200.computercraft.shared.computer.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ComputerBlock extends Block {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ComputerBlockEntity(pos, state); }
}
