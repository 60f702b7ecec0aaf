package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for the game's ServerPlayer: a named player in a server level, without admin
 * permission, whose messages the server prints.
 */
public final class ServerPlayer extends Player {
	private final String name;
	private boolean spectator;

	public ServerPlayer(ServerLevel level, String name) {
		super(level);
		this.name = name;
	}

	@Override
	public ServerLevel level() {
		return (ServerLevel) super.level();
	}

	public String getScoreboardName() {
		return name;
	}

	public boolean isSpectator() {
		return spectator;
	}

	public void setSpectator(boolean spectator) {
		this.spectator = spectator;
	}

	/**
	 * Shows the message in the player's chat, or on the action bar when overlay is set.
	 */
	public void sendSystemMessage(Component message, boolean overlay) {
		level().getServer().log("[" + name + (overlay ? ", action bar" : "") + "] " + message.getString());
	}

	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(level().getServer(), this, permission -> false);
	}
}
