/* Stand-in for Minecraft's PlayerModelType: wide (Steve) or slim (Alex) arms. */
package net.minecraft.world.entity.player;

public enum PlayerModelType { WIDE, SLIM }
