/*
 * Fixes a random velocity at creation; randomize can replace the colour at any time.
 */
package com.magicpaper.effects.sprites;

/**
 * A circle: moves in any direction and has a random opaque colour.
 */
public class Particle extends Sprite {

	private int color;

	public Particle() {
		randomVelocity(0.02F, 0.06F);
		randomize();
	}

	public int getColor() {
		return color;
	}

	/**
	 * A new random colour; the motion is left as it is.
	 */
	public void randomize() {
		// OR with 0xFF000000 sets full alpha over a random 24-bit RGB value.
		color = 0xFF000000 | random.nextInt(0x1000000);
	}
}
