/*
 * Lets a sneaking player with an empty main hand pick up a mob, or another player when that is
 * enabled, hold it above their head, and put it down again. Two maps link carrier and carried
 * entity in both directions, and three more keep the carried entity's AI, gravity and physics
 * flags so they can be restored on release. The use callbacks start or end a carry, the
 * start-of-tick handler pins each carried entity in place, and disconnects, death and the admin
 * commands end carries through the same drop path.
 */
package dev.lanverio.servercarry;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerCarryMod implements ModInitializer {
	public static final String MOD_ID = "servercarry";
	private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Carrier UUID to carried UUID; CARRIER_BY_ENTITY holds the same pairs reversed, and both are
	 * written together on pickup and cleared together in cleanupCarryState.
	 */
	private static final Map<UUID, UUID> CARRIED_BY_PLAYER = new ConcurrentHashMap<>();
	private static final Map<UUID, UUID> CARRIER_BY_ENTITY = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> LAST_ACTION_TICK_BY_PLAYER = new ConcurrentHashMap<>();
	/**
	 * Keyed by the carried entity; AI state is only saved for mobs, while gravity and physics are
	 * saved for mobs and players alike.
	 */
	private static final Map<UUID, Boolean> AI_DISABLED_BEFORE_CARRY = new ConcurrentHashMap<>();
	private static final Map<UUID, Boolean> NO_GRAVITY_BEFORE_CARRY = new ConcurrentHashMap<>();
	private static final Map<UUID, Boolean> NO_PHYSICS_BEFORE_CARRY = new ConcurrentHashMap<>();
	private static volatile boolean CARRY_ENABLED = true;
	/**
	 * Carrying other players is off until an admin turns it on; mob carrying only needs
	 * CARRY_ENABLED.
	 */
	private static volatile boolean PLAYER_CARRY_ENABLED = false;

	@Override
	public void onInitialize() {
		UseEntityCallback.EVENT.register(this::onUseEntity);
		UseBlockCallback.EVENT.register(this::onUseBlock);
		ServerTickEvents.START_SERVER_TICK.register(server -> tickCarryState(server.getPlayerList().getPlayers()));
		CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> registerCommands(dispatcher));
		// A carrier who leaves puts down what they hold, so it isn't left or saved frozen in the air.
		// A stopping server disconnects every player before it saves the worlds.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> dropCarried(handler.player));

		LOGGER.info("[{}] initialized", MOD_ID);
	}

	private InteractionResult onUseEntity(Player player, Level world, InteractionHand hand, Entity target, EntityHitResult hitResult) {
		if (!CARRY_ENABLED) {
			return InteractionResult.PASS;
		}

		if (world.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResult.PASS;
		}

		if (hand != InteractionHand.MAIN_HAND || !serverPlayer.isShiftKeyDown()) {
			return InteractionResult.PASS;
		}

		if (!serverPlayer.getItemInHand(hand).isEmpty()) {
			return InteractionResult.PASS;
		}

		// A second call in the same tick would toggle straight back, picking up and then dropping,
		// so it is swallowed as CONSUME without changing anything.
		if (!consumeActionTick(serverPlayer)) {
			return InteractionResult.CONSUME;
		}

		UUID playerId = serverPlayer.getUUID();
		UUID carriedId = CARRIED_BY_PLAYER.get(playerId);
		// While holding something, using any entity releases the held one, whatever the target is.
		if (carriedId != null) {
			return dropCarried(serverPlayer);
		}

		if (PLAYER_CARRY_ENABLED && target instanceof ServerPlayer targetPlayer && targetPlayer != serverPlayer) {
			if (targetPlayer.isSpectator() || !targetPlayer.isAlive()) {
				return InteractionResult.PASS;
			}

			// Refuses a player who is already carried or who is carrying something, so carries
			// never chain.
			if (CARRIER_BY_ENTITY.containsKey(targetPlayer.getUUID()) || CARRIED_BY_PLAYER.containsKey(targetPlayer.getUUID())) {
				return InteractionResult.PASS;
			}

			CARRIED_BY_PLAYER.put(playerId, targetPlayer.getUUID());
			CARRIER_BY_ENTITY.put(targetPlayer.getUUID(), playerId);
			NO_GRAVITY_BEFORE_CARRY.put(targetPlayer.getUUID(), targetPlayer.isNoGravity());
			NO_PHYSICS_BEFORE_CARRY.put(targetPlayer.getUUID(), targetPlayer.noPhysics);
			targetPlayer.setNoGravity(true);
			targetPlayer.noPhysics = true;
			serverPlayer.sendSystemMessage(Component.literal("Picked up player."), true);
			targetPlayer.sendSystemMessage(Component.literal("You are being carried. Sneak to escape."), true);
			return InteractionResult.SUCCESS_SERVER;
		}

		// Only Mob entities other than armor stands are picked up.
		if (!(target instanceof Mob mob) || target instanceof ArmorStand) {
			return InteractionResult.PASS;
		}

		// A mob already held by anyone is refused.
		if (CARRIER_BY_ENTITY.containsKey(mob.getUUID())) {
			return InteractionResult.PASS;
		}

		CARRIED_BY_PLAYER.put(playerId, mob.getUUID());
		CARRIER_BY_ENTITY.put(mob.getUUID(), playerId);
		// Original flags are saved before they are overwritten, so dropCarried can put back
		// exactly what the mob had, for example a mob that already had no AI stays without AI.
		AI_DISABLED_BEFORE_CARRY.put(mob.getUUID(), mob.isNoAi());
		NO_GRAVITY_BEFORE_CARRY.put(mob.getUUID(), mob.isNoGravity());
		NO_PHYSICS_BEFORE_CARRY.put(mob.getUUID(), mob.noPhysics);
		mob.setNoAi(true);
		mob.setNoGravity(true);
		mob.noPhysics = true;
		mob.setTarget(null);
		serverPlayer.sendSystemMessage(Component.literal("Picked up mob."), true);
		return InteractionResult.SUCCESS_SERVER;
	}

	private InteractionResult onUseBlock(Player player, Level world, InteractionHand hand, BlockHitResult hitResult) {
		if (!CARRY_ENABLED) {
			return InteractionResult.PASS;
		}

		if (world.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResult.PASS;
		}

		if (hand != InteractionHand.MAIN_HAND || !serverPlayer.isShiftKeyDown()) {
			return InteractionResult.PASS;
		}

		if (!serverPlayer.getItemInHand(hand).isEmpty()) {
			return InteractionResult.PASS;
		}

		if (!consumeActionTick(serverPlayer)) {
			return InteractionResult.CONSUME;
		}

		// Without a carry the click passes through, so normal block use is unaffected.
		if (!CARRIED_BY_PLAYER.containsKey(serverPlayer.getUUID())) {
			return InteractionResult.PASS;
		}

		return dropCarried(serverPlayer);
	}

	private void tickCarryState(Iterable<ServerPlayer> players) {
		for (ServerPlayer player : players) {
			UUID playerId = player.getUUID();
			UUID carriedId = CARRIED_BY_PLAYER.get(playerId);
			if (carriedId == null) {
				continue;
			}

			// The lookup only searches the carrier's own level; if the entity is gone from it,
			// only the bookkeeping is cleared, because there is no entity here to restore flags
			// on.
			Entity carried = player.level().getEntity(carriedId);
			if (carried == null || carried.isRemoved()) {
				cleanupCarryState(playerId, carriedId);
				continue;
			}

			if (!player.isAlive()) {
				dropCarried(player);
				continue;
			}

			// A carried player can free themselves by sneaking.
			if (carried instanceof ServerPlayer carriedPlayer && carriedPlayer.isShiftKeyDown()) {
				dropCarried(player);
				continue;
			}

			// A ridden entity's position follows its vehicle, so riding is ended before the entity
			// is pinned.
			if (carried.getVehicle() != null) {
				carried.stopRiding();
			}

			Vec3 holdPos = getHoldPosition(player, carried);
			carried.setPos(holdPos);
			carried.setDeltaMovement(0.0D, 0.0D, 0.0D);
			carried.setYRot(player.getYRot());
			carried.setXRot(0.0F);
			// Flags are set again every tick, not only at pickup, so the pinned state holds for
			// the whole carry.
			carried.setNoGravity(true);
			carried.noPhysics = true;
			freezeCarriedAnimation(carried, player);
			if (carried instanceof Mob mob) {
				mob.setNoAi(true);
				mob.setTarget(null);
			}
		}
	}

	/**
	 * Returns PASS when nothing is held, so the callers let the click through, and SUCCESS_SERVER
	 * after a real release.
	 */
	private InteractionResult dropCarried(ServerPlayer player) {
		UUID playerId = player.getUUID();
		UUID carriedId = CARRIED_BY_PLAYER.get(playerId);
		if (carriedId == null) {
			return InteractionResult.PASS;
		}

		Entity carried = player.level().getEntity(carriedId);
		if (carried == null || carried.isRemoved()) {
			cleanupCarryState(playerId, carriedId);
			return InteractionResult.PASS;
		}

		carried.stopRiding();
		Vec3 placePos = getDropPosition(player, carried);
		carried.teleportTo(placePos.x, placePos.y, placePos.z);
		carried.setDeltaMovement(0.0D, 0.0D, 0.0D);

		// Mobs get AI and physics back through restoreAiState; players only had physics flags
		// changed.
		if (carried instanceof Mob mob) {
			restoreAiState(mob);
		} else {
			restorePhysicsState(carried);
		}

		// Cleanup must come after the restore calls, because they read the saved flags that
		// cleanup removes.
		cleanupCarryState(playerId, carriedId);
		boolean wasPlayer = carried instanceof ServerPlayer;
		player.sendSystemMessage(Component.literal(wasPlayer ? "Released player." : "Placed mob down."), true);
		if (wasPlayer) {
			ServerPlayer carriedPlayer = (ServerPlayer) carried;
			carriedPlayer.sendSystemMessage(Component.literal("You were released."), true);
		}
		return InteractionResult.SUCCESS_SERVER;
	}

	/**
	 * A null carriedId is resolved from the carrier's entry before that entry is removed; the
	 * carrier's last action tick is cleared as well.
	 */
	private void cleanupCarryState(UUID playerId, UUID carriedId) {
		UUID resolvedCarriedId = carriedId;
		if (resolvedCarriedId == null) {
			resolvedCarriedId = CARRIED_BY_PLAYER.get(playerId);
		}

		CARRIED_BY_PLAYER.remove(playerId);
		LAST_ACTION_TICK_BY_PLAYER.remove(playerId);

		if (resolvedCarriedId != null) {
			CARRIER_BY_ENTITY.remove(resolvedCarriedId);
			AI_DISABLED_BEFORE_CARRY.remove(resolvedCarriedId);
			NO_GRAVITY_BEFORE_CARRY.remove(resolvedCarriedId);
			NO_PHYSICS_BEFORE_CARRY.remove(resolvedCarriedId);
		}
	}

	private void restoreAiState(Mob mob) {
		UUID mobId = mob.getUUID();
		boolean wasAiDisabled = AI_DISABLED_BEFORE_CARRY.getOrDefault(mobId, false);
		mob.setNoAi(wasAiDisabled);
		restorePhysicsState(mob);
	}

	private void restorePhysicsState(Entity entity) {
		UUID entityId = entity.getUUID();
		// A missing entry defaults to false, which turns gravity and physics back on.
		boolean hadNoGravity = NO_GRAVITY_BEFORE_CARRY.getOrDefault(entityId, false);
		boolean hadNoPhysics = NO_PHYSICS_BEFORE_CARRY.getOrDefault(entityId, false);
		entity.setNoGravity(hadNoGravity);
		entity.noPhysics = hadNoPhysics;
	}

	/**
	 * For a carrier 1.8 tall at feet height 64.0 the entity is placed at 66.1, shifted at most
	 * 0.02 blocks along the look direction.
	 */
	private Vec3 getHoldPosition(ServerPlayer player, Entity carried) {
		double yOffset = player.getBbHeight() + 0.30D;
		Vec3 overHead = player.position().add(0.0D, yOffset, 0.0D);
		Vec3 tinyForward = player.getLookAngle().scale(0.02D);
		return overHead.add(tinyForward);
	}

	// Allows at most one carry action per player per game tick.
	private boolean consumeActionTick(ServerPlayer player) {
		long tick = player.level().getGameTime();
		Long lastTick = LAST_ACTION_TICK_BY_PLAYER.get(player.getUUID());
		if (lastTick != null && lastTick == tick) {
			return false;
		}

		LAST_ACTION_TICK_BY_PLAYER.put(player.getUUID(), tick);
		return true;
	}

	/**
	 * Copies the current rotations and position into the previous-tick fields, zeroes swing,
	 * attack and movement input, and stops the walk animation, so clients have no change left to
	 * animate while the entity hangs still.
	 */
	private void freezeCarriedAnimation(Entity carried, ServerPlayer carrier) {
		if (!(carried instanceof LivingEntity living)) {
			return;
		}

		living.setYRot(carrier.getYRot());
		living.setXRot(0.0F);
		living.setYHeadRot(carrier.getYRot());
		living.setYBodyRot(carrier.getYRot());
		living.yHeadRotO = living.getYHeadRot();
		living.yBodyRotO = living.yBodyRot;

		living.swinging = false;
		living.swingTime = 0;
		living.attackAnim = 0.0F;
		living.oAttackAnim = 0.0F;
		living.xxa = 0.0F;
		living.yya = 0.0F;
		living.zza = 0.0F;
		living.setDeltaMovement(0.0D, 0.0D, 0.0D);
		living.setOldPosAndRot();

		living.walkAnimation.setSpeed(0.0F);
		living.walkAnimation.update(0.0F, 0.0F, 1.0F);
		living.walkAnimation.stop();
	}

	// Searches downward in front of the player for solid ground, then upward for free space.
	private Vec3 getDropPosition(ServerPlayer player, Entity carried) {
		ServerLevel level = player.level();
		// Targets the point 1.15 blocks ahead along the look vector, searching from the block
		// column at the player's feet level.
		Vec3 front = player.position().add(player.getLookAngle().scale(1.15D));
		BlockPos column = BlockPos.containing(front.x, player.getY(), front.z);

		for (int down = 0; down <= 5; down++) {
			BlockPos ground = column.below(down);
			// Blocks with an empty collision shape, such as air, are skipped; the first block with
			// a shape counts as ground, even if it is a wall at feet level.
			VoxelShape shape = level.getBlockState(ground).getCollisionShape(level, ground);
			if (shape.isEmpty()) {
				continue;
			}

			// Example: player feet at 64.0 over air, stone at 63; at down 1 the top is 64.0, and
			// candidates 64.01, 64.51, up to 66.01 are tested.
			double topY = ground.getY() + shape.max(Direction.Axis.Y);
			for (int up = 0; up <= 4; up++) {
				double y = topY + 0.01D + (up * 0.5D);
				Vec3 candidate = new Vec3(front.x, y, front.z);
				double dx = candidate.x - carried.getX();
				double dy = candidate.y - carried.getY();
				double dz = candidate.z - carried.getZ();
				// The carried entity's current bounding box is shifted by the offset to the
				// candidate, so the test uses its real size rather than a fixed box.
				if (level.noCollision(carried, carried.getBoundingBox().move(dx, dy, dz))) {
					return candidate;
				}
			}
		}

		// Fallback when no free spot is found in the six columns checked: the point ahead, raised
		// 0.15 above the player's feet, with no collision check.
		return player.position().add(player.getLookAngle().scale(1.15D)).add(0.0D, 0.15D, 0.0D);
	}

	private void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Every subcommand needs admin permission; a bare servercarry shows the same output as
		// status.
		dispatcher.register(
				Commands.literal("servercarry")
						.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
						.then(Commands.literal("on")
								.executes(context -> setCarryEnabled(context.getSource(), true)))
						.then(Commands.literal("off")
								.executes(context -> setCarryEnabled(context.getSource(), false)))
						.then(Commands.literal("status")
								.executes(context -> showStatus(context.getSource())))
						.then(Commands.literal("players")
								.then(Commands.literal("on")
										.executes(context -> setPlayerCarryEnabled(context.getSource(), true)))
								.then(Commands.literal("off")
										.executes(context -> setPlayerCarryEnabled(context.getSource(), false)))
								.then(Commands.literal("status")
										.executes(context -> showPlayerCarryStatus(context.getSource()))))
						.executes(context -> showStatus(context.getSource()))
		);
	}

	private int setCarryEnabled(CommandSourceStack source, boolean enabled) {
		CARRY_ENABLED = enabled;
		// Turning carry off releases everything currently held by online players; turning it on
		// changes nothing else.
		if (!CARRY_ENABLED && source.getServer() != null) {
			for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
				if (CARRIED_BY_PLAYER.containsKey(player.getUUID())) {
					dropCarried(player);
				}
			}
		}
		source.sendSuccess(() -> Component.literal("Server Carry is now " + (CARRY_ENABLED ? "enabled" : "disabled") + "."), true);
		// Each command handler returns 1, the usual Brigadier success count.
		return 1;
	}

	private int showStatus(CommandSourceStack source) {
		source.sendSuccess(() -> Component.literal(
				"Server Carry: " + (CARRY_ENABLED ? "enabled" : "disabled") +
						" | Player carry: " + (PLAYER_CARRY_ENABLED ? "enabled" : "disabled") + "."),
				false);
		return 1;
	}

	private int setPlayerCarryEnabled(CommandSourceStack source, boolean enabled) {
		PLAYER_CARRY_ENABLED = enabled;
		if (!PLAYER_CARRY_ENABLED && source.getServer() != null) {
			for (ServerPlayer carrier : source.getServer().getPlayerList().getPlayers()) {
				UUID carriedId = CARRIED_BY_PLAYER.get(carrier.getUUID());
				if (carriedId == null) {
					continue;
				}
				Entity carried = carrier.level().getEntity(carriedId);
				// Only carries of players are ended here; mob carries continue, and a carried
				// player not found in the carrier's level is left for the tick handler to clean
				// up.
				if (carried instanceof ServerPlayer) {
					dropCarried(carrier);
				}
			}
		}
		source.sendSuccess(() -> Component.literal("Player carry is now " + (PLAYER_CARRY_ENABLED ? "enabled" : "disabled") + "."), true);
		return 1;
	}

	private int showPlayerCarryStatus(CommandSourceStack source) {
		source.sendSuccess(() -> Component.literal("Player carry: " + (PLAYER_CARRY_ENABLED ? "enabled" : "disabled") + "."), false);
		return 1;
	}
}
