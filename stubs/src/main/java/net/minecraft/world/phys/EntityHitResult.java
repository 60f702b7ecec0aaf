package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/**
 * Stand-in for the game's EntityHitResult: the entity a use aims at.
 */
public record EntityHitResult(Entity entity) {
}
