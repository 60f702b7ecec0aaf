/*
 * Lets each player opt out of picking things up: /carry on removes an entity tag from the caller,
 * /carry off adds it, and bare /carry reports the current state. disabled() is how the carry
 * handler reads that tag.
 */
package dev.lanverio.servercarry;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class PersonalCarry {
	private static final String DISABLED = "archeon.carry.off";

	static boolean disabled(ServerPlayer player) {
		return player.entityTags().contains(DISABLED);
	}

	/**
	 * Only sources backed by a player pass the requires check, so getPlayerOrException in the
	 * handlers is never reached from the console.
	 */
	static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("carry")
			.requires(source -> source.getPlayer() != null)
			.executes(context -> report(context.getSource(), context.getSource().getPlayerOrException()))
			.then(Commands.literal("on").executes(context -> {
				CommandSourceStack source = context.getSource();
				ServerPlayer player = source.getPlayerOrException();
				player.removeTag(DISABLED);
				return report(source, player);
			}))
			.then(Commands.literal("off").executes(context -> {
				CommandSourceStack source = context.getSource();
				ServerPlayer player = source.getPlayerOrException();
				player.addTag(DISABLED);
				return report(source, player);
			})));
	}

	private static int report(CommandSourceStack source, ServerPlayer player) {
		String state = disabled(player) ? "выключен" : "включен";
		source.sendSuccess(() -> Component.literal("Carry: " + state), false);
		return 1;
	}
}
