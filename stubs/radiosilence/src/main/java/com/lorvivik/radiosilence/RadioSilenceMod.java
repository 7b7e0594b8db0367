// Stand-in for the companion mod radiosilence: registers its acoustic modem.
package com.lorvivik.radiosilence;

import com.lorvivik.radiosilence.block.AcousticModemBlock;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("radiosilence")
public final class RadioSilenceMod {
    public RadioSilenceMod(IEventBus modBus, ModContainer container) {
        BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("radiosilence", "acoustic_modem"),
                new AcousticModemBlock());
    }
}
