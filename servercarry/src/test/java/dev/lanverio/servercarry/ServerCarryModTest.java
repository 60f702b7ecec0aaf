package dev.lanverio.servercarry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.minecraft.world.InteractionResult.CONSUME;
import static net.minecraft.world.InteractionResult.PASS;
import static net.minecraft.world.InteractionResult.SUCCESS_SERVER;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the mod as the host joins it: onInitialize once, then the stand-in server's events, ticks
 * and commands. Each test makes its own players and mobs and leaves the switches as it found them.
 */
final class ServerCarryModTest {
	/**
	 * Tolerance for position asserts, since expected values such as 66.1 or 64.01 come from
	 * floating-point sums and may differ in the last bits.
	 */
	private static final double EPS = 1.0E-6D;
	/**
	 * Every console line and player message in arrival order; it is never cleared, so tests read
	 * last() or use contains instead of counting lines.
	 */
	private static final List<String> LINES = new ArrayList<>();
	private static MinecraftServer server;
	private static ServerLevel level;

	@BeforeAll
	static void start() {
		// The mod must initialize before the server is built, because the MinecraftServer
		// constructor fires CommandRegistrationCallback once; commands registered later would
		// never reach this dispatcher.
		new ServerCarryMod().onInitialize();
		server = new MinecraftServer(LINES::add);
		level = server.overworld();
	}

	/**
	 * A sneaking player with an empty hand on the stone layer, looking along +Z.
	 */
	private static ServerPlayer player(String name) {
		ServerPlayer player = new ServerPlayer(level, name);
		player.setPos(0.5D, 64.0D, 0.5D);
		player.setShiftKeyDown(true);
		level.addFreshEntity(player);
		return player;
	}

	private static Mob mob(String type) {
		// Spawns 2.5 blocks in front of the default player on the same x of 0.5, with a
		// zombie-sized box of 0.6 by 1.95.
		Mob mob = new Mob(new EntityType(type, 0.6F, 1.95F), level);
		mob.setPos(0.5D, 64.0D, 3.0D);
		level.addFreshEntity(mob);
		return mob;
	}

	private static Mob mob() {
		return mob("minecraft:zombie");
	}

	private static InteractionResult use(ServerPlayer player, Entity target) {
		return UseEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
	}

	private static InteractionResult useBlock(ServerPlayer player) {
		// The clicked block is the stone one block ahead of the default player; dropFrom clicks
		// this same block after moving the player far away, and its expected drops follow the
		// player, so this position does not choose where the mob lands.
		return UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, new BlockHitResult(new BlockPos(0, 63, 1)));
	}

	private static void console(String command) throws CommandSyntaxException {
		server.getDispatcher().execute(command, server.createCommandSourceStack());
	}

	private static String last() {
		// Throws IndexOutOfBoundsException when nothing has been logged yet.
		return LINES.get(LINES.size() - 1);
	}

	@Test
	void startRegistersCommandsAndListeners() throws CommandSyntaxException {
		ServerPlayer player = player("starter");
		Mob mob = mob();
		// The player's carry command returns 1 and answers with a line tagged by that player's
		// name.
		assertEquals(1, server.getDispatcher().execute("carry", player.createCommandSourceStack()));
		assertEquals("[starter] Carry: включен", last());
		// The bare admin word must have a command of its own, since the stub dispatcher throws on
		// a word without one.
		console("servercarry");
		assertEquals(SUCCESS_SERVER, use(player, mob));
		server.tick();
		// Lifted on the next tick to 66.1, which is 2.1 above the player's feet at 64.
		assertEquals(66.1D, mob.getY(), EPS);
	}

	@Test
	void sneakUseLiftsMob() {
		ServerPlayer player = player("lifter");
		Mob mob = mob();
		// A target is set so the test can check that lifting clears it.
		mob.setTarget(player);
		assertEquals(SUCCESS_SERVER, use(player, mob));
		assertTrue(mob.isNoAi() && mob.isNoGravity() && mob.noPhysics);
		assertNull(mob.getTarget());
		assertEquals("[lifter, action bar] Picked up mob.", last());
	}

	@Test
	void heldMobFollowsCarrierEachTick() {
		ServerPlayer player = player("carrier");
		Mob mob = mob();
		// The mob rides another zombie first; the tick must dismount it, as getVehicle is null
		// afterwards.
		mob.startRiding(mob());
		use(player, mob);
		// Turns the player, undoes the no-gravity flag and gives the mob motion, walk speed and a
		// swing, so the tick has each of them to reset.
		player.setYRot(90.0F);
		mob.setNoGravity(false);
		mob.setDeltaMovement(1.0D, 1.0D, 1.0D);
		mob.walkAnimation.setSpeed(0.8F);
		mob.swinging = true;
		server.tick();
		// Yaw 90 faces -X, so the expected x is 0.02 short of the player's 0.5 while z stays 0.5;
		// the height is again 2.1 above the feet.
		assertEquals(0.48D, mob.getX(), EPS);
		assertEquals(66.1D, mob.getY(), EPS);
		assertEquals(0.5D, mob.getZ(), EPS);
		assertEquals(0.0D, mob.getDeltaMovement().y);
		assertEquals(90.0F, mob.yBodyRot);
		assertEquals(0.0F, mob.walkAnimation.speed());
		assertFalse(mob.swinging);
		assertTrue(mob.isNoGravity());
		assertNull(mob.getVehicle());
	}

	@Test
	void sneakUseOnBlockPutsMobDownInFrontWithItsOwnFlags() {
		ServerPlayer player = player("placer");
		Mob mob = mob();
		// A mob that had no gravity before the pickup must keep it after being put down, while its
		// AI and physics come back.
		mob.setNoGravity(true);
		use(player, mob);
		// The tick keeps the drop out of the pickup's tick, where a second action would be
		// refused.
		server.tick();
		assertEquals(SUCCESS_SERVER, useBlock(player));
		// The mob lands 1.15 ahead of the player's z of 0.5, at 1.65, and 0.01 above the stone's
		// top at 64.
		assertEquals(1.65D, mob.getZ(), EPS);
		assertEquals(64.01D, mob.getY(), EPS);
		assertTrue(!mob.isNoAi() && mob.isNoGravity() && !mob.noPhysics);
		assertEquals("[placer, action bar] Placed mob down.", last());
	}

	@Test
	void carriedPlayerEscapesBySneaking() throws CommandSyntaxException {
		console("servercarry players on");
		try {
			ServerPlayer carrier = player("bearer");
			ServerPlayer carried = player("rider");
			// The carried player must not sneak, since sneaking is what releases them.
			carried.setShiftKeyDown(false);
			assertEquals(SUCCESS_SERVER, use(carrier, carried));
			assertTrue(LINES.containsAll(List.of("[bearer, action bar] Picked up player.", "[rider, action bar] You are being carried. Sneak to escape.")));
			server.tick();
			assertEquals(66.1D, carried.getY(), EPS);
			// Sneaking is checked on the tick, so the release shows only after the next
			// server.tick(), with gravity and physics restored and both players told.
			carried.setShiftKeyDown(true);
			server.tick();
			assertFalse(carried.isNoGravity() || carried.noPhysics);
			assertTrue(LINES.containsAll(List.of("[bearer, action bar] Released player.", "[rider, action bar] You were released.")));
		} finally {
			console("servercarry players off");
		}
	}

	@Test
	void statusShowsBothSwitches() throws CommandSyntaxException {
		console("servercarry status");
		// Holds only while every test has restored the defaults: mod on, player carry off.
		assertEquals("[Server] Server Carry: enabled | Player carry: disabled.", last());
	}

	@Test
	void carryOffDropsWhatIsHeldAndStopsUse() throws CommandSyntaxException {
		ServerPlayer player = player("switcher");
		Mob mob = mob();
		use(player, mob);
		// Turning the mod off drops the held mob at once, before any tick, with the notice on the
		// carrier's action bar.
		console("servercarry off");
		try {
			assertEquals("[Server] Server Carry is now disabled.", last());
			assertTrue(LINES.contains("[switcher, action bar] Placed mob down."));
			server.tick();
			// With the mod off, use passes and leaves the mob's AI alone.
			assertEquals(PASS, use(player, mob));
			assertFalse(mob.isNoAi());
		} finally {
			console("servercarry on");
		}
	}

	@Test
	void playerCarryOffReleasesPlayersButKeepsMobs() throws CommandSyntaxException {
		console("servercarry players on");
		ServerPlayer mobCarrier = player("mobholder");
		ServerPlayer playerCarrier = player("playerholder");
		ServerPlayer carried = player("heldplayer");
		Mob mob = mob();
		use(mobCarrier, mob);
		use(playerCarrier, carried);
		console("servercarry players status");
		assertEquals("[Server] Player carry: enabled.", last());
		// Turning player carry off releases carried players only; the mob held by another carrier
		// stays lifted.
		console("servercarry players off");
		assertEquals("[Server] Player carry is now disabled.", last());
		assertTrue(LINES.contains("[heldplayer, action bar] You were released."));
		assertTrue(mob.isNoAi());
	}

	@Test
	void carryOffAndOnSwitchThePlayersTag() throws CommandSyntaxException {
		ServerPlayer player = player("optout");
		// The opt-out belongs to one player and is stored as an entity tag on them; while it is
		// set their pickups pass.
		server.getDispatcher().execute("carry off", player.createCommandSourceStack());
		assertEquals("[optout] Carry: выключен", last());
		assertTrue(player.entityTags().contains("archeon.carry.off"));
		assertEquals(PASS, use(player, mob()));
		server.getDispatcher().execute("carry on", player.createCommandSourceStack());
		assertEquals("[optout] Carry: включен", last());
		server.tick();
		assertEquals(SUCCESS_SERVER, use(player, mob()));
	}

	@Test
	void refusedPickupsLeaveTheMobFree() {
		ServerPlayer player = player("refused");
		Mob mob = mob();
		player.setShiftKeyDown(false);
		// Each refusal returns PASS so other listeners still get the use: not sneaking, holding an
		// item, off hand, a mob from the skywyrms namespace and an armor stand.
		assertEquals(PASS, use(player, mob));
		player.setShiftKeyDown(true);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack("minecraft:stick", 1));
		assertEquals(PASS, use(player, mob));
		player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		assertEquals(PASS, UseEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.OFF_HAND, mob, new EntityHitResult(mob)));
		assertEquals(PASS, use(player, mob("skywyrms:wyrm")));
		ArmorStand stand = new ArmorStand(level);
		level.addFreshEntity(stand);
		assertEquals(PASS, use(player, stand));
		assertFalse(mob.isNoAi());
		server.tick();
		// Once another player holds the mob, this player cannot take it.
		use(player("other"), mob);
		assertEquals(PASS, use(player, mob));
	}

	@Test
	void whileHoldingSkywyrmsKeepsTheMobAndOptOutStillDrops() throws CommandSyntaxException {
		ServerPlayer player = player("keeper");
		Mob mob = mob();
		use(player, mob);
		server.tick();
		// While carrying, using a skywyrms mob passes and the held mob stays lifted instead of
		// being dropped.
		assertEquals(PASS, use(player, mob("skywyrms:wyrm")));
		assertTrue(mob.isNoAi());
		// Opting out after the pickup still allows putting the held mob down.
		server.getDispatcher().execute("carry off", player.createCommandSourceStack());
		assertEquals(SUCCESS_SERVER, useBlock(player));
		assertFalse(mob.isNoAi());
	}

	@Test
	void oneActionPerTickButPickupMayFollowDrop() {
		ServerPlayer player = player("quick");
		Mob first = mob();
		Mob second = mob();
		use(player, first);
		// A second use in the pickup's tick is consumed without lifting anything.
		assertEquals(CONSUME, use(player, second));
		assertFalse(second.isNoAi());
		server.tick();
		// Next tick, using a mob while carrying drops the held one and lifts nothing, so both are
		// free; a use right after, in that same tick, still picks up.
		assertEquals(SUCCESS_SERVER, use(player, second));
		assertFalse(first.isNoAi() || second.isNoAi());
		assertEquals(SUCCESS_SERVER, use(player, second));
		assertTrue(second.isNoAi());
	}

	@Test
	void playersWhoAreCarryingCarriedSpectatingOrDeadAreNotLifted() throws CommandSyntaxException {
		ServerPlayer lifter = player("p1");
		ServerPlayer carrier = player("p2");
		ServerPlayer carried = player("p3");
		carried.setShiftKeyDown(false);
		// With player carry off, lifting a player passes.
		assertEquals(PASS, use(carrier, carried));
		console("servercarry players on");
		try {
			server.tick();
			use(carrier, carried);
			for (ServerPlayer target : List.of(carrier, carried)) {
				// Each attempt gets its own tick, so the per-tick limit is not what refuses it.
				server.tick();
				assertEquals(PASS, use(lifter, target));
			}
			ServerPlayer other = player("p4");
			other.setSpectator(true);
			server.tick();
			assertEquals(PASS, use(lifter, other));
			other.setSpectator(false);
			other.setHealth(0.0F);
			server.tick();
			assertEquals(PASS, use(lifter, other));
			assertFalse(other.isNoGravity());
		} finally {
			console("servercarry players off");
		}
	}

	@Test
	void removedMobFreesItsCarrierAndDeadOrLeavingCarrierDrops() {
		ServerPlayer player = player("loser");
		Mob first = mob();
		use(player, first);
		// Discarding the held mob frees the carrier on the next tick, so a new pickup succeeds;
		// the removed mob keeps its no-AI flag.
		first.discard();
		server.tick();
		Mob second = mob();
		assertEquals(SUCCESS_SERVER, use(player, second));
		assertTrue(first.isNoAi());
		// A dead carrier drops the held mob on the next tick.
		player.setHealth(0.0F);
		server.tick();
		assertFalse(second.isNoAi());
		assertEquals("[loser, action bar] Placed mob down.", last());
		ServerPlayer leaver = player("leaver");
		Mob third = mob();
		use(leaver, third);
		// A disconnect drops at once, without a tick, and another player can then pick the mob up.
		new ServerGamePacketListenerImpl(server, leaver).onDisconnect();
		assertFalse(third.isNoAi());
		assertEquals(SUCCESS_SERVER, use(player("finder"), third));
	}

	@Test
	void dropFindsSlabTopStepsUpWhenBlockedAndFallsBackWithoutFloor() {
		level.setBlock(new BlockPos(100, 64, 1), BlockState.SLAB);
		// A slab top at 64.5 gives a landing height of 64.51, the same 0.01 lift as on full stone.
		assertEquals(64.51D, dropFrom(100.5D, 64.0D, 0.5D).getY(), EPS);
		level.setBlock(new BlockPos(110, 64, 1), BlockState.SLAB);
		// Starting at z 0.9 puts the spot 1.15 ahead at z 2.05, and the expected height is still
		// the slab's 64.51.
		assertEquals(64.51D, dropFrom(110.5D, 64.0D, 0.9D).getY(), EPS);
		Mob mob = dropFrom(120.5D, 100.0D, 0.5D);
		// With no floor near y 100, the mob is left at 100.15, 0.15 above the player's feet, still
		// 1.15 ahead at z 1.65.
		assertEquals(100.15D, mob.getY(), EPS);
		assertEquals(1.65D, mob.getZ(), EPS);
	}

	private static Mob dropFrom(double x, double y, double z) {
		ServerPlayer player = player("dropper");
		player.setPos(x, y, z);
		Mob mob = mob();
		use(player, mob);
		server.tick();
		useBlock(player);
		return mob;
	}

	@Test
	void adminCommandNeedsPermissionAndCarryNeedsPlayer() {
		ServerPlayer player = player("nobody");
		// A plain player lacks the admin permission, so the stub dispatcher finds no usable word
		// and throws.
		assertThrows(CommandSyntaxException.class, () -> server.getDispatcher().execute("servercarry off", player.createCommandSourceStack()));
		// The console has no player, so getPlayerOrException throws inside carry.
		assertThrows(CommandSyntaxException.class, () -> console("carry off"));
	}
}
