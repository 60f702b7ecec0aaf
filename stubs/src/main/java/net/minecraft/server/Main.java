/*
 * Stands in for the server start with a line-driven console: mods listed as main entrypoints are
 * created and initialized once, then each standard-input line adds players or entities, fires use
 * events, ticks the server or runs a command, and any CommandSyntaxException or runtime error is
 * logged and the loop goes on.
 */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Stand-in for the game's dedicated server start. It loads the mods named by each fabric.mod.json
 * on the class path, as the loader does, then plays the world from console lines on standard
 * input, one action a line (see the README).
 */
public final class Main {
	private final MinecraftServer server = new MinecraftServer(System.out::println);
	private final ServerLevel level = server.overworld();
	private final Map<String, ServerPlayer> players = new HashMap<>();
	private final List<Entity> numbered = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		loadMods();
		Main main = new Main();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.isBlank()) {
				continue;
			}
			try {
				main.run(line.trim());
			} catch (CommandSyntaxException | RuntimeException e) {
				main.server.log("Error: " + e.getMessage());
			}
		}
	}

	/**
	 * Creates each class under entrypoints.main and initializes it as a mod.
	 */
	private static void loadMods() throws Exception {
		Enumeration<URL> manifests = Main.class.getClassLoader().getResources("fabric.mod.json");
		while (manifests.hasMoreElements()) {
			try (Reader reader = new InputStreamReader(manifests.nextElement().openStream(), StandardCharsets.UTF_8)) {
				// Only the main entrypoint list is read and each entry must be a plain class name,
				// whereas Fabric Loader also runs server entrypoints on a dedicated server and
				// accepts entries written as objects with an adapter.
				JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
				if (entrypoints == null || !entrypoints.has("main")) {
					continue;
				}
				for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
					((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
				}
			}
		}
	}

	private void run(String line) throws CommandSyntaxException {
		String[] words = line.split(" +");
		switch (words[0]) {
			case "player" -> {
				ServerPlayer player = new ServerPlayer(level, words[1]);
				place(player, words, 2);
				players.put(words[1], player);
			}
			case "leave" -> {
				new ServerGamePacketListenerImpl(server, player(words[1])).onDisconnect();
				players.remove(words[1]);
			}
			case "mob" -> spawn(new Mob(new EntityType(words[1], 0.6F, 1.95F), level), words, 2);
			case "stand" -> spawn(new ArmorStand(level), words, 1);
			case "block" -> level.setBlock(blockPos(words, 1), BlockState.valueOf(words[4].toUpperCase(Locale.ROOT)));
			case "sneak" -> player(words[1]).setShiftKeyDown(words[2].equals("on"));
			case "hold" -> player(words[1]).setItemInHand(InteractionHand.MAIN_HAND, words[2].equals("empty") ? ItemStack.EMPTY : new ItemStack(words[2], 1));
			case "look" -> {
				player(words[1]).setYRot(Float.parseFloat(words[2]));
				player(words[1]).setXRot(Float.parseFloat(words[3]));
			}
			case "use" -> {
				Entity target = entity(words[2]);
				server.log(UseEntityCallback.EVENT.invoker().interact(player(words[1]), level, hand(words, 3), target, new EntityHitResult(target)).name());
			}
			case "useblock" -> server.log(UseBlockCallback.EVENT.invoker().interact(player(words[1]), level, hand(words, 5), new BlockHitResult(blockPos(words, 2))).name());
			case "ride" -> entity(words[1]).startRiding(entity(words[2]));
			case "kill" -> {
				Entity target = entity(words[1]);
				if (target instanceof ServerPlayer player) {
					player.setHealth(0.0F);
				} else {
					target.discard();
				}
			}
			case "tick" -> {
				for (int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; n > 0; n--) {
					server.tick();
				}
			}
			case "list" -> level.getAllEntities().stream().filter(entity -> !entity.isRemoved()).forEach(entity -> server.log(describe(entity)));
			case "as" -> server.getDispatcher().execute(line.split(" +", 3)[2], player(words[1]).createCommandSourceStack());
			default -> server.getDispatcher().execute(line, server.createCommandSourceStack());
		}
	}

	private void place(Entity entity, String[] words, int at) {
		entity.setPos(Double.parseDouble(words[at]), Double.parseDouble(words[at + 1]), Double.parseDouble(words[at + 2]));
		level.addFreshEntity(entity);
	}

	private void spawn(Entity entity, String[] words, int at) {
		place(entity, words, at);
		numbered.add(entity);
		server.log("#" + numbered.size());
	}

	private String describe(Entity entity) {
		Entity vehicle = entity.getVehicle();
		return String.format(Locale.ROOT, "%s %s %.2f %.2f %.2f noAi=%s noGravity=%s noPhysics=%s vehicle=%s%s",
			name(entity), EntityType.getKey(entity.getType()), entity.getX(), entity.getY(), entity.getZ(),
			entity instanceof Mob mob ? mob.isNoAi() : "-", entity.isNoGravity(), entity.noPhysics,
			vehicle == null ? "-" : name(vehicle), entity instanceof ServerPlayer ? " tags=" + entity.entityTags() : "");
	}

	private String name(Entity entity) {
		return entity instanceof ServerPlayer player ? player.getScoreboardName() : "#" + (numbered.indexOf(entity) + 1);
	}

	private ServerPlayer player(String name) {
		ServerPlayer player = players.get(name);
		if (player == null) {
			throw new IllegalArgumentException("no player " + name);
		}
		return player;
	}

	/**
	 * A target is #N for a spawned entity, or a player's name.
	 */
	private Entity entity(String target) {
		return target.startsWith("#") ? numbered.get(Integer.parseInt(target.substring(1)) - 1) : player(target);
	}

	private static InteractionHand hand(String[] words, int at) {
		return words.length > at && words[at].equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
	}

	private static BlockPos blockPos(String[] words, int at) {
		return new BlockPos(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]));
	}
}
