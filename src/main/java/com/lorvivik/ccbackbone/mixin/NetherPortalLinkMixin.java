/*
 * Reports Nether portal trips to BackboneRuntime.netherPortalUsed once the game has built a
 * transition from a found exit. It passes the entity, entrance position, target level and exit
 * rectangle.
 */
package com.lorvivik.ccbackbone.mixin;

import com.lorvivik.ccbackbone.BackboneRuntime;

import net.minecraft.BlockUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.DimensionTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NetherPortalBlock.class)
public abstract class NetherPortalLinkMixin {
    @Inject(method = "getDimensionTransitionFromExit", at = @At("RETURN"))
    private static void ccbackbone$rememberDestination(Entity entity, BlockPos entrance, BlockUtil.FoundRectangle exit, ServerLevel level,
            DimensionTransition.PostDimensionTransition post, CallbackInfoReturnable<DimensionTransition> callback) {
        // The transition itself is not forwarded; its non-null return only gates the report, so
        // lookups that yield null are ignored.
        if (callback.getReturnValue() != null)
            BackboneRuntime.netherPortalUsed(entity, entrance, level, exit);
    }
}
