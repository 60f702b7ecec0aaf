package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for the game's EntityType: a registry name and the size of the entities of that type.
 */
public final class EntityType {
	public static final EntityType PLAYER = new EntityType("minecraft:player", 0.6F, 1.8F);
	public static final EntityType ARMOR_STAND = new EntityType("minecraft:armor_stand", 0.5F, 1.975F);

	private final Identifier key;
	private final float width;
	private final float height;

	public EntityType(String id, float width, float height) {
		this.key = Identifier.parse(id);
		this.width = width;
		this.height = height;
	}

	public static Identifier getKey(EntityType type) {
		return type.key;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
