package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

/**
 * Stand-in for the game's dedicated server: one level, the players online and the commands, with
 * every message it prints handed to the console.
 */
public final class MinecraftServer {
	private final Consumer<String> console;
	private final PlayerList playerList = new PlayerList();
	private final ServerLevel level = new ServerLevel(this);
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	/**
	 * The loaded mods register their commands here, as the game's server does when it starts.
	 */
	public MinecraftServer(Consumer<String> console) {
		this.console = console;
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
	}

	/**
	 * One game tick: the start-of-tick listeners run, then game time goes on.
	 */
	public void tick() {
		ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
		level.tick();
	}

	public ServerLevel overworld() {
		return level;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher() {
		return dispatcher;
	}

	/**
	 * The console's source, which holds every permission.
	 */
	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this, null, permission -> true);
	}

	public void log(String line) {
		console.accept(line);
	}
}
