/* Stand-in for NeoForge's RegisterKeyMappingsEvent (mod bus): categories must be new; keys are appended to the options' key list. */
package net.neoforged.neoforge.client.event;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;

public final class RegisterKeyMappingsEvent extends Event {
	private final Options options;
	private final Set<KeyMapping.Category> categories = new HashSet<>();

	public RegisterKeyMappingsEvent(Options options) {
		this.options = options;
	}

	public void registerCategory(KeyMapping.Category category) {
		if (!categories.add(category)) throw new IllegalArgumentException("Key category registered twice: " + category.id());
	}

	public void register(KeyMapping key) {
		options.keyMappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
		options.keyMappings[options.keyMappings.length - 1] = key;
	}
}
