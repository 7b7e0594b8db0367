// Stand-in for the companion mod's acoustic modem: FACING points at the water it listens to.
package com.lorvivik.radiosilence.block;

import com.lorvivik.ccbackbone.BackboneRuntime;
import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public final class AcousticModemBlock extends Block {
    public AcousticModemBlock() { super(BlockStateProperties.FACING); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Entity(pos, state); }

    public static final class Entity extends BlockEntity {
        private Vec3 last;

        public Entity(BlockPos pos, BlockState state) { super(pos, state); }

        /** Centre of the faced block when it is water in a loaded chunk, else null. */
        public Vec3 waterContact() {
            BlockPos front = getBlockPos().relative(getBlockState().getValue(BlockStateProperties.FACING));
            LevelChunk chunk = level == null ? null : level.getChunkSource().getChunkNow(front.getX() >> 4, front.getZ() >> 4);
            return chunk != null && chunk.getFluidState(front).is(FluidTags.WATER) ? Vec3.atCenterOf(front) : null;
        }

        @Override public void onLoad() { last = waterContact(); changed(); }
        @Override public void setRemoved() { super.setRemoved(); changed(); }

        @Override public void neighborChanged() {
            Vec3 now = waterContact();
            if (!Objects.equals(now, last)) { last = now; changed(); }
        }

        private void changed() { if (level != null) BackboneRuntime.environmentChanged(level.getServer()); }
    }
}
