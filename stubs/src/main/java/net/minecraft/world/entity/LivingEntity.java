/* Stand-in for Minecraft's LivingEntity: body rotation and the chest item. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    private ItemStack chest = ItemStack.EMPTY;

    protected LivingEntity(UUID uuid) { super(uuid); }

    public ItemStack getChestItem() { return chest; }

    public void setChestItem(ItemStack stack) { chest = stack; }
}
