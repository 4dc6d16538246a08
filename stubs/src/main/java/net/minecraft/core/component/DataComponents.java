/* Stand-in for Minecraft's DataComponents: the item components the mod checks. */
package net.minecraft.core.component;

public final class DataComponents {
    public static final DataComponentType GLIDER = new DataComponentType("glider");

    private DataComponents() {
    }
}
