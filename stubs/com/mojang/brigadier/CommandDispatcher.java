// Stand-in for Brigadier's CommandDispatcher: keeps the literal/argument tree and runs typed lines.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
	private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

	public void register(LiteralArgumentBuilder<S> command) {
		root.then(command);
	}

	/** Words are matched against literals first, then arguments; a node the source may not use is unknown. */
	public int execute(String input, S source) throws CommandSyntaxException {
		ArgumentBuilder<S, ?> node = root;
		Map<String, Object> arguments = new HashMap<>();
		// Splits on whitespace, so no argument spans words; Brigadier reads with a StringReader
		// that allows quoted and greedy strings.
		for (String word : input.strip().split("\\s+")) {
			node = child(node.getArguments(), word, source, arguments);
			if (node == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		}
		if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
		return node.getCommand().run(new CommandContext<>(source, arguments));
	}

	private ArgumentBuilder<S, ?> child(List<ArgumentBuilder<S, ?>> children, String word, S source,
			Map<String, Object> arguments) throws CommandSyntaxException {
		for (ArgumentBuilder<S, ?> child : children)
			if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
					&& child.getRequirement().test(source)) return child;
		// Takes the first usable argument child without backtracking; Brigadier tries every
		// argument child and keeps the best parse.
		for (ArgumentBuilder<S, ?> child : children)
			if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
				arguments.put(argument.getName(), argument.getType().parse(word));
				return child;
			}
		return null;
	}
}
