/* Stand-in for Minecraft's Identifier (namespace:path resource name), with the real character rules. */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public static Identifier parse(String id) {
        int i = id.indexOf(':');
        // ":stone" throws here, since its namespace is empty; Minecraft reads it as
        // minecraft:stone.
        return i < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, i), id.substring(i + 1));
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
