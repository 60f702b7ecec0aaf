package net.minecraft.core;

/**
 * Stand-in for the game's BlockPos: the whole-number position of one block.
 */
public record BlockPos(int x, int y, int z) {
	/**
	 * The block that holds the point.
	 */
	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public BlockPos below(int distance) {
		return new BlockPos(x, y - distance, z);
	}

	public int getY() {
		return y;
	}
}
