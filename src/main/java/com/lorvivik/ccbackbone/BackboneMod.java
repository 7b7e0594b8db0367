/*
 * Serves as the mod entry point that NeoForge constructs with the mod event bus. It registers four
 * common config files, a ComputerCraft API factory, and listeners for config, server lifecycle,
 * ticks, chunk loads and commands. Config events are routed by comparing spec identity, so each
 * file reloads only its own settings snapshot.
 */
package com.lorvivik.ccbackbone;

import com.mojang.logging.LogUtils;

import dan200.computercraft.api.ComputerCraftAPI;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(BackboneMod.MOD_ID)
public final class BackboneMod {
    public static final String MOD_ID = "ccbackbone";

    public BackboneMod(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, EnderConfig.SPEC, "cc-backbone.toml");
        container.registerConfig(ModConfig.Type.COMMON, BackboneConfig.SPEC, "cc-backbone-network.toml");
        container.registerConfig(ModConfig.Type.COMMON, RadioConfig.SPEC, "cc-backbone-radio.toml");
        container.registerConfig(ModConfig.Type.COMMON, TerminalConfig.SPEC, "cc-backbone-terminal.toml");
        ComputerCraftAPI.registerAPIFactory(StationSetupAPI::create);
        // Initial loading and later reloading share updateConfig, so both apply the same reload
        // logic.
        modBus.addListener(BackboneMod::configLoaded);
        modBus.addListener(BackboneMod::configReloaded);
        modBus.addListener(KeepAlive::registerController);
        // These listeners go on the game event bus, not the mod bus, because server start, stop,
        // ticks, chunk loads and command registration are game events.
        NeoForge.EVENT_BUS.addListener(BackboneRuntime::started);
        NeoForge.EVENT_BUS.addListener(BackboneRuntime::stopped);
        NeoForge.EVENT_BUS.addListener(BackboneRuntime::tick);
        NeoForge.EVENT_BUS.addListener(BackboneRuntime::chunkLoaded);
        NeoForge.EVENT_BUS.addListener(BackboneCommands::register);
    }

    private static void configLoaded(ModConfigEvent.Loading event) { updateConfig(event); }
    private static void configReloaded(ModConfigEvent.Reloading event) { updateConfig(event); }

    /**
     * Specs are compared by reference. Terminal settings only reload their snapshot, while the
     * radio, backbone and Ender specs also call BackboneRuntime.configurationChanged after
     * reloading.
     */
    private static void updateConfig(ModConfigEvent event) {
        if (event.getConfig().getSpec() == TerminalConfig.SPEC) {
            TerminalConfig.reload();
            return;
        }
        if (event.getConfig().getSpec() == RadioConfig.SPEC) {
            RadioConfig.reload(); BackboneRuntime.configurationChanged();
            return;
        }
        if (event.getConfig().getSpec() == BackboneConfig.SPEC) {
            BackboneConfig.reload(); BackboneRuntime.configurationChanged();
            return;
        }
        // Events for any spec other than the four registered here end at this check.
        if (event.getConfig().getSpec() != EnderConfig.SPEC) return;
        EnderConfig.reload();
        BackboneRuntime.configurationChanged();
        // The Ender settings are read after reload so the log line shows the newly applied values.
        EnderConfig.Settings settings = EnderConfig.settings();
        LogUtils.getLogger().info(
                "CC: Chunkless Ender limits: enabled={}, rangeMultiplier={}, weatherproof={}, crossDimension={}",
                settings.enabled(), settings.rangeMultiplier(), settings.weatherproof(), settings.allowCrossDimension());
    }
}
