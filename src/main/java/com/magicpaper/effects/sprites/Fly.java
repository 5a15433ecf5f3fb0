/*
 * Tracks a fly's life: it flies along its sprite line, kill freezes it where it was at time t, and
 * setOutside(false) brings it back flying. nextFrame both picks the wing picture and ages a dead
 * fly, so getState turns 3 into 2 only while nextFrame keeps being called after the kill. Both
 * kill and revival reset the frame count.
 */
package com.magicpaper.effects.sprites;

import android.graphics.Bitmap;

/**
 * A fly: flaps its wings while it flies, and once killed lies where it died for a while.
 */
public class Fly extends Sprite {

	/**
	 * Drawn frames between wing beats, and drawn frames a dead fly lies before it comes back.
	 */
	private static final int WING_FRAMES = 4, DEAD_FRAMES = 300;
	public static Bitmap deadBitmap, wingsUpBitmap, wingsDownBitmap, frameBitmap;
	private boolean dead, outside;
	private float deadX, deadY;
	private int frames;

	public Fly() {
		randomizeVelocity();
	}

	public void randomizeVelocity() {
		randomVelocity(0.04F, 0.08F);
	}

	/**
	 * The heading in degrees, clockwise from up, where the fly pictures point.
	 */
	public float getAngle() {
		// atan2(x, -y) is 0 for a fly moving straight up (negative y) and 90 for one moving right.
		return (float)Math.toDegrees(Math.atan2(velocityX, -velocityY));
	}

	public void kill(float t) {
		deadX = getX(t);
		deadY = getY(t);
		dead = true;
		frames = 0;
	}

	public boolean isDead() {
		return dead;
	}

	public float getDeadX() {
		return deadX;
	}

	public float getDeadY() {
		return deadY;
	}

	/**
	 * Counts a drawn frame; true and false in turn every WING_FRAMES frames (wings up, wings
	 * down).
	 */
	public boolean nextFrame() {
		// Frames 0 to 3 give true, 4 to 7 false, and 8 true again.
		return (frames++ / WING_FRAMES) % 2 == 0;
	}

	/**
	 * 0 gone off the screen, 1 flying, 2 dead long enough to come back, 3 dead and still lying.
	 */
	public int getState() {
		if (outside) {
			return 0;
		}
		if (!dead) {
			return 1;
		}
		return frames >= DEAD_FRAMES ? 2 : 3;
	}

	/**
	 * true makes the fly gone; false makes it a live flying fly.
	 */
	public void setOutside(boolean outside) {
		this.outside = outside;
		if (!outside) {
			dead = false;
			frames = 0;
		}
	}
}
