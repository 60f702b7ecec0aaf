package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

/**
 * Stand-in for the game's CommandSourceStack: who runs a command (a player, or the console when
 * player is null), with what permissions, and where the answer goes.
 */
public final class CommandSourceStack {
	private final MinecraftServer server;
	private final ServerPlayer player;
	private final PermissionSet permissions;

	public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions) {
		this.server = server;
		this.player = player;
		this.permissions = permissions;
	}

	public MinecraftServer getServer() {
		return server;
	}

	public ServerPlayer getPlayer() {
		return player;
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (player == null) {
			throw new CommandSyntaxException("A player is required to run this command here");
		}
		return player;
	}

	public PermissionSet permissions() {
		return permissions;
	}

	/**
	 * Answers in the chat of the player who ran the command, or on the console; the stand-in has
	 * no other admins to tell, so allowLogging changes nothing.
	 */
	public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
		if (player != null) {
			player.sendSystemMessage(message.get(), false);
		} else {
			server.log("[Server] " + message.get().getString());
		}
	}
}
