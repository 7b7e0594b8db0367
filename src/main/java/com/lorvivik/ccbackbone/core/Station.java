/*
 * Describes a station by name, group, owner, computer position and ports, with the ports copied
 * into an unmodifiable list at construction. The shorter Port constructor sets acoustic to false.
 */
package com.lorvivik.ccbackbone.core;

import java.util.List;

public record Station(String name, String group, String owner, Position computer, List<Port> ports) {
    public Station {
        ports = List.copyOf(ports);
    }

    public record Port(Position position, boolean wireless, boolean ender, boolean wet,
            double x, double y, double z, double accessRange, boolean acoustic) {
        public Port(Position position, boolean wireless, boolean ender, boolean wet,
                double x, double y, double z, double accessRange) {
            this(position, wireless, ender, wet, x, y, z, accessRange, false);
        }
    }
}
