package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for the game's play connection of one player; only its end is played here.
 */
public final class ServerGamePacketListenerImpl {
	public final ServerPlayer player;
	private final MinecraftServer server;

	public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
		this.server = server;
		this.player = player;
	}

	/**
	 * The mods hear of the disconnect first, as in the game; then the player leaves the player list
	 * and the level.
	 */
	public void onDisconnect() {
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
		server.getPlayerList().getPlayers().remove(player);
		player.discard();
	}
}
