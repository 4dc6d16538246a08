/* Stand-in for Minecraft's SpriteIconButton: a button drawn as a GUI sprite, its label optionally hidden. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
    private final Identifier sprite;
    private final boolean textHidden;

    private SpriteIconButton(int width, int height, Component message, OnPress onPress, Identifier sprite, boolean textHidden) {
        super(0, 0, width, height, message, onPress);
        this.sprite = sprite;
        this.textHidden = textHidden;
    }

    public static Builder builder(Component message, OnPress onPress, boolean textHidden) { return new Builder(message, onPress, textHidden); }

    @Override
    protected void extractWidget(GuiGraphicsExtractor g) {
        g.blitSprite(sprite, getX(), getY(), width, height);
        if (!textHidden) super.extractWidget(g);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private final boolean textHidden;
        private Identifier sprite;
        private int width = 150, height = 20;
        private boolean tooltip;

        Builder(Component message, OnPress onPress, boolean textHidden) {
            this.message = message;
            this.onPress = onPress;
            this.textHidden = textHidden;
        }

        /**
         * The sprite's width and height are ignored, and drawing covers the whole button, whereas
         * the game centres a sprite of this size over a button background.
         */
        public Builder sprite(Identifier sprite, int spriteWidth, int spriteHeight) {
            this.sprite = sprite;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder withTootip() {
            tooltip = true;
            return this;
        }

        public SpriteIconButton build() {
            SpriteIconButton b = new SpriteIconButton(width, height, message, onPress, sprite, textHidden);
            if (tooltip) b.setTooltip(Tooltip.create(message));
            return b;
        }
    }
}
