/* Stand-in for Minecraft's EditBox: a text field; while focused, typed characters append (up to the max length)
 * and Backspace (259) deletes the last one. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component narration) { super(x, y, width, height, narration); }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value.length() > maxLength ? value.substring(0, maxLength) : value; }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !active || Character.isISOControl(event.codepoint())) return false;
        String c = Character.toString(event.codepoint());
        // There is no cursor or selection, unlike the game's field, so insertion is always at the
        // end.
        if (value.length() + c.length() <= maxLength) value += c;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace is handled; arrows, Delete and shortcuts do nothing here.
        if (!isFocused() || !active || event.key() != 259) return false;
        if (!value.isEmpty()) value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        return true;
    }

    @Override
    protected void extractWidget(GuiGraphicsExtractor g) {
        String shown = value.isEmpty() && hint != null ? hint.getString() : value;
        g.text(Minecraft.getInstance().font, shown, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
