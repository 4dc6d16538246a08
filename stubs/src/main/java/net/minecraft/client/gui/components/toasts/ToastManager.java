/* Stand-in for Minecraft's ToastManager: toasts are printed (see SystemToast), so it holds nothing. */
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}
