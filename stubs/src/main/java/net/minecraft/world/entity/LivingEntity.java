package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Stand-in for the game's LivingEntity: an entity with health, hands, a head and body that turn,
 * and swing and walk animations.
 */
public abstract class LivingEntity extends Entity {
	public final WalkAnimationState walkAnimation = new WalkAnimationState();
	public float yHeadRot;
	public float yHeadRotO;
	public float yBodyRot;
	public float yBodyRotO;
	public boolean swinging;
	public int swingTime;
	public float attackAnim;
	public float oAttackAnim;
	public float xxa;
	public float yya;
	public float zza;

	private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
	private float health = 20.0F;

	protected LivingEntity(EntityType type, Level level) {
		super(type, level);
	}

	public float getYHeadRot() {
		return yHeadRot;
	}

	public void setYHeadRot(float yHeadRot) {
		this.yHeadRot = yHeadRot;
	}

	public void setYBodyRot(float yBodyRot) {
		this.yBodyRot = yBodyRot;
	}

	public ItemStack getItemInHand(InteractionHand hand) {
		return hands.getOrDefault(hand, ItemStack.EMPTY);
	}

	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		hands.put(hand, stack);
	}

	/**
	 * Unlike Minecraft, which also caps health at the maximum health, this stub only clamps below
	 * at zero.
	 */
	public void setHealth(float health) {
		this.health = Math.max(0.0F, health);
	}

	@Override
	public boolean isAlive() {
		return super.isAlive() && health > 0.0F;
	}
}
