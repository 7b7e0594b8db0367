/*
 * Reworks wireless modem range and dimension behaviour on the server. The shadowed advanced flag
 * marks ender modems for EnderEndpoint. The getRange and isInterdimensional hooks replace the
 * returned values using EnderConfig and RadioConfig settings through DeliveryPolicy. Whenever no
 * rule applies, the original method runs unchanged.
 */
package com.lorvivik.ccbackbone.mixin;

import com.lorvivik.ccbackbone.DeliveryPolicy;
import com.lorvivik.ccbackbone.EnderConfig;
import com.lorvivik.ccbackbone.EnderEndpoint;
import com.lorvivik.ccbackbone.RadioConfig;

import dan200.computercraft.api.network.PacketReceiver;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dan200.computercraft.shared.peripheral.modem.wireless.WirelessModemPeripheral", remap = false)
public abstract class WirelessModemMixin implements EnderEndpoint {
    @Shadow
    @Final
    private boolean advanced;

    @Override
    public boolean ccbackbone$isEnder() {
        return advanced;
    }

    @Inject(method = "getRange()D", at = @At("HEAD"), cancellable = true)
    private void ccbackbone$finiteRange(CallbackInfoReturnable<Double> callback) {
        var config = EnderConfig.settings();
        var self = (PacketReceiver) this;
        // Without a ServerLevel the hook returns early, and the modem's own range calculation is
        // used.
        if (!(self.getLevel() instanceof ServerLevel level)) return;
        // Ender modems take DeliveryPolicy.enderRange when the ender settings are enabled. Normal
        // modems are overridden only when normalRangeOverride is zero or more, so a value of -1
        // keeps the built-in range. Otherwise normalRange receives the modem's height and whether
        // it is both raining and thundering.
        if (advanced && config.enabled()) callback.setReturnValue(DeliveryPolicy.enderRange(level, self.getPosition(), config));
        else if (!advanced && RadioConfig.settings().normalRangeOverride() >= 0)
            callback.setReturnValue(DeliveryPolicy.normalRange(level, self.getPosition().y, level.isRaining() && level.isThundering()));
    }

    @Inject(method = "isInterdimensional()Z", at = @At("HEAD"), cancellable = true)
    private void ccbackbone$dimensionMode(CallbackInfoReturnable<Boolean> callback) {
        var config = EnderConfig.settings();
        // Only enabled ender modems on a server with cross-dimension disabled are forced to report
        // false. All other cases keep the original answer.
        if (advanced && config.enabled() && !config.allowCrossDimension() && ((PacketReceiver) this).getLevel() instanceof ServerLevel)
            callback.setReturnValue(false);
    }
}
