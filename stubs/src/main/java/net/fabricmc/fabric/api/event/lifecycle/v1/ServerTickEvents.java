package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Fabric API's ServerTickEvents: fired by the server before each tick's work.
 */
public final class ServerTickEvents {
	public static final Event<StartTick> START_SERVER_TICK = new Event<>(listeners -> server -> listeners.forEach(listener -> listener.onStartTick(server)));

	private ServerTickEvents() {
	}

	@FunctionalInterface
	public interface StartTick {
		void onStartTick(MinecraftServer server);
	}
}
