/* Stand-in for Minecraft's Options: the key mapping list loaders append to. */
package net.minecraft.client;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
