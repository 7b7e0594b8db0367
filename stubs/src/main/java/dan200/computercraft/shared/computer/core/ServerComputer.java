// Stand-in for CC: Tweaked's ServerComputer: a running computer with its Lua APIs and peripherals.
// Instead of a terminal, the host calls its functions and prints the events it queues.
package dan200.computercraft.shared.computer.core;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.component.ComputerComponent;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.ILuaAPI;
import dan200.computercraft.api.lua.ILuaAPIFactory;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class ServerComputer implements IComputerSystem {
    /** Where queued events are shown; the host points it at its console. */
    public static Consumer<String> events = System.out::println;
    private final int id;
    private final ServerLevel level;
    private final BlockPos position;
    private final Map<String, ILuaAPI> apis = new LinkedHashMap<>();
    private final Map<Direction, IPeripheral> peripherals = new EnumMap<>(Direction.class);
    private final Map<Direction, Access> accesses = new EnumMap<>(Direction.class);

    public ServerComputer(ServerLevel level, BlockPos position, int id) {
        this.id = id;
        this.level = level;
        this.position = position;
        for (ILuaAPIFactory factory : ComputerCraftAPI.getAPIFactories()) {
            ILuaAPI api = factory.create(this);
            if (api != null) for (String name : api.getNames()) apis.put(name, api);
        }
    }

    @Override public int getID() { return id; }
    @Override public ServerLevel getLevel() { return level; }
    @Override public BlockPos getPosition() { return position; }
    @Override public <T> T getComponent(ComputerComponent<T> component) { return null; }
    public Map<String, ILuaAPI> getAPIs() { return apis; }
    public IPeripheral getPeripheral(Direction side) { return peripherals.get(side); }

    /** A player may use it while within eight blocks of its centre. */
    public boolean checkUsable(Entity player) {
        return player.level() == level && player.distanceToSqr(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5) <= 64;
    }

    /** Attaches the peripheral on a side (detaching the previous one); null leaves it empty. */
    public void setPeripheral(Direction side, IPeripheral peripheral) {
        IPeripheral old = peripherals.get(side);
        if (old == peripheral) return;
        Access access = accesses.computeIfAbsent(side, Access::new);
        if (old != null) {
            peripherals.remove(side);
            old.detach(access);
        }
        if (peripheral != null) {
            peripherals.put(side, peripheral);
            peripheral.attach(access);
        }
    }

    public void queueEvent(String event, Object... arguments) {
        // CC: Tweaked hands events to the running Lua program, while this stub only prints them,
        // with each argument shown as Lua would.
        StringBuilder line = new StringBuilder("[computer ").append(id).append("] ").append(event);
        for (Object argument : arguments) line.append(' ').append(LuaValues.show(argument));
        events.accept(line.toString());
    }

    private final class Access implements IComputerAccess {
        private final Direction side;

        Access(Direction side) { this.side = side; }

        /**
         * Gives a world direction's name, such as north or up, while CC: Tweaked names a
         * computer's sides relative to it: top, bottom, front, back, left, right.
         */
        @Override public String getAttachmentName() { return side.getName(); }
        @Override public void queueEvent(String event, Object... arguments) { ServerComputer.this.queueEvent(event, arguments); }
    }
}
