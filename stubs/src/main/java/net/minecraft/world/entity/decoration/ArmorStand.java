package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Stand-in for the game's ArmorStand: living, but no Mob.
 */
public final class ArmorStand extends LivingEntity {
	public ArmorStand(Level level) {
		super(EntityType.ARMOR_STAND, level);
	}
}
