/* Stand-in for Minecraft's AvatarRenderer: draws players with the wide or slim PlayerModel plus the cape layer. */
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

/**
 * Adds only the cape layer; the game's player renderer also adds armor, held-item, elytra, ears
 * and parrot layers, among others.
 */
public class AvatarRenderer extends LivingEntityRenderer<AbstractClientPlayer, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel(PlayerModel.createLayer(slim).bakeRoot()));
        addLayer(new CapeLayer(this));
    }

    @Override
    public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    @Override
    public void extractRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.skin = player.getSkin();
        state.id = player.getId();
        // The player's "cape" skin-part option; every skin part is shown in the stand-in.
        state.showCape = true;
        state.isSpectator = player.isSpectator();
        state.chestEquipment = player.getChestItem();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) { return state.skin.body().texturePath(); }
}
