/* Stand-in for Minecraft's ChatFormatting: the text colours and styles the mod applies. */
package net.minecraft;

public enum ChatFormatting { AQUA, BOLD, DARK_GRAY, GOLD, GRAY, GREEN, RED, WHITE, YELLOW }
