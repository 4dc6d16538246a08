/* Stand-in for Fabric API's Event: listeners in order, and an invoker that calls them all. */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
	private final List<T> listeners = new ArrayList<>();
	private final T invoker;

	/** invokerOf builds the one callback that runs every listener of the (live) list it is given. */
	public Event(Function<List<T>, T> invokerOf) {
		invoker = invokerOf.apply(listeners);
	}

	public void register(T listener) {
		listeners.add(listener);
	}

	public T invoker() {
		return invoker;
	}
}
