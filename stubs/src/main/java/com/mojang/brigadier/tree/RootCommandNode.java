// Stand-in for Brigadier's root node: the nameless parent of all registered commands.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super("", null, source -> true, null); }
}
