// Stand-in for CC: Tweaked's ComputerComponent: a typed key for what a computer is attached to.
package dan200.computercraft.api.component;

public record ComputerComponent<T>(String name) {}
