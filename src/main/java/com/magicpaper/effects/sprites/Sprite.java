/*
 * Positions are never stepped; they are computed from origin, velocity and the time passed in.
 * Moving a sprite therefore means changing origin or velocity, and a caller that changes velocity
 * mid-flight must also move the origin to keep the sprite in place. One Random is shared by all
 * subclasses.
 */
package com.magicpaper.effects.sprites;

import java.util.Random;

/**
 * Straight-line motion shared by every sprite: the position at animation time t is the origin
 * plus the velocity times t. Velocities are in pixels per unit of animTime (elapsed milliseconds
 * times speed).
 */
public abstract class Sprite {

	protected static final Random random = new Random();
	protected float originX, originY, velocityX, velocityY;

	public void setOrigin(float x, float y) {
		originX = x;
		originY = y;
	}

	public float getOriginX() {
		return originX;
	}

	public float getOriginY() {
		return originY;
	}

	public float getX(float t) {
		return originX + velocityX * t;
	}

	public float getY(float t) {
		return originY + velocityY * t;
	}

	public float getVelocityX() {
		return velocityX;
	}

	public float getVelocityY() {
		return velocityY;
	}

	public void setVelocity(float x, float y) {
		velocityX = x;
		velocityY = y;
	}

	/**
	 * A random direction at a speed between min and max.
	 */
	protected void randomVelocity(float min, float max) {
		// A uniform angle over a full turn, split by cos and sin, gives a vector whose length is
		// the speed; angle 0 gives (speed, 0).
		double angle = random.nextDouble() * Math.PI * 2D;
		float speed = min + random.nextFloat() * (max - min);
		setVelocity((float)(Math.cos(angle) * speed), (float)(Math.sin(angle) * speed));
	}

	/**
	 * Whether (x, y) lies within radius of the position at t.
	 */
	public boolean contains(float x, float y, float t, float radius) {
		return Math.hypot(x - getX(t), y - getY(t)) <= radius;
	}
}
