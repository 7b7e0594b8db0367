// Stand-in for CC: Tweaked's ComputerComponents. Stationary computers have none of them.
package dan200.computercraft.api.component;

public final class ComputerComponents {
    public static final ComputerComponent<Object> TURTLE = new ComputerComponent<>("turtle");
    public static final ComputerComponent<Object> POCKET = new ComputerComponent<>("pocket");
    public static final ComputerComponent<Object> ADMIN_COMPUTER = new ComputerComponent<>("admin_computer");

    private ComputerComponents() {}
}
