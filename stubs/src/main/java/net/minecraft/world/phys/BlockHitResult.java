package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/**
 * Stand-in for the game's BlockHitResult: the block a use aims at.
 */
public record BlockHitResult(BlockPos blockPos) {
}
