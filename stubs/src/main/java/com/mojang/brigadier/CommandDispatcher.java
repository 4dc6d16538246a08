/* Stand-in for Brigadier's CommandDispatcher: holds registered trees and really parses space-separated input against them. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
	private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

	public void register(LiteralArgumentBuilder<S> command) {
		roots.add(command);
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		Map<String, Object> args = new HashMap<>();
		ArgumentBuilder<S, ?> node = null;
		String read = "";
		// Input is split on spaces only, with no quoted strings, and the first matching child
		// wins, whereas Brigadier tries each candidate and keeps the best parse.
		for (String token : input.trim().split(" +")) {
			// Literals win over arguments, as in Brigadier.
			ArgumentBuilder<S, ?> next = (node == null ? roots : node.getArguments()).stream()
				.sorted(Comparator.comparing(c -> !(c instanceof LiteralArgumentBuilder)))
				.filter(c -> c.parse(token, args)).findFirst().orElse(null);
			if (next == null) throw new CommandSyntaxException(
				node == null ? "Unknown command: " + token : "Incorrect argument for command: " + read + token);
			node = next;
			read += token + " ";
		}
		if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + read.trim());
		return node.getCommand().run(new CommandContext<>(source, args));
	}
}
