/* Stand-in for Minecraft's ItemStack: a named item carrying a set of components. */
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.component.DataComponentType;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air");
    private final String name;
    private final Set<DataComponentType> components;

    public ItemStack(String name, DataComponentType... components) {
        this.name = name;
        this.components = Set.of(components);
    }

    /**
     * Identity only; Minecraft also calls air or zero-count stacks empty.
     */
    public boolean isEmpty() { return this == EMPTY; }

    public boolean has(DataComponentType type) { return components.contains(type); }

    @Override
    public String toString() { return name; }
}
