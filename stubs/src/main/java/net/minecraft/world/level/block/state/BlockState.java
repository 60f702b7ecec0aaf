package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for the game's BlockState, with the three blocks the stand-in world knows.
 */
public enum BlockState {
	AIR(VoxelShape.EMPTY),
	STONE(new VoxelShape(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D))),
	SLAB(new VoxelShape(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 0.5D, 1.0D)));

	private final VoxelShape collisionShape;

	BlockState(VoxelShape collisionShape) {
		this.collisionShape = collisionShape;
	}

	/**
	 * The shape, within the block's own cube, that entities can't pass.
	 */
	public VoxelShape getCollisionShape(Level level, BlockPos pos) {
		return collisionShape;
	}
}
