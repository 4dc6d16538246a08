/* Stand-in for Minecraft's PauseScreen: Back to Game, Options (inert here) and Disconnect (leaves the world). */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int cx = width / 2, y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> onClose()).bounds(cx - 102, y, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> { }).bounds(cx - 102, y + 24, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.disconnect"), b -> {
            // This only clears the level and player and closes, where the game disconnects and
            // opens the title screen.
            minecraft.level = null;
            minecraft.player = null;
            onClose();
        }).bounds(cx - 102, y + 48, 204, 20).build());
    }
}
