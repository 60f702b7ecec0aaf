package net.minecraft.commands;

/**
 * Stand-in for the game's CommandBuildContext, handed to command registration; the mod reads
 * nothing from it.
 */
public final class CommandBuildContext {
}
