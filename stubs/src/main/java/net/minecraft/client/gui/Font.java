/* Stand-in for Minecraft's Font: every character is 6 pixels wide. */
package net.minecraft.client.gui;

public class Font {
    /**
     * Fixed 6 pixels per character; the game's glyph widths vary.
     */
    public int width(String text) { return text.codePointCount(0, text.length()) * 6; }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(maxWidth / 6, text.codePointCount(0, text.length())));
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
