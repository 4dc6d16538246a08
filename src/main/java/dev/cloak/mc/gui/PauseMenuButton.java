package dev.cloak.mc.gui;

import dev.cloak.mc.CloakClient;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * Puts a Cloak button in the pause menu, to the left of vanilla's "Back to Game" button, which
 * opens the Cloak menu.
 */
public final class PauseMenuButton {
    private PauseMenuButton() {
    }

    public static final Identifier ICON = Identifier.fromNamespaceAndPath("cloak", "icon/cape");

    /** Screen-init events seen so far, whichever loader posted them; the self-test reads it. */
    public static int initEvents;

    /**
     * Called by each loader after a screen's init, with the screen's listeners and the loader's
     * way of adding a widget to it.
     */
    public static void onScreenInit(final Screen screen, final List<? extends GuiEventListener> listeners,
                                    final Consumer<AbstractWidget> adder) {
        initEvents++;
        // Only the pause menu gets the button, and only once the client instance exists, because
        // the button's action opens its menu.
        if (!(screen instanceof PauseScreen) || CloakClient.get() == null) return;

        AbstractWidget anchor = null;
        // The anchor is found by its translation key rather than by position, so it still matches
        // when other buttons are added or reordered.
        for (final GuiEventListener listener : listeners) {
            if (listener instanceof AbstractWidget widget
                    && widget.getMessage().getContents() instanceof TranslatableContents t
                    && "menu.returnToGame".equals(t.getKey())) {
                anchor = widget;
                break;
            }
        }
        if (anchor == null) return; // unknown pause-menu layout - stay out of the way

        final SpriteIconButton button = SpriteIconButton.builder(
                        Component.translatable("cloak.button.capes"), b -> CloakClient.openMenu(), true)
                .sprite(ICON, 16, 16)
                .size(20, 20)
                .withTootip()
                .build();
        // Placed 24 pixels left of the anchor: the 20-pixel button plus a 4-pixel gap, on the same
        // row.
        button.setPosition(anchor.getX() - 24, anchor.getY());

        // Adding through the loader is what makes the button drawn and clickable.
        adder.accept(button);
    }
}
