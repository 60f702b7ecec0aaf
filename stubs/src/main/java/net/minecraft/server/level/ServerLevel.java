package net.minecraft.server.level;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for the game's ServerLevel: a flat world, a layer of stone at y 63 and air everywhere
 * else until a block is set, with its entities and its game time.
 */
public final class ServerLevel extends Level {
	private static final int STONE_LAYER_Y = 63;

	private final MinecraftServer server;
	private final Map<UUID, Entity> entities = new LinkedHashMap<>();
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private long gameTime;

	public ServerLevel(MinecraftServer server) {
		super(false);
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}

	/**
	 * Adds the entity to the level; a player also joins the server's player list.
	 */
	public void addFreshEntity(Entity entity) {
		entities.put(entity.getUUID(), entity);
		if (entity instanceof ServerPlayer player) {
			server.getPlayerList().getPlayers().add(player);
		}
	}

	public Entity getEntity(UUID id) {
		return entities.get(id);
	}

	public Collection<Entity> getAllEntities() {
		return entities.values();
	}

	public long getGameTime() {
		return gameTime;
	}

	public void tick() {
		gameTime++;
	}

	public BlockState getBlockState(BlockPos pos) {
		return blocks.getOrDefault(pos, pos.getY() == STONE_LAYER_Y ? BlockState.STONE : BlockState.AIR);
	}

	public void setBlock(BlockPos pos, BlockState state) {
		blocks.put(pos, state);
	}

	/**
	 * False when the box overlaps the collision shape of any block it reaches into.
	 */
	public boolean noCollision(Entity entity, AABB box) {
		for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
			for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
				for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
					BlockPos pos = new BlockPos(x, y, z);
					VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
					if (!shape.isEmpty() && shape.bounds().move(x, y, z).intersects(box)) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
