package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Stand-in for the game's Mob: a living entity with AI and a target to chase.
 */
public class Mob extends LivingEntity {
	private boolean noAi;
	private LivingEntity target;

	public Mob(EntityType type, Level level) {
		super(type, level);
	}

	public boolean isNoAi() {
		return noAi;
	}

	public void setNoAi(boolean noAi) {
		this.noAi = noAi;
	}

	public LivingEntity getTarget() {
		return target;
	}

	public void setTarget(LivingEntity target) {
		this.target = target;
	}
}
