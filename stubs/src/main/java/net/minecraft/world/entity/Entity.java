package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the game's Entity: a thing in a level with a position, rotations, motion, flags,
 * tags and a vehicle. Yaw 0 looks along +Z and yaw 90 along -X; a positive pitch looks down.
 */
public class Entity {
	public boolean noPhysics;
	public double xo;
	public double yo;
	public double zo;
	public float yRotO;
	public float xRotO;

	private final EntityType type;
	private final Level level;
	private final UUID uuid = UUID.randomUUID();
	private final Set<String> tags = new HashSet<>();
	private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
	private Vec3 deltaMovement = position;
	private float yRot;
	private float xRot;
	private boolean noGravity;
	private boolean shiftKeyDown;
	private boolean removed;
	private Entity vehicle;

	public Entity(EntityType type, Level level) {
		this.type = type;
		this.level = level;
	}

	public EntityType getType() {
		return type;
	}

	public Level level() {
		return level;
	}

	public UUID getUUID() {
		return uuid;
	}

	public Vec3 position() {
		return position;
	}

	public double getX() {
		return position.x;
	}

	public double getY() {
		return position.y;
	}

	public double getZ() {
		return position.z;
	}

	public void setPos(double x, double y, double z) {
		position = new Vec3(x, y, z);
	}

	public void setPos(Vec3 pos) {
		position = pos;
	}

	/**
	 * A teleport also moves the previous position, so nothing is blended between the two places.
	 */
	public void teleportTo(double x, double y, double z) {
		setPos(x, y, z);
		setOldPosAndRot();
	}

	public void setOldPosAndRot() {
		xo = position.x;
		yo = position.y;
		zo = position.z;
		yRotO = yRot;
		xRotO = xRot;
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	/**
	 * The unit vector the entity looks along, from its yaw and pitch.
	 */
	public Vec3 getLookAngle() {
		double yaw = Math.toRadians(yRot);
		double pitch = Math.toRadians(xRot);
		return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	public float getBbHeight() {
		return type.getHeight();
	}

	/**
	 * The box the entity fills: its type's width centred on its position, its height from its feet.
	 */
	public AABB getBoundingBox() {
		double half = type.getWidth() / 2.0D;
		return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + type.getHeight(), position.z + half);
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(double x, double y, double z) {
		deltaMovement = new Vec3(x, y, z);
	}

	public boolean isNoGravity() {
		return noGravity;
	}

	public void setNoGravity(boolean noGravity) {
		this.noGravity = noGravity;
	}

	public boolean isShiftKeyDown() {
		return shiftKeyDown;
	}

	public void setShiftKeyDown(boolean shiftKeyDown) {
		this.shiftKeyDown = shiftKeyDown;
	}

	public Set<String> entityTags() {
		return tags;
	}

	public boolean addTag(String tag) {
		return tags.add(tag);
	}

	public boolean removeTag(String tag) {
		return tags.remove(tag);
	}

	public Entity getVehicle() {
		return vehicle;
	}

	public void startRiding(Entity vehicle) {
		this.vehicle = vehicle;
	}

	public void stopRiding() {
		vehicle = null;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void discard() {
		removed = true;
	}

	public boolean isAlive() {
		return !removed;
	}
}
