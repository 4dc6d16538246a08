/* Stand-in for Minecraft's ConfirmLinkScreen: instead of asking and opening a browser, prints "[link] <uri>". */
package net.minecraft.client.gui.screens;

import java.net.URI;

public class ConfirmLinkScreen {
    private ConfirmLinkScreen() {
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri) { System.out.println("[link] " + uri); }
}
