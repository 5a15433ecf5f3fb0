/*
 * Keeps a caller-set radius and a velocity drawn once: x in [-0.01, 0.01) and y in [0.01, 0.04),
 * positive so the flake falls.
 */
package com.magicpaper.effects.sprites;

import android.graphics.Bitmap;

/**
 * A flake: falls and drifts sideways either way.
 */
public class Snowflake extends Sprite {

	public static Bitmap snowBitmap;
	private float radius;

	public Snowflake() {
		setVelocity((random.nextFloat() - 0.5F) * 0.02F, 0.01F + random.nextFloat() * 0.03F);
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}
}
