package net.minecraft.world.entity;

/**
 * Stand-in for the game's WalkAnimationState: how fast the legs swing and how far they have come.
 */
public final class WalkAnimationState {
	private float speed;
	private float position;

	public float speed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	/**
	 * Moves the speed toward the target by the acceleration, then the legs on by the speed.
	 */
	public void update(float targetSpeed, float acceleration, float scale) {
		speed += (Math.min(targetSpeed * scale, 1.0F) - speed) * acceleration;
		position += speed;
	}

	public void stop() {
		speed = 0.0F;
		position = 0.0F;
	}
}
