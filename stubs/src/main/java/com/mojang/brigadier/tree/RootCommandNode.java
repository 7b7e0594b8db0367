// Stand-in for Mojang's brigadier: written from its callers in this project, not from its sources.
package com.mojang.brigadier.tree;

/** The nameless root of a dispatcher's tree. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true, null);
    }

    @Override public String getName() { return ""; }
}
