/* Stand-in for Minecraft's SystemToast: addOrUpdate prints "[toast] <title> - <message>". */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private SystemToast() {
    }

    /**
     * Manager and id are ignored; no in-place update.
     */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        System.out.println("[toast] " + title.getString() + " - " + message.getString());
    }

    public static class SystemToastId {
        public SystemToastId(long displayTime) {
        }
    }
}
