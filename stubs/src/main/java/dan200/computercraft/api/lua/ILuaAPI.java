// Stand-in for CC: Tweaked's ILuaAPI: an object whose @LuaFunction methods become Lua globals.
package dan200.computercraft.api.lua;

public interface ILuaAPI {
    String[] getNames();
}
