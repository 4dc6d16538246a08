package dev.cloak.mc.cosmetic;

import dev.cloak.common.api.ApiModels;

import net.minecraft.resources.Identifier;

/** Wings ready to draw: texture, mesh and render settings. */
public record WingsDraw(Identifier texture, SpriteMesh mesh, ApiModels.Render render) {
}
