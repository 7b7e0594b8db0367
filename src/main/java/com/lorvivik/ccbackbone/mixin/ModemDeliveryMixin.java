/*
 * Gates modem packet delivery at the start of both the same-dimension and cross-dimension receive
 * paths, cancelling the receive when the packet is refused. DeliveryPolicy applies only while
 * BackboneRuntime is not forwarding, and BackboneRuntime.receipt then decides for each packet that
 * gets past it.
 */
package com.lorvivik.ccbackbone.mixin;

import com.lorvivik.ccbackbone.BackboneRuntime;
import com.lorvivik.ccbackbone.DeliveryPolicy;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketReceiver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dan200.computercraft.shared.peripheral.modem.ModemPeripheral", remap = false)
public abstract class ModemDeliveryMixin {
    @Inject(method = "receiveSameDimension", at = @At("HEAD"), cancellable = true)
    private void ccbackbone$limitLocalDelivery(Packet packet, double distance, CallbackInfo callback) {
        var receiver = (PacketReceiver) this;
        // The short-circuit order matters: receipt is called only when forwarding is active or the
        // policy accepts the packet at this distance. A policy refusal therefore cancels the
        // receive without ever reaching receipt.
        if ((!BackboneRuntime.forwarding() && !DeliveryPolicy.allowSameDimension(receiver, packet, distance))
                || !BackboneRuntime.receipt(packet, receiver))
            callback.cancel();
    }

    @Inject(method = "receiveDifferentDimension", at = @At("HEAD"), cancellable = true)
    private void ccbackbone$limitDimensionDelivery(Packet packet, CallbackInfo callback) {
        var receiver = (PacketReceiver) this;
        // This follows the same rule as the local path, but the policy check here takes no
        // distance.
        if ((!BackboneRuntime.forwarding() && !DeliveryPolicy.allowDifferentDimension(receiver, packet))
                || !BackboneRuntime.receipt(packet, receiver))
            callback.cancel();
    }
}
