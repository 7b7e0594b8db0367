// Stand-in for brigadier's Message.
package com.mojang.brigadier;

/** A piece of text carried by a command error; Minecraft's chat components implement it. */
public interface Message {
    String getString();
}
