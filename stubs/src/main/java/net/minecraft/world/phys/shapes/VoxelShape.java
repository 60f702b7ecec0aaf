package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Stand-in for the game's VoxelShape: one box, or nothing.
 */
public final class VoxelShape {
	public static final VoxelShape EMPTY = new VoxelShape(null);

	private final AABB bounds;

	public VoxelShape(AABB bounds) {
		this.bounds = bounds;
	}

	public boolean isEmpty() {
		return bounds == null;
	}

	/**
	 * The shape's far side along the axis; an empty shape has none.
	 */
	public double max(Direction.Axis axis) {
		return isEmpty() ? Double.NEGATIVE_INFINITY : bounds.max(axis);
	}

	public AABB bounds() {
		return bounds;
	}
}
