package dev.cloak.mc.cosmetic;

import dev.cloak.common.api.ApiModels;

import net.minecraft.resources.Identifier;

/** A fully resolved hat for one entity: mesh + atlas texture + the user's placement. */
public record HatDraw(Identifier texture, HatMesh mesh, ApiModels.Render render) {}
