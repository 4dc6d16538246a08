/* Stand-in for Fabric API's KeyMappingHelper: registering appends the key to the options' key list. */
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

public final class KeyMappingHelper {
	private KeyMappingHelper() {
	}

	public static KeyMapping registerKeyMapping(KeyMapping key) {
		Options o = Minecraft.getInstance().options;
		// No duplicate check; Fabric API throws when a key mapping is registered twice.
		o.keyMappings = Arrays.copyOf(o.keyMappings, o.keyMappings.length + 1);
		o.keyMappings[o.keyMappings.length - 1] = key;
		return key;
	}
}
