/* Stand-in for Minecraft's KeyEvent: a key press (key codes are GLFW's, as in the game). */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
