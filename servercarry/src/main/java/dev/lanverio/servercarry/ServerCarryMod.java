/*
 * Lets a sneaking, empty-handed player use a main-hand click to pick up a mob, or another player
 * when that is enabled, hold it above their head, and put it down again. The entity-use callback
 * either picks up or drops, and the block-use callback only drops. A start-of-tick handler keeps
 * each held entity in place and drops it when the carrier dies or a carried player sneaks. A
 * disconnect also drops. All state lives in static UUID-keyed maps: carrier and carried mirrored
 * both ways, the flags to restore, and the last action tick. Admin commands switch carrying
 * globally and for players.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerCarryMod implements ModInitializer {
	public static final String MOD_ID = "servercarry";
	private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Maps each carrier's UUID to the carried UUID, and CARRIER_BY_ENTITY holds the inverse. Both
	 * are written together on pickup and cleared together in cleanupCarryState, so each carrier
	 * holds at most one entity and each entity has at most one carrier.
	 */
	private static final Map<UUID, UUID> CARRIED_BY_PLAYER = new ConcurrentHashMap<>();
	private static final Map<UUID, UUID> CARRIER_BY_ENTITY = new ConcurrentHashMap<>();
	/**
	 * Game time of each player's last accepted sneak-click, read by consumeActionTick.
	 */
	private static final Map<UUID, Long> LAST_ACTION_TICK_BY_PLAYER = new ConcurrentHashMap<>();
	/**
	 * Flags each carried entity had before pickup, keyed by the carried UUID. The restore methods
	 * read them back on drop.
	 */
	private static final Map<UUID, Boolean> AI_DISABLED_BEFORE_CARRY = new ConcurrentHashMap<>();
	private static final Map<UUID, Boolean> NO_GRAVITY_BEFORE_CARRY = new ConcurrentHashMap<>();
	private static final Map<UUID, Boolean> NO_PHYSICS_BEFORE_CARRY = new ConcurrentHashMap<>();

	/**
	 * Global switch for all carrying, and a separate switch for carrying players, which starts
	 * off; both are flipped by /servercarry.
	 */
	private static volatile boolean CARRY_ENABLED = true;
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

	/**
	 * The per-tick throttle runs before the drop branch, and the personal opt-out runs after it. A
	 * player who turns carry off can therefore still put down what they already hold.
	 */
	private InteractionResult onUseEntity(Player player, Level world, InteractionHand hand, Entity target, EntityHitResult hitResult) {
		if (!CARRY_ENABLED) {
			return InteractionResult.PASS;
		}
		if (world.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResult.PASS;
		}
		if (hand != InteractionHand.MAIN_HAND) {
			return InteractionResult.PASS;
		}
		if (!serverPlayer.isShiftKeyDown()) {
			return InteractionResult.PASS;
		}
		if (!serverPlayer.getItemInHand(hand).isEmpty()) {
			return InteractionResult.PASS;
		}

		// Entities whose type id has this namespace are never picked up, and the click passes on.
		if ("skywyrms".equals(EntityType.getKey(target.getType()).getNamespace())) {
			return InteractionResult.PASS;
		}
		if (!consumeActionTick(serverPlayer)) {
			// A second sneak-click in the same tick is swallowed with CONSUME instead of passed
			// on.
			return InteractionResult.CONSUME;
		}

		UUID playerId = serverPlayer.getUUID();
		UUID heldId = CARRIED_BY_PLAYER.get(playerId);
		// A sneak-click on any entity while already holding something drops the held entity,
		// whatever the target is.
		if (heldId != null) {
			return dropCarried(serverPlayer);
		}

		if (PersonalCarry.disabled(serverPlayer)) {
			return InteractionResult.PASS;
		}
		// With player carry off, a player target falls through to the Mob check below. A player is
		// not a Mob, so the click passes.
		if (PLAYER_CARRY_ENABLED && target instanceof ServerPlayer targetPlayer && targetPlayer != serverPlayer) {
			if (targetPlayer.isSpectator() || !targetPlayer.isAlive()) {
				return InteractionResult.PASS;
			}
			// A player who is already carried, or who is carrying someone, cannot be picked up,
			// which rules out chains.
			if (CARRIER_BY_ENTITY.containsKey(targetPlayer.getUUID()) || CARRIED_BY_PLAYER.containsKey(targetPlayer.getUUID())) {
				return InteractionResult.PASS;
			}

			// Players get no AI entry; only their gravity and physics flags are saved and
			// overridden.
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
		if (!(target instanceof Mob mob) || target instanceof ArmorStand) {
			return InteractionResult.PASS;
		}

		if (CARRIER_BY_ENTITY.containsKey(mob.getUUID())) {
			return InteractionResult.PASS;
		}

		CARRIED_BY_PLAYER.put(playerId, mob.getUUID());
		CARRIER_BY_ENTITY.put(mob.getUUID(), playerId);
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
		if (hand != InteractionHand.MAIN_HAND) {
			return InteractionResult.PASS;
		}
		if (!serverPlayer.isShiftKeyDown()) {
			return InteractionResult.PASS;
		}
		if (!serverPlayer.getItemInHand(hand).isEmpty()) {
			return InteractionResult.PASS;
		}
		// With nothing held, this handler passes, but the tick has already been recorded.
		if (!consumeActionTick(serverPlayer)) {
			return InteractionResult.CONSUME;
		}
		if (!CARRIED_BY_PLAYER.containsKey(serverPlayer.getUUID())) {
			return InteractionResult.PASS;
		}
		return dropCarried(serverPlayer);
	}

	/**
	 * A carry entry is resolved in the carrier's own level, so a carried entity not found there
	 * counts as gone. Its saved flags are then discarded without being restored.
	 */
	private void tickCarryState(Iterable<ServerPlayer> players) {
		for (ServerPlayer player : players) {
			UUID playerId = player.getUUID();
			UUID carriedId = CARRIED_BY_PLAYER.get(playerId);
			if (carriedId == null) {
				continue;
			}

			Entity carried = player.level().getEntity(carriedId);
			if (carried == null || carried.isRemoved()) {
				cleanupCarryState(playerId, carriedId);
				continue;
			}

			// A dead carrier drops through dropCarried, so the held entity's flags are restored.
			if (!player.isAlive()) {
				dropCarried(player);
				continue;
			}

			if (carried instanceof ServerPlayer carriedPlayer && carriedPlayer.isShiftKeyDown()) {
				dropCarried(player);
				continue;
			}

			if (carried.getVehicle() != null) {
				carried.stopRiding();
			}

			// Position, velocity, rotation and the flags are set again every tick, so the entity
			// stays fixed even if something else changed them in between.
			Vec3 holdPosition = getHoldPosition(player, carried);
			carried.setPos(holdPosition);
			carried.setDeltaMovement(0.0D, 0.0D, 0.0D);
			carried.setYRot(player.getYRot());
			carried.setXRot(0.0F);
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
	 * Returns PASS when nothing is held, or when the held entity no longer exists in the carrier's
	 * level, in which case the stale entry is cleared. Returns SUCCESS_SERVER after actually
	 * setting something down.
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

		// Restoring must come before cleanupCarryState, because the restore methods read saved
		// flags that cleanup deletes.
		if (carried instanceof Mob mob) {
			restoreAiState(mob);
		} else {
			restorePhysicsState(carried);
		}
		cleanupCarryState(playerId, carriedId);

		boolean wasPlayer = carried instanceof ServerPlayer;
		player.sendSystemMessage(Component.literal(wasPlayer ? "Released player." : "Placed mob down."), true);
		if (wasPlayer) {
			((ServerPlayer) carried).sendSystemMessage(Component.literal("You were released."), true);
		}
		return InteractionResult.SUCCESS_SERVER;
	}

	/**
	 * carriedId may be null; in that case the carried UUID is read from the map before the entry
	 * is removed.
	 */
	private void cleanupCarryState(UUID playerId, UUID carriedId) {
		UUID resolvedCarriedId = carriedId != null ? carriedId : CARRIED_BY_PLAYER.get(playerId);
		CARRIED_BY_PLAYER.remove(playerId);
		// Clearing the throttle entry here means the player's next sneak-click is accepted even
		// within the same tick.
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
		// A missing entry defaults to false, so a mob with no saved entry gets its AI back.
		boolean wasAiDisabled = AI_DISABLED_BEFORE_CARRY.getOrDefault(mobId, Boolean.FALSE);
		mob.setNoAi(wasAiDisabled);
		restorePhysicsState(mob);
	}

	private void restorePhysicsState(Entity entity) {
		UUID entityId = entity.getUUID();
		boolean hadNoGravity = NO_GRAVITY_BEFORE_CARRY.getOrDefault(entityId, Boolean.FALSE);
		boolean hadNoPhysics = NO_PHYSICS_BEFORE_CARRY.getOrDefault(entityId, Boolean.FALSE);
		entity.setNoGravity(hadNoGravity);
		entity.noPhysics = hadNoPhysics;
	}

	/**
	 * Uses the carrier's current bounding-box height plus 0.3, nudged 0.02 along the look vector.
	 * A standing player 1.8 tall holds the entity 2.1 above their feet; sneaking lowers it because
	 * the box is shorter.
	 */
	private Vec3 getHoldPosition(ServerPlayer player, Entity carried) {
		double verticalOffset = player.getBbHeight() + 0.3D;
		Vec3 overHead = player.position().add(0.0D, verticalOffset, 0.0D);
		Vec3 tinyForward = player.getLookAngle().scale(0.02D);
		return overHead.add(tinyForward);
	}

	/**
	 * Returns true and records the tick the first time a player acts in a given game time, and
	 * false for any later call in that tick. For example, a stored 1200 blocks another call at
	 * 1200 but allows one at 1201.
	 */
	private boolean consumeActionTick(ServerPlayer player) {
		long currentTick = player.level().getGameTime();
		Long lastTick = LAST_ACTION_TICK_BY_PLAYER.get(player.getUUID());
		if (lastTick != null && lastTick == currentTick) {
			return false;
		}
		LAST_ACTION_TICK_BY_PLAYER.put(player.getUUID(), currentTick);
		return true;
	}

	private void freezeCarriedAnimation(Entity carried, ServerPlayer carrier) {
		if (!(carried instanceof LivingEntity living)) {
			return;
		}

		// Keep the carried entity visually stable above the player's head.
		living.setYRot(carrier.getYRot());
		living.setXRot(0.0F);
		living.setYHeadRot(carrier.getYRot());
		living.setYBodyRot(carrier.getYRot());
		// Copying current rotations into the previous-tick fields leaves nothing to interpolate
		// between ticks.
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

		// Freeze the walk animation.
		living.walkAnimation.setSpeed(0.0F);
		living.walkAnimation.update(0.0F, 0.0F, 1.0F);
		living.walkAnimation.stop();
	}

	/**
	 * Aims 1.15 blocks along the look vector. It then scans that x,z column from the carrier's
	 * foot level down through five blocks below, looking for a block with a collision shape.
	 */
	private Vec3 getDropPosition(ServerPlayer player, Entity carried) {
		ServerLevel level = player.level();
		Vec3 base = player.position().add(player.getLookAngle().scale(1.15D));

		BlockPos baseColumn = BlockPos.containing(base.x, player.getY(), base.z);
		for (int i = 0; i <= 5; i++) {
			BlockPos floorPos = baseColumn.below(i);
			var state = level.getBlockState(floorPos);
			var collision = state.getCollisionShape(level, floorPos);
			if (collision.isEmpty()) {
				continue;
			}

			// For a full block at y 63 the top is 64.0, giving tries from 64.01 to 66.01 in steps
			// of 0.5. The first height where the carried entity's moved box fits is used; if none
			// fits, the scan moves one block lower.
			double floorTop = floorPos.getY() + collision.max(Direction.Axis.Y);
			for (int step = 0; step <= 4; step++) {
				double yTry = floorTop + 0.01D + (step * 0.5D);
				Vec3 candidate = new Vec3(base.x, yTry, base.z);
				double dx = candidate.x - carried.getX();
				double dy = candidate.y - carried.getY();
				double dz = candidate.z - carried.getZ();
				if (level.noCollision(carried, carried.getBoundingBox().move(dx, dy, dz))) {
					return candidate;
				}
			}
		}

		// When none of the six blocks gives a free spot, the drop point is the look target raised
		// 0.15, with no collision check.
		return player.position().add(player.getLookAngle().scale(1.15D)).add(0.0D, 0.15D, 0.0D);
	}

	/**
	 * The requires check limits the whole /servercarry tree to admin-level sources, while /carry
	 * is open to any player. Bare /servercarry shows the same status as the status subcommand.
	 */
	private void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		PersonalCarry.register(dispatcher);
		dispatcher.register(Commands.literal("servercarry")
			.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
			.then(Commands.literal("on").executes(context -> setCarryEnabled(context.getSource(), true)))
			.then(Commands.literal("off").executes(context -> setCarryEnabled(context.getSource(), false)))
			.then(Commands.literal("status").executes(context -> showStatus(context.getSource())))
			.then(Commands.literal("players")
				.then(Commands.literal("on").executes(context -> setPlayerCarryEnabled(context.getSource(), true)))
				.then(Commands.literal("off").executes(context -> setPlayerCarryEnabled(context.getSource(), false)))
				.then(Commands.literal("status").executes(context -> showPlayerCarryStatus(context.getSource())))
			)
			.executes(context -> showStatus(context.getSource())));
	}

	private int setCarryEnabled(CommandSourceStack source, boolean enabled) {
		CARRY_ENABLED = enabled;
		// Turning carry off puts down whatever each online carrier holds and restores its flags;
		// turning it on changes nothing else.
		if (!CARRY_ENABLED && source.getServer() != null) {
			for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
				if (CARRIED_BY_PLAYER.containsKey(player.getUUID())) {
					dropCarried(player);
				}
			}
		}
		source.sendSuccess(() -> Component.literal("Server Carry is now " + (CARRY_ENABLED ? "enabled" : "disabled") + "."), true);
		return 1;
	}

	private int showStatus(CommandSourceStack source) {
		source.sendSuccess(
			() -> Component.literal(
				"Server Carry: " + (CARRY_ENABLED ? "enabled" : "disabled")
					+ " | Player carry: " + (PLAYER_CARRY_ENABLED ? "enabled" : "disabled") + "."
			),
			false
		);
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
				// Only carried players are put down; held mobs stay carried.
				if (carried instanceof ServerPlayer) {
					dropCarried(carrier);
				}
			}
		}
		source.sendSuccess(() -> Component.literal("Player carry is now " + (PLAYER_CARRY_ENABLED ? "enabled" : "disabled") + "."), true);
		return 1;
	}

	private int showPlayerCarryStatus(CommandSourceStack source) {
		source.sendSuccess(
			() -> Component.literal("Player carry: " + (PLAYER_CARRY_ENABLED ? "enabled" : "disabled") + "."),
			false
		);
		return 1;
	}
}
