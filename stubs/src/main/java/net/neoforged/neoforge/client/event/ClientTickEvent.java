/* Stand-in for NeoForge's ClientTickEvent: only the end-of-tick Post. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
	public static final class Post extends ClientTickEvent {
	}
}
