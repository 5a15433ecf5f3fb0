/*
 * Drives the wallpaper engine under Robolectric with ShadowEngine as host. Each test writes
 * preferences, attaches the engine through start, and advances the main looper so the frame tasks
 * run. It then reads the host surface or the engine's fields. Several assertions follow a commit
 * with no looper step, so the engine reacts to a preference change during the commit itself.
 * Setting a sprite's origin to a point minus velocity times animTime puts it at that point at the
 * current animation time; one short run then lets the engine's wall, wrap or touch rules act on
 * it.
 */
package com.bridevo.android.magicpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.magicpaper.effects.sprites.Balloon;
import com.magicpaper.effects.sprites.Fly;
import com.magicpaper.effects.sprites.Lens;
import com.magicpaper.effects.sprites.Particle;
import com.magicpaper.effects.sprites.Snowflake;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * On the default 320x470 display the built-in 1000x1000 pictures render at 1250x1250, a light
 * top-left quarter on a dark ground.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagicPaperTest {

	/**
	 * DARK and LIGHT are the two tones of the built-in picture as rendered, BLACK is where nothing
	 * is drawn, and WHITE is looked for in text, flakes and the clock.
	 */
	static final int DARK = 0xFF404040, LIGHT = 0xFFA0A0A0, BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;
	/**
	 * The preference file the engine reads, opened in private mode (0); writes before start set
	 * the first state, and writes after it drive the engine's change handling.
	 */
	final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("magicpapersettings", 0);
	MagicPaper.PaperEngine engine;
	ShadowEngine host;

	/**
	 * The animation is stored before attaching so the first build already uses it; the 60 ms run
	 * gets frames drawn before any check.
	 */
	void start(String animation) {
		prefs.edit().putString("vertical_animation", animation).commit();
		engine = ShadowEngine.attach();
		host = Shadow.extract(engine);
		run(60);
	}

	/**
	 * Advances the paused main looper's clock by ms and runs every task that falls due, including
	 * frame tasks reposted within that span.
	 */
	void run(long ms) {
		shadowOf(getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	int pixel(int x, int y) {
		return host.surface.getPixel(x, y);
	}

	/**
	 * Down time, event time and meta state are all 0, and the event goes straight to the engine.
	 */
	void touch(int action, float x, float y) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Reads the arguments as (x, y, colour) triples, so their count must be a multiple of three.
	 */
	void assertPixels(int... xyColor) {
		for (int i = 0; i < xyColor.length; i += 3) {
			assertEquals("pixel " + xyColor[i] + "," + xyColor[i + 1], xyColor[i + 2], pixel(xyColor[i], xyColor[i + 1]));
		}
	}

	/**
	 * customPictureMessagesAndPermission shows the custom picture is not used without this grant.
	 */
	void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
	}

	@Test
	public void startDrawsThePictureInAFrameLoop() {
		start("1");
		assertPixels(10, 10, LIGHT, 300, 400, DARK);
		// Clearing the surface and running 5 ms more shows that a later frame draws the picture
		// again, not only the frame at start.
		host.surface.eraseColor(0);
		run(5);
		assertPixels(10, 10, LIGHT);
		assertTrue(engine.handler.hasCallbacks(engine.frameTask));
	}

	@Test
	public void hiddenIsBlackShownRescattersAndStopLeavesNoFrame() {
		start("3");
		// Hiding stops the loop and leaves the whole surface black.
		engine.onVisibilityChanged(false);
		run(10);
		assertPixels(10, 10, BLACK, 300, 400, BLACK);
		assertFalse(engine.handler.hasCallbacks(engine.frameTask));
		Snowflake flake = (Snowflake)engine.sprites[0];
		float originX = flake.getOriginX();
		// Showing again scatters the sprites to new origins and restarts animation time at the
		// current clock.
		engine.onVisibilityChanged(true);
		assertNotEquals(originX, flake.getOriginX(), 0F);
		assertEquals(SystemClock.elapsedRealtime(), engine.startTime);
		run(60);
		assertNotEquals(BLACK, pixel(300, 400));
		// Once the surface is gone, neither a later show nor destroy may leave a frame task
		// queued.
		engine.onSurfaceDestroyed(host.holder);
		assertFalse(engine.handler.hasCallbacks(engine.frameTask));
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		assertFalse(engine.handler.hasCallbacks(engine.frameTask));
	}

	@Test
	public void settingsChangeRebuildsAnimationAndSpeed() {
		start("1");
		// Both keys change in one commit and the sprites and buffer are checked with no looper
		// step; after a further 100 ms animTime reads 500, five units per millisecond at speed
		// 100.
		prefs.edit().putString("vertical_animation", "3").putInt("speed", 100).commit();
		assertTrue(engine.sprites instanceof Snowflake[]);
		assertEquals(0xFF90C0D0, engine.buffer.getPixel(10, 10));
		run(100);
		assertEquals(500F, engine.animTime, 0.01F);
	}

	@Test
	public void builtInPictureIsStretchedAndRotated() {
		// Stretching gives 320x470 and 180 degrees moves the light quarter to the bottom right, so
		// (150, 225) just before the centre is dark and (170, 245) just past it is light.
		prefs.edit().putString("vertical_ajuste", "2").putString("vertical_rotation", "180").commit();
		start("1");
		assertPixels(150, 225, DARK, 170, 245, LIGHT, 315, 465, LIGHT);
	}

	@Test
	public void scalingModesLayThePictureOut() {
		start("1");
		int[][] expected = { { 150, 225, LIGHT, 170, 10, DARK }, // cover: 470x470 from x -75
				{ 10, 70, BLACK, 10, 80, LIGHT, 170, 80, DARK }, // fit: 320x320 from y 75
				{ 150, 230, LIGHT, 170, 240, DARK }, // stretch
				{ 10, 10, LIGHT, 170, 10, DARK, 10, 170, DARK, 10, 330, LIGHT }, // 320x320 tiles
				{ 150, 225, LIGHT, 170, 240, DARK, 165, 10, DARK } }; // 1250x1250 centred
		// Cover puts 470x470 at x -75, so light spans x -75 to 160. Centred puts 1250x1250 at x
		// -465, y -390, so light ends at x 160 and y 235. Tiles repeat every 320, so y 330 lies in
		// the top of a second tile.
		for (int mode = 4; mode >= 0; mode--) {
			prefs.edit().putString("vertical_ajuste", String.valueOf(mode)).commit();
			run(5);
			assertPixels(expected[mode]);
		}
		// Turned 90 degrees, the light quarter of the stretched picture moves to the top right;
		// turned 270, it moves to the bottom left.
		prefs.edit().putString("vertical_ajuste", "2").putString("vertical_rotation", "90").commit();
		run(5);
		assertPixels(80, 117, DARK, 240, 117, LIGHT, 240, 352, DARK);
		prefs.edit().putString("vertical_rotation", "270").commit();
		run(5);
		assertPixels(80, 117, DARK, 80, 352, LIGHT, 240, 352, DARK);
	}

	/**
	 * An 8x8 picture, far smaller than the screen, so that it is scaled up to fill it.
	 */
	static File picture(int color) throws Exception {
		File file = File.createTempFile("picture", ".png");
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void customPictureIsShown() throws Exception {
		grantStorage();
		prefs.edit().putBoolean("use_custom_image", true).putString("user_vertical_picture", picture(0xFF00FF00).getPath()).commit();
		start("1");
		assertPixels(10, 10, 0xFF00FF00, 300, 460, 0xFF00FF00);
	}

	/**
	 * Whether the text row around y, centred on the screen, has white pixels.
	 */
	boolean textAt(int y) {
		// Reads a band from 12 pixels above y to 2 below it, with x from 100 to 219, and stops at
		// the first white pixel.
		for (int dy = -12; dy <= 2; dy++) {
			for (int x = 100; x < 220; x++) {
				if (pixel(x, y + dy) == WHITE) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void customPictureMessagesAndPermission() throws Exception {
		prefs.edit().putBoolean("use_custom_image", true).putString("user_vertical_picture", picture(0xFF00FF00).getPath()).commit();
		// Without the storage permission the engine turns the custom picture off and draws the
		// built-in one.
		start("1");
		assertFalse(engine.useCustomImage);
		assertPixels(10, 10, LIGHT);
		grantStorage();
		// With the grant in place, a new path is loaded on the preference change.
		prefs.edit().putString("user_vertical_picture", picture(0xFF0000FF).getPath()).commit();
		run(5);
		assertTrue(engine.imageLoaded);
		// The path "0" and a missing file show only the line near y 235; a file that is not a
		// picture, or one too large, shows the line near y 255.
		prefs.edit().putString("user_vertical_picture", "0").commit();
		run(5);
		assertTrue(textAt(235));
		assertFalse(textAt(255));
		// A file that is not a picture does not load.
		File text = File.createTempFile("text", ".png");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not a picture".getBytes());
		}
		prefs.edit().putString("user_vertical_picture", text.getPath()).commit();
		run(5);
		assertFalse(engine.imageLoaded);
		assertTrue(textAt(255));
		prefs.edit().putString("user_vertical_picture", "/nowhere/picture.png").commit();
		run(5);
		assertTrue(textAt(235));
		assertFalse(textAt(255));
		// A bitmap header of 20000x20000 pixels: rendering it at 1.25 times needs more than 2 GiB.
		File large = File.createTempFile("large", ".bmp");
		// Fields in order: the "BM" signature, file size 354, reserved 0, pixel offset 54, info
		// header size 40, width and height 20000, one plane, 24 bits; the rest stays zero. At 1.25
		// times this is 25000 x 25000 x 4 = 2.5e9 bytes.
		ByteBuffer header = ByteBuffer.allocate(354).order(ByteOrder.LITTLE_ENDIAN);
		header.put((byte)'B').put((byte)'M').putInt(354).putInt(0).putInt(54).putInt(40).putInt(20000).putInt(20000).putShort((short)1)
				.putShort((short)24);
		try (FileOutputStream out = new FileOutputStream(large)) {
			out.write(header.array());
		}
		prefs.edit().putString("user_vertical_picture", large.getPath()).commit();
		run(5);
		// The load fails and both message lines show.
		assertFalse(engine.imageLoaded);
		assertTrue(textAt(235));
		assertTrue(textAt(255));
	}

	@Test
	public void scrollingShiftsWithThePageAndCentresThePreview() {
		// With is_scroll on and stretch mode, light still reaches x 190, past the 160 it reaches
		// without scrolling.
		prefs.edit().putBoolean("is_scroll", true).putString("vertical_ajuste", "2").commit();
		start("1");
		assertPixels(150, 100, LIGHT, 190, 100, LIGHT);
		// xOffset 1 with a 0.25 step is the last page; the picture moves left so that x 150 falls
		// in its dark part.
		engine.onOffsetsChanged(1F, 0F, 0.25F, 0F, 0, 0);
		run(5);
		assertPixels(150, 100, DARK);
		// In preview the page offset is ignored and the light part ends between x 150 and 170
		// again.
		host.preview = true;
		run(5);
		assertPixels(150, 100, LIGHT, 170, 100, DARK);
	}

	@Test
	public void scrollingTilesShiftWithThePage() {
		prefs.edit().putBoolean("is_scroll", true).putString("vertical_ajuste", "3").commit();
		start("1");
		assertPixels(150, 50, LIGHT, 250, 50, DARK);
		// The tiles shift left with the page: light at 50 and again at 315, with dark between.
		engine.onOffsetsChanged(1F, 0F, 0.25F, 0F, 0, 0);
		run(5);
		assertPixels(50, 50, LIGHT, 150, 50, DARK, 315, 50, LIGHT);
	}

	@Test
	public void orientationChangeRebuildsForLandscape() {
		// A landscape surface builds horizontal_animation "5" (balloons), and a portrait one goes
		// back to vertical "3" (snowflakes); the buffer width follows the surface.
		prefs.edit().putBoolean("use_horizontal_animation", true).putString("horizontal_animation", "5").commit();
		start("3");
		engine.onSurfaceChanged(host.holder, 0, 470, 320);
		run(5);
		assertTrue(engine.sprites instanceof Balloon[]);
		assertEquals(470, engine.buffer.getWidth());
		engine.onSurfaceChanged(host.holder, 0, 320, 470);
		run(5);
		assertTrue(engine.sprites instanceof Snowflake[]);
		assertEquals(320, engine.buffer.getWidth());
	}

	@Test
	public void randomAnimationIsNeverThePlainPicture() {
		// With "0", every chooseAnimation picks anew; 30 picks must stay within 2 to 8 and not all
		// be the same.
		start("0");
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 30; i++) {
			engine.chooseAnimation();
			assertTrue(engine.animation >= 2 && engine.animation <= 8);
			seen.add(engine.animation);
		}
		assertTrue(seen.size() > 1);
		engine.onSurfaceChanged(host.holder, 0, 400, 400);
		assertEquals(1, engine.animation);
	}

	@Test
	public void spriteCountsAreClamped() {
		start("2");
		// Each row holds animation, count key, stored value and expected sprite count. A larger
		// stored value gives fewer sprites, clamped at both ends; for example, circles_radio 1
		// gives 200 sprites and 300 gives 1.
		String[][] cases = { { "2", "circles_radio", "1", "200" }, { "2", "circles_radio", "300", "1" }, { "3", "nieve_radio", "1", "1000" },
				{ "3", "nieve_radio", "30", "50" }, { "5", "globos_radio", "5", "50" }, { "5", "globos_radio", "100", "5" },
				{ "6", "corazones_radio", "5", "50" }, { "6", "corazones_radio", "100", "5" } };
		for (String[] c : cases) {
			prefs.edit().putString("vertical_animation", c[0]).putInt(c[1], Integer.parseInt(c[2])).commit();
			assertEquals(c[1] + " " + c[2], Integer.parseInt(c[3]), engine.sprites.length);
		}
	}

	@Test
	public void circlesBounceOffWallsAndRecolourOnTap() {
		start("2");
		// The circles are frozen on a diagonal, 50 apart in x and 100 in y, so a tap hits only one
		// of them.
		for (int i = 0; i < engine.sprites.length; i++) {
			((Particle)engine.sprites[i]).setVelocity(0F, 0F);
			((Particle)engine.sprites[i]).setOrigin(60 + 50 * i, 100 + 100 * i);
		}
		run(5);
		assertNotEquals(pixel(60, 100), pixel(70, 100));
		Particle first = (Particle)engine.sprites[0], second = (Particle)engine.sprites[1];
		int firstColor = first.getColor(), secondColor = second.getColor();
		// A tap 2 pixels from the first circle's centre recolours that circle and leaves the
		// second alone.
		touch(MotionEvent.ACTION_DOWN, 62, 102);
		assertNotEquals(firstColor, first.getColor());
		assertEquals(secondColor, second.getColor());
		touch(MotionEvent.ACTION_DOWN, 300, 20);
		assertNotEquals(secondColor, second.getColor());
		// Placed at x 315 moving right, it reaches the right wall in one step: only the x velocity
		// flips, and y keeps 0.01.
		first.setVelocity(0.05F, 0.01F);
		first.setOrigin(315 - 0.05F * engine.animTime, 100);
		run(1);
		assertEquals(-0.05F, first.getVelocityX(), 0F);
		assertEquals(0.01F, first.getVelocityY(), 0F);
	}

	@Test
	public void circlesCollideKeepingTheirPlace() {
		start("2");
		Particle first = (Particle)engine.sprites[0], second = (Particle)engine.sprites[1];
		((Particle)engine.sprites[2]).setOrigin(300, 450);
		// At the previous frame's time 100 they touch at (100, 100) and (115, 100).
		first.setVelocity(0.04F, 0.01F);
		// The third circle was moved to (300, 450), away from the pair. At time 100 the first is
		// at 96 + 0.04 x 100 = 100 and the second at 117 - 0.02 x 100 = 115.
		first.setOrigin(96, 99);
		second.setVelocity(-0.02F, 0F);
		second.setOrigin(117, 100);
		engine.timeOffset = 40;
		engine.animTime = 100;
		// The centres lie on a horizontal line, so the x velocities are exchanged and y is kept;
		// the origins are re-solved so the positions at time 100 do not move.
		engine.animate();
		assertEquals(-0.02F, first.getVelocityX(), 1e-6F);
		assertEquals(0.01F, first.getVelocityY(), 1e-6F);
		assertEquals(0.04F, second.getVelocityX(), 1e-6F);
		assertEquals(100F, first.getX(100), 1e-3F);
		assertEquals(115F, second.getX(100), 1e-3F);
	}

	@Test
	public void snowFallsAndWraps() {
		start("3");
		Snowflake flake = (Snowflake)engine.sprites[0];
		assertTrue(flake.getVelocityY() > 0);
		flake.setVelocity(0F, 0F);
		// A still flake at (100, 100) draws white at (94, 94).
		flake.setOrigin(100, 100);
		run(5);
		assertPixels(94, 94, WHITE);
		flake.setVelocity(-0.01F, 0.02F);
		// Placed at y 500, below the 470 bottom, it wraps near the top after one step.
		flake.setOrigin(100, 500 - 0.02F * engine.animTime);
		run(1);
		assertTrue(flake.getY(engine.animTime) < 30);
		// Placed at x -1 moving left, it wraps past the right edge after one step.
		flake.setOrigin(-1 + 0.01F * engine.animTime, 100);
		run(1);
		assertTrue(flake.getX(engine.animTime) > 320);
	}

	@Test
	public void fliesFlapDieWhereTouchedAndComeBack() {
		start("4");
		Fly fly = (Fly)engine.sprites[0];
		fly.setVelocity(0F, 0F);
		fly.setOrigin(200, 200);
		Set<Integer> colors = new HashSet<>();
		// Ten short steps at the still fly's pixel (162, 162) must show both wing pictures.
		for (int i = 0; i < 10; i++) {
			run(1);
			colors.add(pixel(162, 162));
		}
		assertTrue(colors.contains(0xFF101010) && colors.contains(0xFF8B4513));
		// The tap kills the fly, and 100 ms later the dead picture shows at the same spot.
		touch(MotionEvent.ACTION_DOWN, 162.5F, 162.5F);
		assertTrue(fly.isDead());
		run(100);
		assertPixels(162, 162, 0xFF808080);
		// Steps at most 400 times until the fly revives; it comes back flying from an edge or
		// beyond it, as the bounds on x and y check.
		for (int i = 0; i < 400 && fly.isDead(); i++) {
			run(1);
		}
		assertEquals(1, fly.getState());
		float x = fly.getX(engine.animTime), y = fly.getY(engine.animTime), r = engine.flyRadius;
		assertTrue(x <= r || x >= 320 + r || y <= r || y >= 470 + r);
	}

	@Test
	public void fliesLeaveAndComeBackAndTurnWhenTheyMeet() {
		prefs.edit().putInt("moscas_cantidad", 2).commit();
		start("4");
		Fly first = (Fly)engine.sprites[0], second = (Fly)engine.sprites[1];
		first.setVelocity(0F, 0F);
		// A fly held at x 1000, far right of the screen, is within 320 plus two fly radii after
		// two steps.
		first.setOrigin(1000, 100);
		run(2);
		assertTrue(first.getX(engine.animTime) <= 320 + 2 * engine.flyRadius);
		// Two flies 10 pixels apart share one velocity: with moscas_pelean off neither turns, and
		// with it on both get a y velocity.
		for (boolean fight : new boolean[] { false, true }) {
			prefs.edit().putBoolean("moscas_pelean", fight).commit();
			first = (Fly)engine.sprites[0];
			second = (Fly)engine.sprites[1];
			first.setVelocity(0.05F, 0F);
			second.setVelocity(0.05F, 0F);
			first.setOrigin(200, 200);
			second.setOrigin(210, 200);
			engine.animate();
			assertEquals(fight, first.getVelocityY() != 0F && second.getVelocityY() != 0F);
		}
		// A dead fly in the path turns neither fly and stays in state 3.
		first.kill(0);
		first.setVelocity(0.05F, 0F);
		second.setVelocity(0.05F, 0F);
		second.setOrigin(first.getX(0), first.getY(0));
		engine.animate();
		assertEquals(0F, second.getVelocityY(), 0F);
		assertEquals(3, first.getState());
	}

	@Test
	public void balloonsRiseAndWrap() {
		start("5");
		for (Object o : engine.sprites) {
			Balloon balloon = (Balloon)o;
			assertTrue(balloon.getVelocityY() < 0);
			// The four ARGB values of Color.YELLOW, RED, BLUE and GREEN.
			assertTrue(Set.of(0xFFFFFF00, 0xFFFF0000, 0xFF0000FF, 0xFF00FF00).contains(balloon.getColor()));
		}
		Balloon last = (Balloon)engine.sprites[engine.sprites.length - 1];
		last.setVelocity(0F, 0F);
		last.setOrigin(100, 100);
		run(5);
		// A still balloon at (100, 100) fills (127, 127) with its own colour.
		assertPixels(127, 127, last.getColor());
		last.setVelocity(0F, -0.02F);
		// Placed at y -170, above the top, it wraps below y 400 after one step.
		last.setOrigin(100, -170 + 0.02F * engine.animTime);
		run(1);
		assertTrue(last.getY(engine.animTime) > 400);
	}

	@Test
	public void heartsRiseAndWrap() {
		start("6");
		Balloon last = (Balloon)engine.sprites[engine.sprites.length - 1];
		assertTrue(last.getVelocityY() < 0);
		last.setVelocity(0F, 0F);
		last.setOrigin(100, 100);
		run(5);
		assertPixels(127, 127, 0xFFFF1493);
		last.setVelocity(0F, -0.02F);
		// Hearts start from only -60 above the top and wrap the same way.
		last.setOrigin(100, -60 + 0.02F * engine.animTime);
		run(1);
		assertTrue(last.getY(engine.animTime) > 400);
	}

	@Test
	public void lensShowsThePictureBouncesAndFollowsTheFinger() {
		start("7");
		Lens lens = (Lens)engine.sprites[0];
		lens.setVelocity(0F, 0F);
		lens.setOrigin(160, 235);
		run(5);
		// The picture shows inside the lens, while (10, 10) and (160, 345), outside it, stay
		// black.
		assertPixels(130, 200, 0xFFC090E0, 200, 280, 0xFF602080, 10, 10, BLACK, 160, 345, BLACK);
		lens.setVelocity(0.04F, 0F);
		// Down followed by move grabs the lens: it becomes held, is drawn around the finger, and
		// leaves (160, 300) black.
		touch(MotionEvent.ACTION_DOWN, 100, 150);
		touch(MotionEvent.ACTION_MOVE, 120, 160);
		run(20);
		assertTrue(lens.isHeld());
		assertPixels(100, 100, 0xFFC090E0, 160, 300, BLACK);
		touch(MotionEvent.ACTION_UP, 120, 160);
		run(20);
		assertFalse(lens.isHeld());
		// Once released, it stays within 3 pixels of x 120, where the finger let go.
		assertEquals(120F, lens.getX(engine.animTime), 3F);
		// Placed at x 225 moving right, it bounces after one step: only the x velocity flips.
		lens.setOrigin(225 - 0.04F * engine.animTime, 160);
		run(1);
		assertEquals(-0.04F, lens.getVelocityX(), 0F);
	}

	@Test
	public void clockShowsTheHour() {
		start("8");
		// The radius is a third of the 320 width, 106.7, and the centre sits a tenth of that above
		// 235, at about 224.3.
		float radius = 320 / 3F, centreY = 235 - radius / 10F;
		// Calendar.HOUR runs 0 to 11; 30 degrees per hour minus 90 makes hour 0 point up and hour
		// 3 point right in screen coordinates.
		double angle = Calendar.getInstance().get(Calendar.HOUR) * Math.PI / 6 - Math.PI / 2;
		assertPixels(160, (int)centreY, WHITE);
		int white = 0;
		// Samples the hour hand from 0.3 to under 0.6 of the radius, and at least two samples must
		// be white.
		for (float d = 0.3F; d < 0.6F; d += 0.1F) {
			white += pixel((int)Math.round(160 + d * radius * Math.cos(angle)), (int)Math.round(centreY + d * radius * Math.sin(angle))) == WHITE ? 1 : 0;
		}
		assertTrue(white >= 2);
	}

	@Test
	public void longRunRebasesWithoutAJump() {
		start("3");
		ShadowSystemClock.advanceBy(Duration.ofMillis(393216));
		shadowOf(getMainLooper()).idle();
		Snowflake flake = (Snowflake)engine.sprites[0];
		flake.setVelocity(0.01F, 0.01F);
		// Places the flake at (100, 100) at the current time; after the rebase its origin reads
		// 100 and elapsed reads 0, so the position was carried into the origin as time restarted.
		flake.setOrigin(100 - 0.01F * engine.animTime, 100 - 0.01F * engine.animTime);
		run(1);
		assertEquals(100F, flake.getOriginX(), 0.01F);
		assertEquals(0, engine.elapsed);
		// 100 ms later x is 102.5, so 0.01 x animTime = 2.5 and animTime is 250. That is the
		// steady 2.5 units per millisecond at the default speed, with no jump.
		run(100);
		assertEquals(102.5F, flake.getX(engine.animTime), 0.01F);
	}
}
