// Stand-in for Mojang's brigadier: written from its callers in this project, not from its sources.
package com.mojang.brigadier.exceptions;

/** Marker for the kinds of command error. */
public interface CommandExceptionType {
}
