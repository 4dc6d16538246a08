/* Stand-in for Brigadier's StringArgumentType: only the single-word form. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
	private StringArgumentType() {
	}

	public static StringArgumentType word() {
		return new StringArgumentType();
	}

	public static String getString(CommandContext<?> context, String name) {
		return context.getArgument(name, String.class);
	}

	/**
	 * Any token passes, unlike Brigadier's word(), which accepts only 0-9 A-Z a-z _ - . +.
	 */
	@Override
	public String parse(String token) {
		return token;
	}
}
