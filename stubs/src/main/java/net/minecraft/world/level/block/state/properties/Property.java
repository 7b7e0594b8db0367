// Stand-in for Minecraft's block state Property: a name and its allowed values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) { this.name = name; this.values = List.copyOf(values); }

    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }
    public String getName(T value) { return value instanceof Enum<?> e ? e.name().toLowerCase() : value.toString(); }

    /** The value whose name is given, or null when there is none. */
    public T parse(String text) {
        for (T value : values) if (getName(value).equals(text)) return value;
        return null;
    }
}
