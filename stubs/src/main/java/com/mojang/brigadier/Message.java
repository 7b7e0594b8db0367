// Stand-in for Mojang's brigadier: written from its callers in this project, not from its sources.
package com.mojang.brigadier;

/** A piece of text carried by a command error; Minecraft's chat components implement it. */
public interface Message {
    String getString();
}
