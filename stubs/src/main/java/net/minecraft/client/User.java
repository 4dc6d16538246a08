/* Stand-in for Minecraft's User: the signed-in account. */
package net.minecraft.client;

import java.util.UUID;

/**
 * Unlike Minecraft's User, it holds only three values.
 */
public class User {
    private final String name;
    private final UUID id;
    private final String accessToken;

    public User(String name, UUID id, String accessToken) {
        this.name = name;
        this.id = id;
        this.accessToken = accessToken;
    }

    public String getName() { return name; }

    public UUID getProfileId() { return id; }

    public String getAccessToken() { return accessToken; }
}
