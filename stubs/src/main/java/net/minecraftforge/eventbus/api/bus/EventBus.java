/* Stand-in for Forge EventBus 7's per-event EventBus: listeners of one event type, called in order on post. */
package net.minecraftforge.eventbus.api.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class EventBus<T> {
	private final List<Consumer<T>> listeners = new ArrayList<>();

	public static <T> EventBus<T> create(Class<T> type) {
		return new EventBus<>();
	}

	public void addListener(Consumer<T> listener) {
		listeners.add(listener);
	}

	public void post(T event) {
		listeners.forEach(l -> l.accept(event));
	}
}
