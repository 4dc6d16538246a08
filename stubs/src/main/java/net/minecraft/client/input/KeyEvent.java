/* Stand-in for Minecraft's KeyEvent: a key press (the mod's key codes follow USB HID usage ids). */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
