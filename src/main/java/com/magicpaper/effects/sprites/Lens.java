/*
 * Keeps a random velocity of speed 0.03 to 0.06 in any direction, a held flag set by the caller,
 * and a mask bitmap.
 */
package com.magicpaper.effects.sprites;

import android.graphics.Bitmap;

/**
 * The x-ray lens: moves in any direction unless a finger holds it.
 */
public class Lens extends Sprite {

	public Bitmap mask;
	private boolean held;

	public Lens() {
		randomVelocity(0.03F, 0.06F);
	}

	public boolean isHeld() {
		return held;
	}

	public void setHeld(boolean held) {
		this.held = held;
	}
}
