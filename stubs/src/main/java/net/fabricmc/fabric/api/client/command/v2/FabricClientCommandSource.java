/* Stand-in for Fabric API's FabricClientCommandSource: replies go to the chat, printed. */
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
	public void sendFeedback(Component message) {
		System.out.println("[chat] " + message.getString());
	}

	public void sendError(Component message) {
		System.out.println("[chat] ERROR: " + message.getString());
	}
}
