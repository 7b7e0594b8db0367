/*
 * Reports every server-side block change to BackboneRuntime.blockChanged, with the replaced state
 * and the requested state, after the chunk's block setter returns.
 */
package com.lorvivik.ccbackbone.mixin;

import com.lorvivik.ccbackbone.BackboneRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class ChunkMutationMixin {
    @Inject(method = "setBlockState",
            at = @At("RETURN"))
    private void ccbackbone$changed(BlockPos position, BlockState desired, boolean falling, CallbackInfoReturnable<BlockState> callback) {
        var chunk = (LevelChunk) (Object) this;
        // The hooked method returns the state that was replaced. A null return skips the report,
        // and so does a chunk whose level is not a ServerLevel.
        var previous = callback.getReturnValue();
        if (previous != null && chunk.getLevel() instanceof ServerLevel level)
            BackboneRuntime.blockChanged(level, position, previous, desired);
    }
}
