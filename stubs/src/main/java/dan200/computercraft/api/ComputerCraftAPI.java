// Stand-in for CC: Tweaked's ComputerCraftAPI: the Lua API factories that computers are given.
package dan200.computercraft.api;

import dan200.computercraft.api.lua.ILuaAPIFactory;
import java.util.ArrayList;
import java.util.List;

public final class ComputerCraftAPI {
    private static final List<ILuaAPIFactory> FACTORIES = new ArrayList<>();

    private ComputerCraftAPI() {}

    public static void registerAPIFactory(ILuaAPIFactory factory) { FACTORIES.add(factory); }
    public static List<ILuaAPIFactory> getAPIFactories() { return FACTORIES; }
}
