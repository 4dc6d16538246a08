/* Stand-in for Brigadier's CommandSyntaxException: a parse or dispatch failure with a message. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
