// Stand-in for CC: Tweaked's block registrations, under the game's ids.
package dan200.computercraft.shared;

import dan200.computercraft.shared.computer.blocks.ComputerBlock;
import dan200.computercraft.shared.peripheral.modem.wired.CableBlock;
import dan200.computercraft.shared.peripheral.modem.wired.WiredModemFullBlock;
import dan200.computercraft.shared.peripheral.modem.wireless.WirelessModemBlock;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class ModRegistry {
    public static final Block COMPUTER_NORMAL = register("computer_normal", new ComputerBlock());
    /**
     * Both computers get the same ComputerBlock here, while in CC: Tweaked the advanced one is a
     * distinct, colour-capable kind.
     */
    public static final Block COMPUTER_ADVANCED = register("computer_advanced", new ComputerBlock());
    public static final Block WIRELESS_MODEM_NORMAL = register("wireless_modem_normal", new WirelessModemBlock(false));
    public static final Block WIRELESS_MODEM_ADVANCED = register("wireless_modem_advanced", new WirelessModemBlock(true));
    public static final Block CABLE = register("cable", new CableBlock());
    public static final Block WIRED_MODEM_FULL = register("wired_modem_full", new WiredModemFullBlock());

    private ModRegistry() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("computercraft", name), block);
    }
}
