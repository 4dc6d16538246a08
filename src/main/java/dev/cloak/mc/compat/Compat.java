package dev.cloak.mc.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

/** The few client calls whose shape differs between Minecraft versions, in one place. */
public final class Compat {
    private Compat() {
    }

    /**
     * Null when no screen is open.
     */
    public static Screen currentScreen(Minecraft mc) {
        return mc.screen;
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        mc.setScreen(screen);
    }

    /**
     * Keeping callers on these few methods means a change in Minecraft's client calls touches only
     * this class.
     */
    public static ToastManager toasts(Minecraft mc) {
        return mc.getToastManager();
    }
}
