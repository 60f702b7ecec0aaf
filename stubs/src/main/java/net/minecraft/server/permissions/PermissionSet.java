package net.minecraft.server.permissions;

/**
 * Stand-in for the game's PermissionSet: what a command source may do.
 */
@FunctionalInterface
public interface PermissionSet {
	boolean hasPermission(String permission);
}
