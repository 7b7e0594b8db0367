/*
 * Watches End portal destination lookups. When one yields a transition, it passes the origin
 * level, entity, entry position and that transition to BackboneRuntime.endPortalUsed.
 */
package com.lorvivik.ccbackbone.mixin;

import com.lorvivik.ccbackbone.BackboneRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.portal.DimensionTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EndPortalBlock.class)
public abstract class EndPortalLinkMixin {
    @Inject(method = "getPortalDestination", at = @At("RETURN"))
    private void ccbackbone$rememberDestination(ServerLevel origin, Entity entity, BlockPos originPosition, CallbackInfoReturnable<DimensionTransition> callback) {
        // The hook runs at return, so the transition is already computed. A null result is not
        // recorded.
        if (callback.getReturnValue() != null)
            BackboneRuntime.endPortalUsed(origin, entity, originPosition, callback.getReturnValue());
    }
}
