package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Stand-in for the game's Player.
 */
public abstract class Player extends LivingEntity {
	/**
	 * Unlike the game's Player, takes no GameProfile.
	 */
	protected Player(Level level) {
		super(EntityType.PLAYER, level);
	}
}
