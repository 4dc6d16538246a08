package dev.cloak.mc.cosmetic;

import dev.cloak.common.api.ApiModels;

import java.util.List;

import net.minecraft.resources.Identifier;

/** A fully resolved aura for one entity: the billboard sheet plus its layers. */
public record AuraDraw(Identifier texture, SpriteMesh[] sprites, List<ApiModels.AuraLayer> layers) {}
