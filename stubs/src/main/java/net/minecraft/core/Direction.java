package net.minecraft.core;

/**
 * Stand-in for the game's Direction, of which the mod uses only the axes.
 */
public final class Direction {
	private Direction() {
	}

	public enum Axis {
		X, Y, Z
	}
}
