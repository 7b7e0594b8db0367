// Stand-in for brigadier's RootCommandNode.
package com.mojang.brigadier.tree;

/** The nameless root of a dispatcher's tree. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true, null);
    }

    @Override public String getName() { return ""; }
}
