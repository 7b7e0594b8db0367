// Stand-in for CC: Tweaked's IPeripheral.
package dan200.computercraft.api.peripheral;

public interface IPeripheral {
    default void attach(IComputerAccess computer) {}
    default void detach(IComputerAccess computer) {}
    default Object getTarget() { return null; }
}
