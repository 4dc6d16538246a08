/* Stand-in for Minecraft's HumanoidRenderState: the worn chest and head items. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends LivingEntityRenderState {
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack headEquipment = ItemStack.EMPTY;
}
