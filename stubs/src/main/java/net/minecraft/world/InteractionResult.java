package net.minecraft.world;

/**
 * Stand-in for the game's InteractionResult: PASS lets the use go on, CONSUME ends it unhandled,
 * SUCCESS_SERVER ends it handled.
 */
public enum InteractionResult {
	PASS,
	CONSUME,
	SUCCESS_SERVER
}
