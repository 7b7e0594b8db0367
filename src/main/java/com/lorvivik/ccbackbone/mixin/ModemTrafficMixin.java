/*
 * Adds attachment tracking and outgoing-packet capture to the modem peripheral. Through
 * ModemEndpoint it exposes whether any computer is attached. It tells BackboneRuntime after each
 * attach or detach, and hands each packet the modem transmits, whether local or interdimensional,
 * to BackboneRuntime.submit before the normal network send.
 */
package com.lorvivik.ccbackbone.mixin;

import com.lorvivik.ccbackbone.BackboneRuntime;
import com.lorvivik.ccbackbone.ModemEndpoint;

import dan200.computercraft.api.network.Packet;
import dan200.computercraft.api.network.PacketReceiver;
import dan200.computercraft.api.peripheral.IComputerAccess;

import java.util.Set;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dan200.computercraft.shared.peripheral.modem.ModemPeripheral", remap = false)
public abstract class ModemTrafficMixin implements ModemEndpoint {
    @Shadow
    @Final
    private Set<IComputerAccess> computers;

    @Override
    public boolean ccbackbone$isAttached() {
        // Locks on the computers set itself, so the emptiness check is serialized with any other
        // code that synchronizes on that set.
        synchronized (computers) { return !computers.isEmpty(); }
    }

    /**
     * Injected at TAIL so the computers set already reflects the attach or detach when
     * BackboneRuntime is notified.
     */
    @Inject(method = {"attach", "detach"}, at = @At("TAIL"))
    private void ccbackbone$attachment(IComputerAccess computer, CallbackInfo callback) {
        BackboneRuntime.attachment((PacketReceiver) this);
    }

    /**
     * Observes the packet argument without altering it. Submitting it to BackboneRuntime and
     * returning the same instance lets the original same-dimension send go ahead.
     */
    @ModifyArg(method = "transmit",
            at = @At(value = "INVOKE",
                    target = "Ldan200/computercraft/api/network/PacketNetwork;transmitSameDimension(Ldan200/computercraft/api/network/Packet;D)V"),
            index = 0)
    private Packet ccbackbone$captureLocal(Packet original) {
        BackboneRuntime.submit(original);
        return original;
    }

    /**
     * The same capture for the interdimensional send, which again passes the packet through
     * unchanged.
     */
    @ModifyArg(method = "transmit",
            at = @At(value = "INVOKE",
                    target = "Ldan200/computercraft/api/network/PacketNetwork;transmitInterdimensional(Ldan200/computercraft/api/network/Packet;)V"),
            index = 0)
    private Packet ccbackbone$captureDimensional(Packet original) {
        BackboneRuntime.submit(original);
        return original;
    }
}
