/* Stand-in for Minecraft's Services: the Mojang session service; joinServer prints "[session] join <profile> <server id>" instead of calling Mojang. */
package net.minecraft.server;

import java.util.UUID;

public record Services(SessionService sessionService) {
    public static class SessionService {
        public void joinServer(UUID profileId, String accessToken, String serverId) {
            System.out.println("[session] join " + profileId + " " + serverId);
        }
    }
}
