/* Stand-in for Minecraft's CommandSourceStack (the Forge/NeoForge command source): replies print as chat. */
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        System.out.println("[chat] " + message.get().getString());
    }

    public void sendFailure(Component message) {
        System.out.println("[chat] ERROR: " + message.getString());
    }
}
