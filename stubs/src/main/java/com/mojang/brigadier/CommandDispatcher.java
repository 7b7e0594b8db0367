// Stand-in for brigadier's CommandDispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree and runs input against it. Input is taken word by word from the root:
 * a visible literal child matching the exact word wins, else visible argument children are
 * tried in order. A node with a redirect continues at its target's children. When all input is
 * consumed, the last matched node's command runs.
 */
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(
            new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(
            new LiteralMessage("Incorrect argument for command"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the literal under the root, merging into an existing literal of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    /**
     * Errors: a word that no visible child accepts gives "Unknown or incomplete command, see below
     * for error" at the word's start, or, when argument children refused it, their error if only
     * one was tried and "Incorrect argument for command" if several were. Input that ends at a
     * node without a command gives "Unknown or incomplete command, ..." at the end of the input.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) reader.skip(); // the separator, checked when the previous word ended
            if (!reader.canRead() || reader.peek() == ARGUMENT_SEPARATOR_CHAR) {
                throw UNKNOWN_COMMAND.createWithContext(reader);
            }
            CommandNode<S> scope = node.getRedirect() != null ? node.getRedirect() : node;
            node = parseWord(scope, reader, source, arguments);
        }
        Command<S> command = node.getCommand();
        if (command == null) throw UNKNOWN_COMMAND.createWithContext(reader);
        return command.run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> parseWord(CommandNode<S> scope, StringReader reader, S source,
                                     Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        String remaining = reader.getRemaining();
        int end = remaining.indexOf(ARGUMENT_SEPARATOR_CHAR);
        String word = end < 0 ? remaining : remaining.substring(0, end);
        for (CommandNode<S> child : scope.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().equals(word)
                    && child.canUse(source)) {
                reader.setCursor(start + word.length());
                return child;
            }
        }
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : scope.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
            StringReader attempt = new StringReader(reader);
            Object value;
            try {
                value = argument.getType().parse(attempt);
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            } catch (RuntimeException e) {
                errors.add(new CommandSyntaxException(
                        new LiteralMessage("Could not parse command: " + e.getMessage()), reader.getString(), start));
                continue;
            }
            if (attempt.canRead() && attempt.peek() != ARGUMENT_SEPARATOR_CHAR) {
                errors.add(UNKNOWN_ARGUMENT.createWithContext(attempt));
                continue;
            }
            arguments.put(argument.getName(), value);
            reader.setCursor(attempt.getCursor());
            return child;
        }
        if (errors.size() == 1) throw errors.get(0);
        throw (errors.isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
    }
}
