/* Stand-in for Fabric API's ClientCommandRegistrationCallback; the registry access argument is not modelled (null). */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
	Event<ClientCommandRegistrationCallback> EVENT = new Event<>(ls -> (d, r) -> ls.forEach(l -> l.register(d, r)));

	void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
