/*
 * Fixes one of four colours at creation, gives a random rising velocity, and keeps a radius the
 * caller sets; the static bitmaps are shared by every instance.
 */
package com.magicpaper.effects.sprites;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A balloon or a heart: rises and drifts sideways either way.
 */
public class Balloon extends Sprite {

	private static final int[] COLORS = { Color.YELLOW, Color.RED, Color.BLUE, Color.GREEN };
	public static Bitmap yellowBitmap, redBitmap, blueBitmap, greenBitmap, heartBitmap;
	private final int color = COLORS[random.nextInt(COLORS.length)];
	private float radius;

	public Balloon() {
		// x lies in [-0.01, 0.01) and y in (-0.04, -0.01], negative so the sprite moves up the
		// screen.
		setVelocity((random.nextFloat() - 0.5F) * 0.02F, -0.01F - random.nextFloat() * 0.03F);
	}

	public int getColor() {
		return color;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}
}
