package net.minecraft.server.permissions;

/**
 * Stand-in for the game's Permissions: the names of the permissions a source may hold.
 */
public final class Permissions {
	public static final String COMMANDS_ADMIN = "commands.admin";

	private Permissions() {
	}
}
