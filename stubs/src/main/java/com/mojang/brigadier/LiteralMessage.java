// Stand-in for brigadier's LiteralMessage.
package com.mojang.brigadier;

/** A plain-text Message. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) { this.string = string; }
    @Override public String getString() { return string; }
    @Override public String toString() { return string; }
}
