/*
 * Runs an animated live wallpaper in which a picture is scaled once into an off-screen buffer and
 * one of several sprite effects is drawn over it every frame. The picture is a built-in one chosen
 * per animation, or a user file while storage permission is granted. Settings flow from shared
 * preferences into fields through onSharedPreferenceChanged, which ends in chooseAnimation; that
 * picks an effect for the current orientation, builds its sprites and calls loadImage to lay out
 * the buffer. A Handler loop runs drawFrame, which advances a clock, paints the background and
 * sprites, then applies the effect's bounce and wrap rules and reposts itself while visible. Every
 * sprite position is read at the shared animTime, so any origin change must be made against that
 * same time.
 */
package com.bridevo.android.magicpaper;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.magicpaper.effects.sprites.Balloon;
import com.magicpaper.effects.sprites.Fly;
import com.magicpaper.effects.sprites.Lens;
import com.magicpaper.effects.sprites.Particle;
import com.magicpaper.effects.sprites.Snowflake;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

public class MagicPaper extends WallpaperService {

	/**
	 * The service keeps no state of its own; every call returns a fresh PaperEngine, so each
	 * engine owns its own fields, buffer and sprites.
	 */
	@Override
	public Engine onCreateEngine() {
		return new PaperEngine();
	}

	/**
	 * The engine is also its own preferences listener, so a settings change rebuilds the running
	 * effect in place.
	 */
	public class PaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * frameTask is the single render step. drawFrame removes every pending copy before
		 * reposting, so the several callbacks that post it with a 50 ms delay collapse to one
		 * queued copy after the next frame runs.
		 */
		public final Handler handler = new Handler();
		public final Runnable frameTask = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};
		public SharedPreferences prefs;
		/**
		 * Length of the chosen custom file, or 0 when no file is set or it is missing; drawScene
		 * uses 0 to pick the magicpaper_image_null text over the two overload texts.
		 */
		public long imageBytes = 0L;
		/**
		 * Multiplier from elapsed milliseconds to animTime; the default 2.5 matches the preference
		 * default 50 divided by 20.
		 */
		public float speed = 2.5F;
		public final Paint paint = new Paint();
		/**
		 * startTime is the clock base from SystemClock.elapsedRealtime, elapsed the milliseconds
		 * since it, timeOffset the elapsed value of the frame before, and animTime the time every
		 * sprite position is read at.
		 */
		public long startTime = 0;
		public long elapsed = 0;
		public long timeOffset = 0L;
		public float animTime = 0F;
		public float width = 0, height = 0;
		/**
		 * Horizontal wallpaper offset from onOffsetsChanged, 0 on the first page and 1 on the
		 * last; only the scrolling draw path reads it.
		 */
		public float pageOffset = 0;
		public float touchX = -1;
		public float touchY = -1;
		/**
		 * Size and top-left of the picture inside the buffer, set by the layout methods; the
		 * stretch and tile modes leave offsetX and offsetY as they were.
		 */
		public int bitmapWidth = 0, bitmapHeight = 0, offsetX = 0, offsetY = 0;
		/**
		 * landscape records which orientation the buffer was built for, and drawFrame compares it
		 * with the current size to rebuild after a rotation. sameImage and useHorizontalAnimation
		 * decide whether landscape reuses the portrait picture and animation.
		 */
		public boolean landscape = true, imageLoaded = false, useCustomImage = false, sameImage = true, useHorizontalAnimation = false,
				scrolling = false;
		/**
		 * animation is the effect in use, 1 to 8, matching the switches below: 1 none, 2 circles,
		 * 3 snow, 4 flies, 5 balloons, 6 hearts, 7 lens, 8 clock. The stored vertical and
		 * horizontal choices use 0 for a random pick.
		 */
		public int animation = 1, verticalAnimation = 1, horizontalAnimation = 1, verticalScaling = 0, horizontalScaling = 0;
		public float horizontalRotation = 0F, verticalRotation = 0F;
		public String verticalPicture = "0";
		public String horizontalPicture = "0";
		public Bitmap buffer;
		/**
		 * Holds one sprite type chosen by animation: Particle for 2, Snowflake for 3, Fly for 4,
		 * Balloon for 5 and 6, a single Lens for 7, and null for 1 and 8.
		 */
		public Object[] sprites;
		public float circleRadius = 10F;
		public int circleDensity = 10;
		public float lensRadius = 100F;
		public int snowDensity = 50;
		public float snowRadius = 4F;
		public float flyRadius = 50F;
		public int flyCount = 1;
		public boolean flyFight = true;
		public int balloonDensity = 50;
		public float balloonRadius = 25F;
		public int heartDensity = 50;
		public float heartRadius = 25F;
		/**
		 * Built-in background per animation, read at index animation - 1, so animation 3 uses the
		 * third entry.
		 */
		public final int[] drawableIds = new int[] { R.drawable.b_null, R.drawable.b_circles, R.drawable.b_nieve, R.drawable.b_moscas,
				R.drawable.b_globos, R.drawable.b_corazones, R.drawable.b_rayosx, R.drawable.b_clock, };

		public PaperEngine() {
			super();
			// Wallpaper engines get no touch events unless enabled; this lets onTouchEvent drive
			// the circle, fly and lens effects.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (isVisible() || isPreview()) {
				// On becoming visible, existing sprites are spread to new random places rather
				// than rebuilt, so counts and bitmaps stay.
				switch (animation) {
				case 2:
					scatterCircles();
					break;
				case 3:
					scatterSnow();
					break;
				case 4:
					scatterFlies();
					break;
				case 5:
					scatterBalloons();
					break;
				case 6:
					scatterHearts();
					break;
				case 7:
					placeLens();
					break;
				// Animations 1 and 8 have a null sprites array, so they must not reach a scatter
				// method.
				case 8:
					break;
				default:
					break;
				}
				// The timer restarts after scattering, so the new origins are the positions shown
				// at animTime 0.
				resetTimer();
				handler.postDelayed(frameTask, 50);
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Screen size is read before the settings, because the listener ends in
			// chooseAnimation, which needs width and height to count and place sprites.
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(metrics);
			width = metrics.widthPixels;
			height = metrics.heightPixels;
			prefs = MagicPaper.this.getSharedPreferences("magicpapersettings", MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			// Calling the listener by hand with a null key loads every setting once, since it
			// ignores the key and rereads all of them.
			this.onSharedPreferenceChanged(prefs, null);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Stops the render loop and the settings listener, so no frame or settings change
			// reaches a destroyed engine.
			handler.removeCallbacks(frameTask);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Only the page offset is stored; a frame is posted so the scrolled picture follows
			// the swipe.
			pageOffset = xOffset;
			if (isVisible() || isPreview()) {
				handler.postDelayed(frameTask, 50);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// A size change rebuilds everything: chooseAnimation recounts and reseeds the sprites
			// for the new width and height, may pick another animation for the new orientation,
			// and lays out the buffer again.
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
			if (isVisible() || isPreview()) {
				chooseAnimation();
				handler.postDelayed(frameTask, 50);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			handler.removeCallbacks(frameTask);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			// Only circles, flies and the lens react to touch; the other effects ignore it, which
			// also keeps the null sprites of animations 1 and 8 away from the touch handlers.
			switch (animation) {
			case 2:
				touchParticles(event);
				break;
			case 4:
				touchFlies(event);
				break;
			case 7:
				touchLens(event);
				break;
			default:
				break;
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Every setting is reread whatever key changed, then chooseAnimation rebuilds sprites
			// and picture, so any change restarts the effect. List settings arrive as strings and
			// are parsed to int; numeric ones are read with getInt.
			verticalAnimation = Integer.valueOf(sharedPreferences.getString("vertical_animation", "0"));
			// Example: the default 50 gives 50 / 20 = 2.5, and 100 gives 5.
			speed = sharedPreferences.getInt("speed", 50) / 20F;
			scrolling = sharedPreferences.getBoolean("is_scroll", false);
			// A custom image is used only while READ_EXTERNAL_STORAGE is granted; otherwise the
			// built-in pictures are used whatever the stored flag says.
			if (ContextCompat.checkSelfPermission(MagicPaper.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				useCustomImage = sharedPreferences.getBoolean("use_custom_image", false);
			} else {
				useCustomImage = false;
			}
			// Rotations are parsed as ints and kept as floats; renderRotated turns the picture
			// only for exactly 90, 180 or 270.
			horizontalRotation = Integer.valueOf(sharedPreferences.getString("horizontal_rotation", "0"));
			verticalRotation = Integer.valueOf(sharedPreferences.getString("vertical_rotation", "0"));
			verticalPicture = sharedPreferences.getString("user_vertical_picture", "0");
			verticalScaling = Integer.valueOf(sharedPreferences.getString("vertical_ajuste", "0"));
			// With use_horizontal_image off, landscape reuses the portrait path, so
			// horizontalPicture equals verticalPicture.
			sameImage = !sharedPreferences.getBoolean("use_horizontal_image", false);
			horizontalPicture = sameImage ? verticalPicture : sharedPreferences.getString("user_horizontal_picture", "0");
			useHorizontalAnimation = sharedPreferences.getBoolean("use_horizontal_animation", false);
			// Unless a separate landscape animation is enabled, landscape uses the portrait
			// choice, including 0 for random.
			horizontalAnimation = !useHorizontalAnimation ? verticalAnimation : Integer.valueOf(sharedPreferences.getString(
					"horizontal_animation", "0"));
			horizontalScaling = Integer.valueOf(sharedPreferences.getString("horizontal_ajuste", "0"));
			circleRadius = sharedPreferences.getInt("circles_radio", 10);
			circleDensity = sharedPreferences.getInt("circles_densidad", 10);
			snowRadius = sharedPreferences.getInt("nieve_radio", 4);
			snowDensity = sharedPreferences.getInt("nieve_densidad", 50);
			// The stored value is halved: the default 75 gives flyRadius 37.5, and fly bitmaps
			// about 75 px square.
			flyRadius = sharedPreferences.getInt("moscas_tam", 75) / 2F;
			flyCount = sharedPreferences.getInt("moscas_cantidad", 1);
			flyFight = sharedPreferences.getBoolean("moscas_pelean", true);
			balloonRadius = sharedPreferences.getInt("globos_radio", 25);
			balloonDensity = sharedPreferences.getInt("globos_densidad", 50);
			heartRadius = sharedPreferences.getInt("corazones_radio", 25);
			heartDensity = sharedPreferences.getInt("corazones_densidad", 50);
			// lensRadius is reloaded here before initLens shrinks it, so each settings change
			// starts again from the stored value.
			lensRadius = sharedPreferences.getInt("rayosx_radio", 100);
			chooseAnimation();
		}

		// Picks the animation for the current orientation (0 means random) and sets it up
		public final void chooseAnimation() {
			int selected;
			// Landscape when height < width, portrait when height > width; a square screen always
			// gets animation 1 and no sprites.
			if (height < width) {
				selected = horizontalAnimation;
				if (selected == 0) {
					// nextInt(7) gives 0 to 6, so a random pick is 2 to 8 and never 1; a draw of 4
					// gives animation 6.
					selected = new Random().nextInt(7) + 2;
				}
			} else if (!(height > width)) {
				selected = 1;
			} else {
				selected = verticalAnimation;
				if (selected == 0) {
					selected = new Random().nextInt(7) + 2;
				}
			}
			animation = selected;
			// Each init method rebuilds the sprites and any shared bitmaps for this animation from
			// width, height and that effect's settings.
			switch (animation) {
			case 1:
				clearSprites();
				break;
			case 2:
				initCircles();
				break;
			case 3:
				initSnow();
				break;
			case 4:
				initFlies();
				break;
			case 5:
				initBalloons();
				break;
			case 6:
				initHearts();
				break;
			case 7:
				initLens();
				break;
			case 8:
				initClock();
				break;
			default:
				break;
			}
			// The timer restarts after init so the fresh origins count from animTime 0, and
			// loadImage comes last because the built-in picture is chosen by the new animation.
			resetTimer();
			loadImage();
		}

		public final void loadImage() {
			try {
				// Orientation decides which picture, rotation and layout apply, and a square
				// screen takes the landscape branch. landscape is set before any early return, so
				// drawFrame stops reloading for orientation once this one is handled.
				if (height > width) {
					landscape = false;
					if (useCustomImage) {
						// "0" is the stored default for no picture; imageBytes 0 makes drawScene
						// show magicpaper_image_null.
						if (verticalPicture.equals("0")) {
							imageBytes = 0L;
							imageLoaded = false;
							return;
						}
						// Permission is checked again here because it can be revoked after the
						// settings were read; without it a toast is shown and the previous buffer
						// and flags stay.
						if (ContextCompat.checkSelfPermission(MagicPaper.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							File f = new File(verticalPicture);
							// The length is taken before the existence check: a missing file gives
							// 0 and shows the no-image text, while a non-empty file that fails to
							// decode shows the overload texts.
							imageBytes = f.length();
							// A file that does not decode as a picture gives null, and shows as one
							// that did not load.
							Drawable picture;
							if (!f.exists() || (picture = Drawable.createFromPath(verticalPicture)) == null) {
								imageLoaded = false;
								return;
							}
							// Rotation comes before layout, so the scaling modes work on the
							// turned width and height.
							layoutVerticalBitmap(renderRotated(picture, verticalRotation));
							imageLoaded = true;
						} else {
							Toast.makeText(MagicPaper.this, getString(R.string.without_permits), Toast.LENGTH_LONG).show();
						}
					} else {
						// Built-in picture for the current animation; imageLoaded is left as it
						// is, since drawScene and drawFrame only read it when a custom image is
						// on.
						layoutVerticalBitmap(renderRotated(getResources().getDrawable(drawableIds[animation - 1]), verticalRotation));
					}
				} else {
					landscape = true;
					if (useCustomImage) {
						if (horizontalPicture.equals("0")) {
							imageBytes = 0L;
							imageLoaded = false;
							return;
						}
						if (ContextCompat.checkSelfPermission(MagicPaper.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							File f = new File(horizontalPicture);
							imageBytes = f.length();
							Drawable picture;
							if (!f.exists() || (picture = Drawable.createFromPath(horizontalPicture)) == null) {
								imageLoaded = false;
								return;
							}
							layoutHorizontalBitmap(renderRotated(picture, horizontalRotation));
							imageLoaded = true;
						} else {
							Toast.makeText(MagicPaper.this, getString(R.string.without_permits), Toast.LENGTH_LONG).show();
						}
					} else {
						layoutHorizontalBitmap(renderRotated(getResources().getDrawable(drawableIds[animation - 1]), horizontalRotation));
					}
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory while decoding, turning or laying out marks the picture as
				// not loaded. With a custom image drawFrame then retries on every frame, and
				// buffer may be null, which drawScene handles.
				imageLoaded = false;
			}
		}

		// Draws the landscape picture into the buffer according to the chosen scaling mode
		public final void layoutHorizontalBitmap(Bitmap bitmap) {
			// The old buffer is dropped before the new allocation, so both are not held at once
			// and a failed allocation leaves null rather than a picture of the wrong size.
			buffer = null;
			Rect rect = new Rect();
			// Each mode sets the drawn size, the buffer size and the destination rectangle. With
			// scrolling, buffer and rectangle are 1.25 times larger, so drawScene can pan a
			// quarter of the width and crop an eighth of the height at top and bottom.
			switch (horizontalScaling) {
			case 0:
				// cover the screen, keeping the aspect ratio
				bitmapWidth = (int)width;
				bitmapHeight = (int)(bitmap.getHeight() * width / bitmap.getWidth());
				// Example on 1920x1080 with a 1000x1000 picture: the width fit gives 1920x1920,
				// tall enough, so offsetY = (1080 - 1920) / 2 = -420 and the top and bottom are
				// cropped.
				if (bitmapHeight < height) {
					bitmapHeight = (int)height;
					bitmapWidth = (int)(bitmap.getWidth() * height / bitmap.getHeight());
				}
				// Negative offsets crop the picture; positive ones leave transparent margins that
				// show the black drawScene paints first.
				offsetX = (int)(width - bitmapWidth) / 2;
				offsetY = (int)(height - bitmapHeight) / 2;
				if (scrolling) {
					buffer = Bitmap.createBitmap((int)(width * 1.25F), (int)(height * 1.25F), Bitmap.Config.ARGB_8888);
					// Offsets are scaled too, so the picture sits in the 1.25x buffer as it would
					// on a 1.25x screen; an offsetY of -420 becomes -525.
					rect = new Rect((int)(offsetX * 1.25F), (int)(offsetY * 1.25F), (int)(bitmapWidth * 1.25F) + (int)(offsetX * 1.25F),
									(int)(bitmapHeight * 1.25F) + (int)(offsetY * 1.25F));
				} else {
					buffer = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
					rect = new Rect(offsetX, offsetY, bitmapWidth + offsetX, bitmapHeight + offsetY);
				}
				break;
			case 1:
				// fit inside the screen, keeping the aspect ratio
				bitmapWidth = (int)width;
				bitmapHeight = (int)(bitmap.getHeight() * width / bitmap.getWidth());
				// Same 1000x1000 picture: the width fit gives 1920x1920, too tall, so it becomes
				// 1080x1080 with offsetX = (1920 - 1080) / 2 = 420.
				if (bitmapHeight > height) {
					bitmapHeight = (int)height;
					bitmapWidth = (int)(bitmap.getWidth() * height / bitmap.getHeight());
				}
				offsetX = (int)(width - bitmapWidth) / 2;
				offsetY = (int)(height - bitmapHeight) / 2;
				if (scrolling) {
					buffer = Bitmap.createBitmap((int)(width * 1.25F), (int)(height * 1.25F), Bitmap.Config.ARGB_8888);
					rect = new Rect((int)(offsetX * 1.25F), (int)(offsetY * 1.25F), (int)(bitmapWidth * 1.25F) + (int)(offsetX * 1.25F),
									(int)(bitmapHeight * 1.25F) + (int)(offsetY * 1.25F));
				} else {
					buffer = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
					rect = new Rect(offsetX, offsetY, bitmapWidth + offsetX, bitmapHeight + offsetY);
				}
				break;
			case 2:
				// stretch over the whole screen
				bitmapWidth = (int)width;
				// The aspect ratio is ignored, and the rectangle starts at 0,0, so no offsets are
				// needed.
				bitmapHeight = (int)height;
				if (scrolling) {
					buffer = Bitmap.createBitmap((int)(width * 1.25F), (int)(height * 1.25F), Bitmap.Config.ARGB_8888);
					rect = new Rect(0, 0, (int)(bitmapWidth * 1.25F), (int)(bitmapHeight * 1.25F));
				} else {
					buffer = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
					rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
				}
				break;
			case 3:
				// a single tile, shrunk to the screen if needed
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				// The tile keeps its own size unless it is wider or taller than the screen, then
				// shrinks keeping its ratio; 3000x1000 on 1920x1080 becomes 1920x640, which
				// already fits.
				if (bitmapWidth > width) {
					bitmapWidth = (int)width;
					bitmapHeight = (int)(bitmap.getHeight() * width / bitmap.getWidth());
				}
				if (bitmapHeight > height) {
					// Height is checked after the width cut, using the already reduced size.
					bitmapWidth = (int)(bitmapWidth * height / bitmapHeight);
					bitmapHeight = (int)height;
				}
				if (scrolling) {
					// Here the buffer is the tile itself, which drawScene repeats; with scrolling
					// the tile grows by 1.25, so the repeats get larger.
					buffer = Bitmap.createBitmap((int)(bitmapWidth * 1.25F), (int)(bitmapHeight * 1.25F), Bitmap.Config.ARGB_8888);
					rect = new Rect(0, 0, (int)(bitmapWidth * 1.25F), (int)(bitmapHeight * 1.25F));
				} else {
					buffer = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
					rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
				}
				break;
			case 4:
				// original size, centered
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				// Original size: offsets go negative and crop when the picture is larger than the
				// screen.
				offsetX = (int)(width - bitmapWidth) / 2;
				offsetY = (int)(height - bitmapHeight) / 2;
				if (scrolling) {
					buffer = Bitmap.createBitmap((int)(width * 1.25F), (int)(height * 1.25F), Bitmap.Config.ARGB_8888);
					rect = new Rect((int)(offsetX * 1.25F), (int)(offsetY * 1.25F), (int)(bitmapWidth * 1.25F) + (int)(offsetX * 1.25F),
									(int)(bitmapHeight * 1.25F) + (int)(offsetY * 1.25F));
				} else {
					buffer = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
					rect = new Rect(offsetX, offsetY, bitmapWidth + offsetX, bitmapHeight + offsetY);
				}
				break;
			default:
				break;
			}
			// A null source rectangle scales the whole bitmap into rect.
			new Canvas(buffer).drawBitmap(bitmap, null, rect, paint);
		}

		// Draws the portrait picture into the buffer according to the chosen scaling mode
		public final void layoutVerticalBitmap(Bitmap bitmap) {
			// Same modes as layoutHorizontalBitmap, except that cover and fit start from a height
			// fit instead of a width fit.
			buffer = null;
			Rect rect = new Rect();
			switch (verticalScaling) {
			case 0:
				// cover the screen, keeping the aspect ratio
				bitmapWidth = (int)(bitmap.getWidth() * height / bitmap.getHeight());
				bitmapHeight = (int)height;
				// Example on 1080x1920 with a 1000x1000 picture: the height fit gives 1920x1920,
				// which covers the width, so offsetX = (1080 - 1920) / 2 = -420.
				if (bitmapWidth < width) {
					bitmapWidth = (int)width;
					bitmapHeight = (int)(bitmap.getHeight() * width / bitmap.getWidth());
				}
				offsetX = (int)(width - bitmapWidth) / 2;
				offsetY = (int)(height - bitmapHeight) / 2;
				if (scrolling) {
					buffer = Bitmap.createBitmap((int)(width * 1.25F), (int)(height * 1.25F), Bitmap.Config.ARGB_8888);
					rect = new Rect((int)(offsetX * 1.25F), (int)(offsetY * 1.25F), (int)(bitmapWidth * 1.25F) + (int)(offsetX * 1.25F),
									(int)(bitmapHeight * 1.25F) + (int)(offsetY * 1.25F));
				} else {
					buffer = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
					rect = new Rect(offsetX, offsetY, bitmapWidth + offsetX, bitmapHeight + offsetY);
				}
				break;
			case 1:
				// fit inside the screen, keeping the aspect ratio
				bitmapWidth = (int)(bitmap.getWidth() * height / bitmap.getHeight());
				bitmapHeight = (int)height;
				// Same picture: the height fit is 1920 wide, more than 1080, so it falls back to
				// 1080x1080 with offsetY = (1920 - 1080) / 2 = 420.
				if (bitmapWidth > width) {
					bitmapWidth = (int)width;
					bitmapHeight = (int)(bitmap.getHeight() * width / bitmap.getWidth());
				}
				offsetX = (int)(width - bitmapWidth) / 2;
				offsetY = (int)(height - bitmapHeight) / 2;
				if (scrolling) {
					buffer = Bitmap.createBitmap((int)(width * 1.25F), (int)(height * 1.25F), Bitmap.Config.ARGB_8888);
					rect = new Rect((int)(offsetX * 1.25F), (int)(offsetY * 1.25F), (int)(bitmapWidth * 1.25F) + (int)(offsetX * 1.25F),
									(int)(bitmapHeight * 1.25F) + (int)(offsetY * 1.25F));
				} else {
					buffer = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
					rect = new Rect(offsetX, offsetY, bitmapWidth + offsetX, bitmapHeight + offsetY);
				}
				break;
			case 2:
				// stretch over the whole screen
				bitmapWidth = (int)width;
				bitmapHeight = (int)height;
				if (scrolling) {
					buffer = Bitmap.createBitmap((int)(width * 1.25F), (int)(height * 1.25F), Bitmap.Config.ARGB_8888);
					rect = new Rect(0, 0, (int)(bitmapWidth * 1.25F), (int)(bitmapHeight * 1.25F));
				} else {
					buffer = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
					rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
				}
				break;
			case 3:
				// a single tile, shrunk to the screen if needed
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				if (bitmapWidth > width) {
					bitmapWidth = (int)width;
					bitmapHeight = (int)(bitmap.getHeight() * width / bitmap.getWidth());
				}
				if (bitmapHeight > height) {
					bitmapWidth = (int)(bitmapWidth * height / bitmapHeight);
					bitmapHeight = (int)height;
				}
				if (scrolling) {
					buffer = Bitmap.createBitmap((int)(bitmapWidth * 1.25F), (int)(bitmapHeight * 1.25F), Bitmap.Config.ARGB_8888);
					rect = new Rect(0, 0, (int)(bitmapWidth * 1.25F), (int)(bitmapHeight * 1.25F));
				} else {
					buffer = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
					rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
				}
				break;
			case 4:
				// original size, centered
				bitmapWidth = bitmap.getWidth();
				bitmapHeight = bitmap.getHeight();
				offsetX = (int)(width - bitmapWidth) / 2;
				offsetY = (int)(height - bitmapHeight) / 2;
				if (scrolling) {
					buffer = Bitmap.createBitmap((int)(width * 1.25F), (int)(height * 1.25F), Bitmap.Config.ARGB_8888);
					rect = new Rect((int)(offsetX * 1.25F), (int)(offsetY * 1.25F), (int)(bitmapWidth * 1.25F) + (int)(offsetX * 1.25F),
									(int)(bitmapHeight * 1.25F) + (int)(offsetY * 1.25F));
				} else {
					buffer = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
					rect = new Rect(offsetX, offsetY, bitmapWidth + offsetX, bitmapHeight + offsetY);
				}
				break;
			default:
				break;
			}
			new Canvas(buffer).drawBitmap(bitmap, null, rect, paint);
		}

		/**
		 * Called once per frame before drawing. It moves the clock forward, or, once elapsed
		 * passes the threshold, rebases every sprite so positions carry on from where they are
		 * with elapsed and animTime back at 0.
		 */
		public final void advance() {
			if (elapsed > 393216) { // rebase the sprites on their current positions once the elapsed time grows large
				switch (animation) {
				case 1:
				case 8:
					break;
				case 2: {
					// Each origin becomes the current position before animTime is zeroed below, so
					// every sprite stays put; positions must be read before the clock is reset.
					for (Object object : sprites) {
						Particle particle = (Particle)object;
						particle.setOrigin(particle.getX(animTime), particle.getY(animTime));
					}
					break;
				}
				case 3: {
					for (Object object : sprites) {
						Snowflake snowflake = (Snowflake)object;
						snowflake.setOrigin(snowflake.getX(animTime), snowflake.getY(animTime));
					}
					break;
				}
				case 4: {
					for (Object object : sprites) {
						Fly fly = (Fly)object;
						fly.setOrigin(fly.getX(animTime), fly.getY(animTime));
					}
					break;
				}
				case 5: {
					for (Object object : sprites) {
						Balloon balloon = (Balloon)object;
						balloon.setOrigin(balloon.getX(animTime), balloon.getY(animTime));
					}
					break;
				}
				case 6: {
					for (Object object : sprites) {
						Balloon heart = (Balloon)object;
						heart.setOrigin(heart.getX(animTime), heart.getY(animTime));
					}
					break;
				}
				case 7: {
					// A held lens is drawn at its origin, which is already the finger position, so
					// it needs no rebase.
					if (!((Lens)sprites[0]).isHeld()) {
						((Lens)sprites[0]).setOrigin(((Lens)sprites[0]).getX(animTime), ((Lens)sprites[0]).getY(animTime));
					}
					break;
				}
				default:
					break;
				}
				// timeOffset -= elapsed keeps the previous frame's time measured from the new
				// base: a previous 393200 and a current 393300 give -100.
				startTime = SystemClock.elapsedRealtime();
				timeOffset -= elapsed;
				elapsed = 0;
				animTime = 0F;
			} else {
				// timeOffset keeps the previous frame's elapsed, which resolveCollision uses as
				// the time to test positions at. Example: speed 2.5 and elapsed 400 give animTime
				// 1000.
				timeOffset = elapsed;
				elapsed = SystemClock.elapsedRealtime() - startTime;
				animTime = elapsed * speed;
			}
		}

		public final void initCircles() {

			// paint is reset to 2 px outlines, so drawParticles draws rings in each particle's
			// color.
			paint.reset();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2.0F);
			paint.setStyle(Paint.Style.STROKE);
			// Count = screen area / (40 * r^2) * density / 100. On 1080x1920 with r 10 and density
			// 10: 2073600 / 4000 = 518.4, times 0.1 gives 51. The result is capped at 200, and 0
			// becomes 1.
			int particleCount = (int)(width * height / (10F * circleRadius * circleRadius * 4F) * circleDensity / 100F);
			particleCount = particleCount > 200 ? 200 : (particleCount == 0 ? 1 : particleCount);
			sprites = new Particle[particleCount];
			for (int i = 0; i < sprites.length; ++i) {
				sprites[i] = new Particle();
			}
			Random random = new Random();
			for (Object object : sprites) {
				Particle particle = (Particle)object;
				particle.setOrigin(0F, 0F);
			}
			for (int i = 0; i < sprites.length; ++i) {
				// Each circle is redrawn at random until overlapsAny finds it clear of the earlier
				// indices. x lies in [r, width - r) and y likewise, so no circle starts across an
				// edge.
				do {
					((Particle)sprites[i]).setOrigin(random.nextFloat() * (width - circleRadius * 2F) + circleRadius,
												random.nextFloat() * (height - circleRadius * 2F) + circleRadius);
				} while (overlapsAny(i));
			}
		}

		/**
		 * Same placement as initCircles on the existing particles; only origins are set.
		 */
		public final void scatterCircles() {
			Random random = new Random();
			for (Object object : sprites) {
				Particle particle = (Particle)object;
				particle.setOrigin(0F, 0F);
			}
			for (int i = 0; i < sprites.length; ++i) {
				do {
					((Particle)sprites[i]).setOrigin(random.nextFloat() * (width - circleRadius * 2F) + circleRadius,
												random.nextFloat() * (height - 2F * circleRadius) + circleRadius);
				} while (overlapsAny(i));
			}
		}

		/**
		 * Animations 1 and 8 draw no sprites. A null array works because every loop over sprites
		 * sits behind a case for 2 to 7.
		 */
		public final void clearSprites() {
			sprites = null;
		}

		/**
		 * The clock has no sprites; drawClock reads the time on every frame.
		 */
		public final void initClock() {
			sprites = null;
		}

		/**
		 * Flies share static bitmaps: dead, wings-up and wings-down frames drawn from three
		 * drawables at 2 * flyRadius square, plus frameBitmap, a scratch square that drawFlies
		 * turns each fly into. Building them here gives flies of a new size new images.
		 */
		public final void initFlies() {

			paint.reset();
			paint.setAntiAlias(true);
			sprites = new Fly[flyCount];
			for (int i = 0; i < sprites.length; ++i) {
				sprites[i] = new Fly();
			}
			Drawable flyDrawable = getResources().getDrawable(R.drawable.mosca0);
			Fly.deadBitmap = Bitmap.createBitmap((int)flyRadius * 2, (int)flyRadius * 2, Bitmap.Config.ARGB_8888);
			flyDrawable.setBounds(0, 0, (int)flyRadius * 2, (int)flyRadius * 2);
			flyDrawable.draw(new Canvas(Fly.deadBitmap));
			flyDrawable = getResources().getDrawable(R.drawable.mosca1);
			Fly.wingsUpBitmap = Bitmap.createBitmap((int)flyRadius * 2, (int)flyRadius * 2, Bitmap.Config.ARGB_8888);
			flyDrawable.setBounds(0, 0, (int)flyRadius * 2, (int)flyRadius * 2);
			flyDrawable.draw(new Canvas(Fly.wingsUpBitmap));
			flyDrawable = getResources().getDrawable(R.drawable.mosca2);
			Fly.wingsDownBitmap = Bitmap.createBitmap((int)flyRadius * 2, (int)flyRadius * 2, Bitmap.Config.ARGB_8888);
			flyDrawable.setBounds(0, 0, (int)flyRadius * 2, (int)flyRadius * 2);
			flyDrawable.draw(new Canvas(Fly.wingsDownBitmap));
			Fly.frameBitmap = Bitmap.createBitmap((int)(flyRadius * 2F), (int)(flyRadius * 2F), Bitmap.Config.ARGB_8888);
			scatterFlies();
		}

		public final void scatterFlies() {
			Random random = new Random();
			for (Object object : sprites) {
				// x and y are drawn in [0, 2r), and the upper half of each range is pushed past
				// the far edge, so each coordinate lands in [0, r] or [size + r, size + 2r).
				// drawFlies treats the position as the square's bottom-right corner.
				float x = random.nextFloat() * (flyRadius * 2F);
				float y = random.nextFloat() * (2F * flyRadius);
				// start just outside the screen
				if (x > flyRadius) {
					x += width;
				}
				if (y > flyRadius) {
					y += height;
				}
				Fly fly = (Fly)object;
				fly.setOrigin(x, y);
				// Both callers reset the timer afterwards, so these origins are read at animTime
				// 0.
				fly.randomizeVelocity();
			}
		}

		public final void initHearts() {

			paint.reset();
			paint.setAntiAlias(true);
			// Count = area / (40 * r^2) * density / 20, clamped to 5..50. On 1080x1920 with r 25
			// and density 50: 2073600 / 25000 = 82.9, times 2.5 gives 207, capped to 50.
			int heartCount = (int)(width * height / (10F * heartRadius * heartRadius * 4F) * heartDensity / 20F);
			heartCount = heartCount > 50 ? 50 : (heartCount < 5 ? 5 : heartCount);
			sprites = new Balloon[heartCount];
			for (int i = 0; i < sprites.length; ++i) {
				sprites[i] = new Balloon();
			}
			// Hearts reuse the Balloon sprite; the shared heartBitmap is 2r + 4 square, 54 px for
			// r 25.
			Drawable heartDrawable = getResources().getDrawable(R.drawable.corazon);
			Balloon.heartBitmap = Bitmap.createBitmap((int)(heartRadius * 2F + 4F), (int)(heartRadius * 2F + 4F), Bitmap.Config.ARGB_8888);
			heartDrawable.setBounds(0, 0, (int)(heartRadius * 2F + 4F), (int)(heartRadius * 2F + 4F));
			heartDrawable.draw(new Canvas(Balloon.heartBitmap));
			scatterHearts();
		}

		/**
		 * The radius is set here rather than in initHearts, so a rescatter also applies it;
		 * positions cover the whole screen, and updateHearts wraps strays back.
		 */
		public final void scatterHearts() {
			Random random = new Random();
			for (Object object : sprites) {
				Balloon heart = (Balloon)object;
				heart.setRadius(heartRadius);
				heart.setOrigin(random.nextFloat() * width, random.nextFloat() * height);
			}
		}

		public final void initBalloons() {

			paint.reset();
			paint.setAntiAlias(true);
			// Same formula and 5..50 clamp as initHearts, using the balloon radius and density.
			int balloonCount = (int)(width * height / (10F * balloonRadius * balloonRadius * 4F) * balloonDensity / 20F);
			balloonCount = balloonCount > 50 ? 50 : (balloonCount < 5 ? 5 : balloonCount);
			sprites = new Balloon[balloonCount];
			for (int i = 0; i < sprites.length; ++i) {
				sprites[i] = new Balloon();
			}
			Drawable balloonDrawable = getResources().getDrawable(R.drawable.globo_amarillo);
			// Each color gets its own bitmap, 2r + 4 wide and three times that tall; for r 25 that
			// is 54x162, the size drawBalloons and updateBalloons also use.
			Balloon.yellowBitmap = Bitmap.createBitmap((int)balloonRadius * 2 + 4, (int)(balloonRadius * 2F + 4F) * 3, Bitmap.Config.ARGB_8888);
			balloonDrawable.setBounds(0, 0, (int)(balloonRadius * 2F + 4F), (int)(balloonRadius * 2F + 4F) * 3);
			balloonDrawable.draw(new Canvas(Balloon.yellowBitmap));
			balloonDrawable = getResources().getDrawable(R.drawable.globo_azul);
			Balloon.blueBitmap = Bitmap.createBitmap((int)balloonRadius * 2 + 4, (int)(balloonRadius * 2F + 4F) * 3, Bitmap.Config.ARGB_8888);
			balloonDrawable.setBounds(0, 0, (int)(balloonRadius * 2F + 4F), (int)(balloonRadius * 2F + 4F) * 3);
			balloonDrawable.draw(new Canvas(Balloon.blueBitmap));
			balloonDrawable = getResources().getDrawable(R.drawable.globo_rojo);
			Balloon.redBitmap = Bitmap.createBitmap((int)balloonRadius * 2 + 4, (int)(balloonRadius * 2F + 4F) * 3, Bitmap.Config.ARGB_8888);
			balloonDrawable.setBounds(0, 0, (int)(balloonRadius * 2F + 4F), (int)(balloonRadius * 2F + 4F) * 3);
			balloonDrawable.draw(new Canvas(Balloon.redBitmap));
			balloonDrawable = getResources().getDrawable(R.drawable.globo_verde);
			Balloon.greenBitmap = Bitmap.createBitmap((int)balloonRadius * 2 + 4, (int)(balloonRadius * 2F + 4F) * 3, Bitmap.Config.ARGB_8888);
			balloonDrawable.setBounds(0, 0, (int)(balloonRadius * 2F + 4F), (int)(balloonRadius * 2F + 4F) * 3);
			balloonDrawable.draw(new Canvas(Balloon.greenBitmap));
			scatterBalloons();
		}

		public final void scatterBalloons() {
			Random random = new Random();
			for (Object object : sprites) {
				Balloon balloon = (Balloon)object;
				balloon.setRadius(balloonRadius);
				balloon.setOrigin(random.nextFloat() * width, random.nextFloat() * height);
			}
		}

		/**
		 * Filled, non anti-aliased paint for the black mask. The single Lens starts at a random
		 * place at least a radius from each edge, and its mask is the lente drawable drawn into an
		 * ALPHA_8 bitmap 2r square.
		 */
		public final void initLens() {

			paint.reset();
			paint.setAntiAlias(false);
			paint.setStyle(Paint.Style.FILL);
			// The radius is cut to a third of the shorter side: on 1080x1920 a stored 100 stays
			// 100, while 500 becomes 360.
			lensRadius = Math.min(Math.min(width / 3F, height / 3F), lensRadius);
			sprites = new Lens[1];
			sprites[0] = new Lens();
			Random random = new Random();
			((Lens)sprites[0]).setOrigin(random.nextFloat() * (width - lensRadius * 2F) + lensRadius,
									random.nextFloat() * (height - lensRadius * 2F) + lensRadius);
			Drawable magnifierDrawable = getResources().getDrawable(R.drawable.lente);
			((Lens)sprites[0]).mask = Bitmap.createBitmap((int)(lensRadius * 2F), (int)(lensRadius * 2F), Bitmap.Config.ALPHA_8);
			magnifierDrawable.setBounds(0, 0, (int)(lensRadius * 2F), (int)(lensRadius * 2F));
			magnifierDrawable.draw(new Canvas(((Lens)sprites[0]).mask));

		}

		/**
		 * Moves the existing lens to a new random point with the same margins as initLens; the
		 * mask stays.
		 */
		public final void placeLens() {
			Random random = new Random();
			((Lens)sprites[0]).setOrigin(random.nextFloat() * (width - lensRadius * 2F) + lensRadius,
									random.nextFloat() * (height - 2F * lensRadius) + lensRadius);
		}

		public final void initSnow() {

			paint.reset();
			paint.setAntiAlias(true);
			// Count = area / (40 * r^2) * density / 50, clamped to 50..1000. 1080x1920 with r 4
			// and density 50 gives 2073600 / 640 = 3240, capped to 1000.
			int snowflakeCount = (int)(width * height / (10F * snowRadius * snowRadius * 4F) * snowDensity / 50F);
			snowflakeCount = snowflakeCount > 1000 ? 1000 : (snowflakeCount < 50 ? 50 : snowflakeCount);
			sprites = new Snowflake[snowflakeCount];
			for (int i = 0; i < sprites.length; ++i) {
				sprites[i] = new Snowflake();
			}
			Drawable snowDrawable = getResources().getDrawable(R.drawable.snow);
			// The shared snowBitmap keeps the drawable's own size; drawSnow scales it to 2r + 4
			// per flake.
			Snowflake.snowBitmap = Bitmap.createBitmap(snowDrawable.getIntrinsicWidth(), snowDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			snowDrawable.setBounds(0, 0, snowDrawable.getIntrinsicWidth(), snowDrawable.getIntrinsicHeight());
			snowDrawable.draw(new Canvas(Snowflake.snowBitmap));
			scatterSnow();
		}

		public final void scatterSnow() {
			Random random = new Random();
			for (Object object : sprites) {
				Snowflake snowflake = (Snowflake)object;
				snowflake.setRadius(snowRadius);
				// Positions span the screen plus one flake size, the same band updateSnow wraps
				// within, since a flake's position is the bottom-right corner of its square.
				snowflake.setOrigin(random.nextFloat() * (width + snowflake.getRadius() * 2F + 4F),
									random.nextFloat() * (height + snowflake.getRadius() * 2F + 4F));
			}
		}

		/**
		 * Restarts the animation clock at now and puts touchX and touchY back to their initial -1.
		 * Code that sets origins must set them for animTime 0 or back-compute them, as spawnFly
		 * does.
		 */
		public final void resetTimer() {
			touchX = -1;
			touchY = -1;
			startTime = SystemClock.elapsedRealtime();
			timeOffset = 0L;
			elapsed = 0L;
			animTime = 0F;
		}

		public final void touchParticles(MotionEvent event) {
			// Moves and releases are ignored.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchX = event.getX();
				touchY = event.getY();
				// A tap on a circle calls randomize on that circle only, and the return makes the
				// first match win; a tap on empty space randomizes all of them.
				for (Object object : sprites) {
					Particle particle = (Particle)object;
					if (particle.contains(touchX, touchY, animTime, circleRadius)) {
						particle.randomize();
						return;
					}
				}
				for (Object object : sprites) {
					Particle particle = (Particle)object;
					particle.randomize();
				}
			}
		}

		/**
		 * Picks one of four bands just off the edges: 0 top, y in [0, r); 1 bottom, y in [height +
		 * r, height + 2r); 2 right, x in [width + r, width + 2r); 3 left, x in [0, r). Since the
		 * drawn square ends at the position, a fly starts partly or fully hidden.
		 */
		public final void spawnFly(Fly fly) {
			float x = 0F, y = 0F;
			Random random = new Random();
			switch (random.nextInt(4)) {
			case 0:
				x = random.nextFloat() * (width + flyRadius * 2F);
				y = random.nextFloat() * flyRadius;
				break;
			case 1:
				x = random.nextFloat() * (width + flyRadius * 2F);
				y = flyRadius + height + random.nextFloat() * flyRadius;
				break;
			case 2:
				x = flyRadius + width + random.nextFloat() * flyRadius;
				y = random.nextFloat() * (height + flyRadius * 2F);
				break;
			case 3:
				x = random.nextFloat() * flyRadius;
				y = random.nextFloat() * (height + flyRadius * 2F);
				break;
			default:
				break;
			}
			// The origin is set back by velocity times animTime so that origin + velocity *
			// animTime gives x, y now, without resetting the clock all flies share.
			fly.randomizeVelocity();
			fly.setOrigin(x - fly.getVelocityX() * animTime, y - fly.getVelocityY() * animTime);
		}

		/**
		 * Scales the drawable by computeScale and draws it into a new bitmap turned by exactly 90,
		 * 180 or 270 degrees; any other value draws it unturned.
		 */
		public final Bitmap renderRotated(Drawable srcDrawable, float degree) {
			Bitmap dstBitmap;
			Canvas canvas;
			int dstHeight = srcDrawable.getIntrinsicHeight();
			int dstWidth = srcDrawable.getIntrinsicWidth();
			// Example: on a 1080x1920 screen a 1000x1000 drawable gets the square root of 2.0736 *
			// 1.5625 / 1, 1.8 per side.
			float ratio = computeScale(dstWidth, dstHeight);
			// For 90 and 270 the sides swap: an 800x600 drawable at ratio 1 gives a 600x800
			// bitmap, while its bounds keep the drawable's own scaled width and height in the
			// turned frame.
			if (degree == 90F) {
				int rotatedWidth = (int)(dstHeight * ratio);
				dstHeight = (int)(dstWidth * ratio);
				dstWidth = rotatedWidth;
				dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(dstBitmap);
				canvas.save();
				// After rotate(90) a point x, y lands at -y, x; the translate by minus the bitmap
				// width, applied first, gives width - y, x, back inside the bitmap.
				canvas.rotate(90F);
				canvas.translate(0F, -dstBitmap.getWidth());
				srcDrawable.setBounds(0, 0, dstHeight, dstWidth);
			} else if (degree == 180F) {
				dstWidth = (int)(dstWidth * ratio);
				dstHeight = (int)(dstHeight * ratio);
				dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(dstBitmap);
				canvas.save();
				// Rotating 180 sends x, y to -x, -y; translating by minus the full size first
				// gives width - x, height - y.
				canvas.rotate(180F);
				canvas.translate(-dstBitmap.getWidth(), -dstBitmap.getHeight());
				srcDrawable.setBounds(0, 0, dstWidth, dstHeight);
			} else if (degree == 270F) {
				int rotatedWidth = (int)(dstHeight * ratio);
				dstHeight = (int)(dstWidth * ratio);
				dstWidth = rotatedWidth;
				dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(dstBitmap);
				canvas.save();
				// Rotating 270 sends x, y to y, -x; shifting x by minus the bitmap height first
				// gives y, height - x.
				canvas.rotate(270F);
				canvas.translate(-dstBitmap.getHeight(), 0);
				srcDrawable.setBounds(0, 0, dstHeight, dstWidth);
			} else {
				dstWidth = (int)(dstWidth * ratio);
				dstHeight = (int)(dstHeight * ratio);
				dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(dstBitmap);
				// save is called in every branch, so the single restore below pairs with it.
				canvas.save();
				srcDrawable.setBounds(0, 0, dstWidth, dstHeight);
			}
			srcDrawable.draw(canvas);
			canvas.restore();
			return dstBitmap;
		}

		/**
		 * One frame: black when hidden; otherwise reload the picture if needed, advance the clock
		 * and draw. The effect's update runs after drawing, so bounces and wraps found at this
		 * frame's animTime shape the next frame.
		 */
		public final void drawFrame() {
			SurfaceHolder holder = getSurfaceHolder();
			if (!isVisible() && !isPreview()) {
				clearScene(null, holder);
			} else {
				// Reload when a custom image has not loaded, retried every frame, or when the
				// landscape flag no longer matches the screen, such as landscape false while width
				// > height after a rotation.
				if ((useCustomImage && !imageLoaded) || (!landscape && height < width) || (landscape && height > width)) {
					loadImage();
				}
				advance();
				drawScene(null, holder);
			}
			// animate also runs while hidden, using the animTime of the last advance.
			animate();
			// All pending copies are removed before one is posted at 1 ms, so posts from the
			// callbacks do not pile up; when hidden nothing is posted and the loop waits for
			// visibility to post again.
			handler.removeCallbacks(frameTask);
			if (isVisible() || isPreview()) {
				handler.postDelayed(frameTask, 1);
			}
		}

		public final boolean particlesOverlap(Particle p1, Particle p2, float radius) {
			// Distance is compared with 2 * radius, the distance at which two such circles touch.
			return Math.hypot(p1.getX(animTime) - p2.getX(animTime), p1.getY(animTime) - p2.getY(animTime)) <= radius * 2F;
		}

		/**
		 * Dead flies never count as overlapping, so updateFlies never gives a killed fly a new
		 * velocity.
		 */
		public final boolean fliesOverlap(Fly f1, Fly f2, float radius) {
			return (!f1.isDead() && !f2.isDead()
					&& Math.hypot(f1.getX(animTime) - f2.getX(animTime), f1.getY(animTime) - f2.getY(animTime)) <= radius * 2F);
		}

		/**
		 * Applies the per-frame motion rules for the current effect; 0, 1 and 8 have none.
		 */
		public final void animate() {
			switch (animation) {
			case 0:
			case 1:
			case 8:
				break;
			case 2: {
				bounceParticles();
				break;
			}
			case 3: {
				updateSnow();
				break;
			}
			case 4: {
				updateFlies();
				break;
			}
			case 5: {
				updateBalloons();
				break;
			}
			case 6: {
				updateHearts();
				break;
			}
			case 7: {
				updateLens();
				break;
			}
			default:
				break;
			}
		}

		// Elastic collision of two circles: swaps the velocity components along the line between their centers
		public final void resolveCollision(int p1, int p2) {
			// Positions are taken at timeOffset * speed, the previous frame's animation time, and
			// n = (nx, ny) is the unit vector from p2 to p1 there.
			float dist = (float)Math.hypot(((Particle)sprites[p1]).getX(timeOffset * speed) - ((Particle)sprites[p2]).getX(timeOffset * speed),
											((Particle)sprites[p1]).getY(timeOffset * speed) - ((Particle)sprites[p2]).getY(timeOffset * speed));
			float nx = (((Particle)sprites[p1]).getX(timeOffset * speed) - ((Particle)sprites[p2]).getX(timeOffset * speed)) / dist;
			float ny = (((Particle)sprites[p1]).getY(timeOffset * speed) - ((Particle)sprites[p2]).getY(timeOffset * speed)) / dist;
			// Each new velocity is the other circle's part along n plus its own part along the
			// tangent (-ny, nx). Head-on with n = (1, 0), v1 = (1, 0) and v2 = (-1, 0) gives v1' =
			// (-1, 0) and v2' = (1, 0). Origins then shift by (old - new velocity) times that
			// time, so origin + velocity * time is unchanged at the collision time.
			float vx1 = (((Particle)sprites[p2]).getVelocityX() * nx + ((Particle)sprites[p2]).getVelocityY() * ny) * nx
						- (((Particle)sprites[p1]).getVelocityY() * nx - ((Particle)sprites[p1]).getVelocityX() * ny) * ny;
			float vy1 = (((Particle)sprites[p2]).getVelocityX() * nx + ((Particle)sprites[p2]).getVelocityY() * ny) * ny
						+ (((Particle)sprites[p1]).getVelocityY() * nx - ((Particle)sprites[p1]).getVelocityX() * ny) * nx;
			float vx2 = (((Particle)sprites[p1]).getVelocityX() * nx + ((Particle)sprites[p1]).getVelocityY() * ny) * nx
						- (((Particle)sprites[p2]).getVelocityY() * nx - ((Particle)sprites[p2]).getVelocityX() * ny) * ny;
			float vy2 = (((Particle)sprites[p1]).getVelocityX() * nx + ((Particle)sprites[p1]).getVelocityY() * ny) * ny
						+ (((Particle)sprites[p2]).getVelocityY() * nx - ((Particle)sprites[p2]).getVelocityX() * ny) * nx;
			((Particle)sprites[p1]).setOrigin(((Particle)sprites[p1]).getOriginX() + (((Particle)sprites[p1]).getVelocityX() - vx1) * timeOffset * speed,
							((Particle)sprites[p1]).getOriginY() + (((Particle)sprites[p1]).getVelocityY() - vy1) * timeOffset * speed);
			((Particle)sprites[p2]).setOrigin(((Particle)sprites[p2]).getOriginX() + (((Particle)sprites[p2]).getVelocityX() - vx2) * timeOffset * speed,
							((Particle)sprites[p2]).getOriginY() + (((Particle)sprites[p2]).getVelocityY() - vy2) * timeOffset * speed);
			((Particle)sprites[p1]).setVelocity(vx1, vy1);
			((Particle)sprites[p2]).setVelocity(vx2, vy2);
		}

		/**
		 * Compares particle p only with those before it. Passing circleRadius * 2 makes
		 * particlesOverlap test the distance against 4 * circleRadius, so placed circles end up
		 * over 40 px apart when r is 10.
		 */
		public final boolean overlapsAny(int p) {
			for (int i = 0; i < p; ++i) {
				if (particlesOverlap((Particle)sprites[p], (Particle)sprites[i], circleRadius * 2F)) {
					return true;
				}
			}
			return false;
		}

		public final float computeScale(int srcWidth, int srcHeight) {
			// Areas are in millions of pixels, and the factor scales each side, so it is the
			// square root of an area ratio. If the drawable has more pixels than the screen, that
			// ratio is fixed at 2500 / 1600 = 1.5625. Otherwise it is the screen-to-drawable pixel
			// ratio times 1.5625.
			float screenWidth = width / 1000F, screenHeight = height / 1000F;
			float pictureWidth = srcWidth / 1000F, pictureHeight = srcHeight / 1000F;
			float screenArea = screenWidth * screenHeight, pictureArea = pictureWidth * pictureHeight;
			// Example: a 2000x2000 drawable on 1080x1920 has 4.0 against 2.07 million pixels, so
			// the factor is the square root of 1.5625, 1.25.
			if (pictureArea > screenArea) {
				return (float)Math.sqrt(2500F / 1600F);
			} else {
				return (float)Math.sqrt(screenArea * (2500F / 1600F) / pictureArea);
			}
		}

		/**
		 * Each pair is checked once, with j > i, against distance <= 2r. Particle i then bounces
		 * off a wall only when it is past the margin and still moving outward, so it cannot flip
		 * back and forth inside the margin.
		 */
		public final void bounceParticles() {
			for (int i = 0; i < sprites.length; ++i) {
				Particle particle1 = (Particle)sprites[i];
				for (int j = i + 1; j < sprites.length; ++j) {
					Particle particle2 = (Particle)sprites[j];
					if (particlesOverlap(particle1, particle2, circleRadius)) {
						resolveCollision(i, j);
					}
				}
				if ((particle1.getX(animTime) >= width - circleRadius && particle1.getVelocityX() > 0)
						|| (particle1.getX(animTime) <= circleRadius && particle1.getVelocityX() < 0)) {
					// The origin moves by twice the distance travelled along x so that, with vx
					// negated, origin + v * animTime still gives the current x.
					particle1.setOrigin(particle1.getOriginX() + 2F * particle1.getVelocityX() * animTime, particle1.getOriginY());
					particle1.setVelocity(-particle1.getVelocityX(), particle1.getVelocityY());
					// continue skips the y check, so a corner hit turns x this frame and y on a
					// later one.
					continue;
				}
				if ((particle1.getY(animTime) >= height - circleRadius && particle1.getVelocityY() > 0)
						|| (particle1.getY(animTime) <= circleRadius && particle1.getVelocityY() < 0)) {
					particle1.setOrigin(particle1.getOriginX(), particle1.getOriginY() + 2F * particle1.getVelocityY() * animTime);
					particle1.setVelocity(particle1.getVelocityX(), -particle1.getVelocityY());
				}
			}
		}

		/**
		 * Hearts wrap sideways across width plus one size (size = 2r + 4, 54 px for r 25) and jump
		 * back below the bottom once wholly above the top. Moving the origin by the span keeps the
		 * same velocity and clock.
		 */
		public final void updateHearts() {
			for (Object object : sprites) {
				Balloon heart = (Balloon)object;
				if (heart.getX(animTime) > width) {
					heart.setOrigin(heart.getOriginX() - width - (heart.getRadius() * 2F + 4F), heart.getOriginY());
				} else if (heart.getX(animTime) < -(heart.getRadius() * 2F + 4F)) {
					heart.setOrigin(heart.getOriginX() + width + heart.getRadius() * 2F + 4F, heart.getOriginY());
				} else if (heart.getY(animTime) < -(heart.getRadius() * 2F + 4F)) {
					heart.setOrigin(heart.getOriginX(), heart.getOriginY() + height + (heart.getRadius() * 2F + 4F));
				}
			}
		}

		/**
		 * Like updateHearts, but the top limit is three sizes, the balloon bitmap's height: for r
		 * 25 a balloon wraps once y < -162 and moves down by height + 162.
		 */
		public final void updateBalloons() {
			for (Object object : sprites) {
				Balloon balloon = (Balloon)object;
				if (balloon.getX(animTime) > width) {
					balloon.setOrigin(balloon.getOriginX() - width - (balloon.getRadius() * 2F + 4F), balloon.getOriginY());
				} else if (balloon.getX(animTime) < -(balloon.getRadius() * 2F + 4F)) {
					balloon.setOrigin(balloon.getOriginX() + width + balloon.getRadius() * 2F + 4F, balloon.getOriginY());
				} else if (balloon.getY(animTime) < -(balloon.getRadius() * 2F + 4F) * 3F) {
					balloon.setOrigin(balloon.getOriginX(), balloon.getOriginY() + height + (balloon.getRadius() * 2F + 4F) * 3F);
				}
			}
		}

		public final void updateFlies() {
			for (int i = 0; i < sprites.length; ++i) {
				// With flyFight on, each overlapping live pair gets two new random velocities, and
				// each origin is back-computed from the fly's current position so neither jumps.
				if (flyFight) {
					for (int j = i + 1; j < sprites.length; ++j) {
						if (fliesOverlap((Fly)sprites[i], (Fly)sprites[j], flyRadius)) {
							float x1 = ((Fly)sprites[i]).getX(animTime);
							float y1 = ((Fly)sprites[i]).getY(animTime);
							((Fly)sprites[i]).randomizeVelocity();
							((Fly)sprites[i]).setOrigin(x1 - ((Fly)sprites[i]).getVelocityX() * animTime,
														y1 - ((Fly)sprites[i]).getVelocityY() * animTime);
							float x2 = ((Fly)sprites[j]).getX(animTime);
							float y2 = ((Fly)sprites[j]).getY(animTime);
							((Fly)sprites[j]).randomizeVelocity();
							((Fly)sprites[j]).setOrigin(x2 - ((Fly)sprites[j]).getVelocityX() * animTime,
														y2 - ((Fly)sprites[j]).getVelocityY() * animTime);
						}
					}
				}
				// States 0 and 2 both respawn the fly at an edge through spawnFly and clear its
				// outside flag. State 1 sets the flag once the position leaves [0, width + 2r] by
				// [0, height + 2r], the band where part of its square can show.
				switch (((Fly)sprites[i]).getState()) {
				case 0:
					spawnFly((Fly)sprites[i]);
					((Fly)sprites[i]).setOutside(false);
					break;
				case 1:
					if (((Fly)sprites[i]).getX(animTime) > width + flyRadius * 2F
						|| ((Fly)sprites[i]).getX(animTime) < 0F
						|| ((Fly)sprites[i]).getY(animTime) > height + flyRadius * 2F
						|| ((Fly)sprites[i]).getY(animTime) < 0F) {
						((Fly)sprites[i]).setOutside(true);
					}
					break;
				case 2:
					spawnFly((Fly)sprites[i]);
					((Fly)sprites[i]).setOutside(false);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Every touch action, down, move or up, is tested against every fly, so a drag kills each
		 * fly it crosses. Adding flyRadius lines the touch up with the fly's position, the
		 * bottom-right corner of its square: a tap at the square's centre, position minus r, maps
		 * onto the position itself.
		 */
		public final void touchFlies(MotionEvent event) {
			touchX = event.getX();
			touchY = event.getY();
			for (Object object : sprites) {
				Fly fly = (Fly)object;
				if (fly.contains(touchX + flyRadius, touchY + flyRadius, animTime, flyRadius) && !fly.isDead()) {
					fly.kill(animTime);
				}
			}
		}

		/**
		 * The same wall bounce as bounceParticles, with a lensRadius margin, skipped while the
		 * lens is held. An x bounce takes precedence over a y bounce in one frame.
		 */
		public final void updateLens() {
			if (!((Lens)sprites[0]).isHeld()) {
				if ((((Lens)sprites[0]).getX(animTime) >= width - lensRadius && ((Lens)sprites[0]).getVelocityX() > 0.0F)
					|| (((Lens)sprites[0]).getX(animTime) <= lensRadius && ((Lens)sprites[0]).getVelocityX() < 0.0F)) {
					((Lens)sprites[0]).setOrigin(((Lens)sprites[0]).getOriginX() + 2F * ((Lens)sprites[0]).getVelocityX() * animTime,
												((Lens)sprites[0]).getOriginY());
					((Lens)sprites[0]).setVelocity(-((Lens)sprites[0]).getVelocityX(), ((Lens)sprites[0]).getVelocityY());
				} else if ((((Lens)sprites[0]).getY(animTime) >= height - lensRadius && ((Lens)sprites[0]).getVelocityY() > 0.0F)
							|| (((Lens)sprites[0]).getY(animTime) <= lensRadius && ((Lens)sprites[0]).getVelocityY() < 0.0F)) {
					((Lens)sprites[0]).setOrigin(((Lens)sprites[0]).getOriginX(),
												((Lens)sprites[0]).getOriginY() + 2F * ((Lens)sprites[0]).getVelocityY() * animTime);
					((Lens)sprites[0]).setVelocity(((Lens)sprites[0]).getVelocityX(), -((Lens)sprites[0]).getVelocityY());
				}
			}
		}

		public final void touchLens(MotionEvent event) {
			// Down grabs the lens at the finger and up releases it. Any other action drags
			// it. The timer reset before release means the lens moves on from the release point at
			// animTime 0.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((Lens)sprites[0]).setOrigin(event.getX(), event.getY());
				((Lens)sprites[0]).setHeld(true);
			} else {
				resetTimer();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((Lens)sprites[0]).setHeld(false);
				} else {
					((Lens)sprites[0]).setOrigin(event.getX(), event.getY());
				}
			}
		}

		/**
		 * Snow wraps within [0, width + size] by [0, height + size], where size = 2r + 4, 12 px
		 * for r 4. A flake off the right or left moves by the full span, and one past the bottom
		 * goes back to the top, keeping its velocity and the shared clock.
		 */
		public final void updateSnow() {
			for (Object object : sprites) {
				Snowflake snowflake = (Snowflake)object;
				if (snowflake.getX(animTime) > width + snowflake.getRadius() * 2F + 4F) {
					snowflake.setOrigin(snowflake.getOriginX() - width - snowflake.getRadius() * 2F - 4F, snowflake.getOriginY());
				} else if (snowflake.getX(animTime) < 0F) {
					snowflake.setOrigin(snowflake.getOriginX() + width + snowflake.getRadius() * 2F + 4F, snowflake.getOriginY());
				} else if (snowflake.getY(animTime) > height + snowflake.getRadius() * 2F + 4F) {
					snowflake.setOrigin(snowflake.getOriginX(), snowflake.getOriginY() - height - snowflake.getRadius() * 2F - 4F);
				}
			}
		}

		/**
		 * Uses the stroke paint set in initCircles; only the color changes per circle.
		 */
		public final void drawParticles(Canvas canvas) {
			for (Object object : sprites) {
				Particle particle = (Particle)object;
				paint.setColor(particle.getColor());
				canvas.drawCircle(particle.getX(animTime), particle.getY(animTime), circleRadius, paint);
			}
		}

		/**
		 * The flake's position is the bottom-right corner of its 2r + 4 square, so a flake at x 0
		 * lies just off the left edge.
		 */
		public final void drawSnow(Canvas canvas) {
			for (Object object : sprites) {
				Snowflake snowflake = (Snowflake)object;
				float tx = snowflake.getX(animTime) - snowflake.getRadius() * 2F - 4F;
				float ty = snowflake.getY(animTime) - snowflake.getRadius() * 2F - 4F;
				canvas.drawBitmap(Snowflake.snowBitmap, null,
									new RectF(tx, ty, tx + snowflake.getRadius() * 2F + 4F, ty + snowflake.getRadius() * 2F + 4F), paint);
			}
		}

		/**
		 * Here the position is the top-left corner; the square matches heartBitmap's 2r + 4 side.
		 */
		public final void drawHearts(Canvas canvas) {
			for (Object object : sprites) {
				Balloon heart = (Balloon)object;
				float tx = heart.getX(animTime);
				float ty = heart.getY(animTime);
				canvas.drawBitmap(Balloon.heartBitmap, null, new RectF(tx, ty, tx + heart.getRadius() * 2F + 4F, ty + heart.getRadius() * 2F + 4F), paint);
			}
		}

		/**
		 * A held lens is drawn at its origin, where touchLens put the finger; a free one at its
		 * moving position.
		 */
		public final void drawLens(Canvas canvas) {
			final int lensWidth = ((Lens)sprites[0]).mask.getWidth();
			float centerX;
			if (((Lens)sprites[0]).isHeld()) {
				centerX = ((Lens)sprites[0]).getOriginX();
			} else {
				centerX = ((Lens)sprites[0]).getX(animTime);
			}
			float centerY;
			if (((Lens)sprites[0]).isHeld()) {
				centerY = ((Lens)sprites[0]).getOriginY();
			} else {
				centerY = ((Lens)sprites[0]).getY(animTime);
			}
			// The mask is rebuilt whenever its width no longer equals 2 * lensRadius.
			if (lensWidth != (int)(lensRadius * 2F)) {
				Drawable magnifierDrawable = getResources().getDrawable(R.drawable.lente);
				((Lens)sprites[0]).mask = Bitmap.createBitmap((int)(lensRadius * 2F), (int)(lensRadius * 2F), Bitmap.Config.ALPHA_8);
				magnifierDrawable.setBounds(0, 0, (int)(lensRadius * 2F), (int)(lensRadius * 2F));
				magnifierDrawable.draw(new Canvas(((Lens)sprites[0]).mask));
			}
			// black out everything around the lens
			paint.setColor(Color.BLACK);
			// Four rectangles cover the areas above, left of, right of and below the mask's
			// square; lensWidth / 2 is integer division, so 200 gives 100.
			canvas.drawRect(0F, 0F, width, centerY - lensWidth / 2, paint);
			canvas.drawRect(0F, centerY - lensWidth / 2, centerX - lensWidth / 2, centerY + lensWidth / 2, paint);
			canvas.drawRect(centerX + lensWidth / 2, centerY - lensWidth / 2, width, centerY + lensWidth / 2, paint);
			canvas.drawRect(0F, centerY + lensWidth / 2, width, height, paint);
			// Two black lines cross at the lens centre.
			canvas.drawLine(centerX, centerY - lensWidth / 2, centerX, centerY + lensWidth / 2, paint);
			canvas.drawLine(centerX - lensWidth / 2, centerY, centerX + lensWidth / 2, centerY, paint);
			// An ALPHA_8 bitmap is drawn in the paint's color, black here, so the mask's opaque
			// pixels darken the square and its clear pixels let the picture through.
			canvas.drawBitmap(((Lens)sprites[0]).mask, centerX - lensWidth / 2, centerY - lensWidth / 2, paint);
		}

		/**
		 * Draws an analog clock at the screen centre with numerals on a circle of a third of the
		 * shorter side. Each numeral and hand is drawn first in black, slightly larger, then in
		 * white on top.
		 */
		public final void drawClock(Canvas canvas) {

			float radius = Math.min(width / 3F, height / 3F);
			canvas.translate(width / 2F, height / 2F);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
			for (int i = 1; i <= 12; i++) {
				// An angle of i * 30 degrees minus 90 starts at the top: 12 sits straight up and 3
				// at the right, at angle 0.
				float x = (float)(radius * Math.cos(i * Math.PI / 6 - Math.PI / 2));
				float y = (float)(radius * Math.sin(i * Math.PI / 6 - Math.PI / 2));
				paint.setColor(Color.BLACK);
				paint.setTextSize(radius / 5F + 4F);
				// The black copy is 4 px larger in text size and 2 px lower, so it shows as a
				// shadow.
				canvas.drawText(String.valueOf(i), x, y + 2F, paint);
				paint.setColor(Color.WHITE);
				paint.setTextSize(radius / 5F);
				canvas.drawText(String.valueOf(i), x, y, paint);
			}
			Calendar calendar = Calendar.getInstance();
			// Calendar.HOUR runs 0 to 11, and only whole hours and minutes are used, so the hour
			// hand jumps once an hour instead of moving between numerals.
			int hour = calendar.get(Calendar.HOUR);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			paint.setStyle(Paint.Style.FILL);
			// The hands pivot radius / 10 above the screen centre.
			canvas.translate(0F, -radius / 10F);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(9F);
			canvas.drawLine(0F, 0F,
								(float)(2F * (radius + 2F) * Math.cos(hour * Math.PI / 6 - Math.PI / 2) / 3F),
								(float)(2F * (radius + 2F) * Math.sin(hour * Math.PI / 6 - Math.PI / 2) / 3F), paint);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(7F);
			canvas.drawLine(0F, 0F,
								(float)(2F * radius * Math.cos(hour * Math.PI / 6 - Math.PI / 2) / 3F),
								(float)(2F * radius * Math.sin(hour * Math.PI / 6 - Math.PI / 2) / 3F), paint);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(5F);
			canvas.drawLine(0F, 0F,
								(float)((radius + 2F) * Math.cos(minute * Math.PI / 30 - Math.PI / 2)),
								(float)((radius + 2F) * Math.sin(minute * Math.PI / 30 - Math.PI / 2)), paint);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(3F);
			canvas.drawLine(0F, 0F, (float)(radius * Math.cos(minute * Math.PI / 30 - Math.PI / 2)),
								(float)(radius * Math.sin(minute * Math.PI / 30 - Math.PI / 2)), paint);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(3F);
			// The second hand runs from a tail a third of the radius on the opposite side, angle +
			// 90 instead of - 90, to its tip.
			canvas.drawLine((float)((radius + 2F) * Math.cos(second * Math.PI / 30 + Math.PI / 2) / 3F),
							(float)((radius + 2F) * Math.sin(second * Math.PI / 30 + Math.PI / 2) / 3F),
							(float)((radius + 2F) * Math.cos(second * Math.PI / 30 - Math.PI / 2)),
							(float)((radius + 2F) * Math.sin(second * Math.PI / 30 - Math.PI / 2)), paint);
			canvas.drawCircle(0F, 0F, 7F, paint);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(1F);
			canvas.drawLine((float)(radius * Math.cos(second * Math.PI / 30 + Math.PI / 2) / 3F),
							(float)(radius * Math.sin(second * Math.PI / 30 + Math.PI / 2) / 3F),
							(float)(radius * Math.cos(second * Math.PI / 30 - Math.PI / 2)),
							(float)(radius * Math.sin(second * Math.PI / 30 - Math.PI / 2)), paint);
			canvas.drawCircle(0F, 0F, 5F, paint);
		}

		/**
		 * Returns without drawing while the surface is being created. Otherwise it paints black,
		 * then the picture, then the effect; the restore and save between steps keep canvas
		 * changes such as the clock's translation out of the other layers.
		 */
		public final void drawScene(Canvas canvas, SurfaceHolder holder) {
			try {
				if (holder.isCreating()) {
					return;
				}
				try {
					canvas = holder.lockCanvas();
					// lockCanvas can give null; then nothing is drawn and the finally posts
					// nothing.
					if (canvas != null) {
						canvas.save();
						canvas.drawColor(Color.BLACK);
						// A missing or failed custom image shows text instead of a picture: one
						// line when imageBytes is 0, otherwise two, the second 20 px lower.
						if (useCustomImage && !imageLoaded) {
							paint.setColor(Color.WHITE);
							paint.setTextAlign(Paint.Align.CENTER);
							if (imageBytes == 0) {
								canvas.drawText(getResources().getString(R.string.magicpaper_image_null), width / 2F, height / 2F, paint);
							} else {
								canvas.drawText(getResources().getString(R.string.magicpaper_image_overload_1), width / 2F, height / 2F, paint);
								canvas.drawText(getResources().getString(R.string.magicpaper_image_overload_2), width / 2F, height / 2F + 20F, paint);
							}
						} else if (buffer == null) {
							// A built-in picture that ran out of memory: the black ground stays.
						} else if (scrolling) {
							if ((landscape && horizontalScaling == 3) || (!landscape && verticalScaling == 3)) {
								// Tiled and scrolling: columns start shifted left by up to a
								// quarter of a tile as pageOffset goes from 0 to 1, and rows start
								// an eighth of a tile up.
								for (int x = 0; x - pageOffset * buffer.getWidth() * 0.25F < width; x += buffer.getWidth()) {
									for (int y = 0; y < height * 1.25F; y += buffer.getHeight()) {
										canvas.drawBitmap(buffer, x - pageOffset * buffer.getWidth() * 0.25F, y - buffer.getHeight() * 0.125F, paint);
									}
								}
							} else if (isPreview()) {
								// The preview shows the middle of the 1.25x buffer, shifted by an
								// eighth of each side.
								canvas.drawBitmap(buffer, -width * 0.125F, -height * 0.125F, paint);
							} else {
								// Example at 1080 wide: the buffer is 1350, and pageOffset 1 draws
								// it at -270, so its right edge meets the screen's; -height *
								// 0.125 hides the extra eighth above and below.
								canvas.drawBitmap(buffer, -pageOffset * width * 0.25F, -height * 0.125F, paint);
							}
						} else {
							if ((landscape && horizontalScaling == 3) || (!landscape && verticalScaling == 3)) {
								// Without scrolling the tile buffer repeats from 0,0 until both
								// screen sides are covered.
								for (int x = 0; x < width; x += buffer.getWidth()) {
									for (int y = 0; y < height; y += buffer.getHeight()) {
										canvas.drawBitmap(buffer, x, y, paint);
									}
								}
							} else {
								canvas.drawBitmap(buffer, 0F, 0F, paint);
							}
						}
						canvas.restore();
						canvas.save();
						switch (animation) {
						case 1:
							break;
						case 2:
							drawParticles(canvas);
							break;
						case 3:
							drawSnow(canvas);
							break;
						case 4:
							drawFlies(canvas);
							break;
						case 5:
							drawBalloons(canvas);
							break;
						case 6:
							drawHearts(canvas);
							break;
						case 7:
							drawLens(canvas);
							break;
						case 8:
							drawClock(canvas);
							break;
						default:
							break;
						}
						canvas.restore();
					}
				} finally {
					// Posting in finally returns the canvas even when drawing throws.
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			} catch (IllegalArgumentException e) {
				// ignore
			}
		}

		/**
		 * Same lock and post steps as drawScene, but it only fills black; drawFrame uses it while
		 * neither visible nor in preview.
		 */
		public final void clearScene(Canvas canvas, SurfaceHolder holder) {
			try {
				if (holder.isCreating()) {
					return;
				}
				try {
					canvas = holder.lockCanvas();
					if (canvas != null) {
						canvas.save();
						canvas.drawColor(Color.BLACK);
						canvas.restore();
					}
				} finally {
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			} catch (IllegalArgumentException e) {
				// ignore
			}
		}

		/**
		 * Each fly is drawn into the shared scratch frameBitmap, turned by its angle around the
		 * square's centre; that square is then drawn with its bottom-right corner at the fly's
		 * position.
		 */
		public final void drawFlies(Canvas canvas) {
			RectF rect = new RectF();
			Canvas flyCanvas = new Canvas(Fly.frameBitmap);
			for (Object object : sprites) {
				Fly fly = (Fly)object;
				float tx, ty;
				flyCanvas.save();
				flyCanvas.rotate(fly.getAngle(), (int)flyRadius, (int)flyRadius);
				// eraseColor clears the whole scratch bitmap whatever the canvas rotation, so
				// nothing of the previous fly remains.
				Fly.frameBitmap.eraseColor(Color.TRANSPARENT);
				rect.set(0F, 0F, flyRadius * 2F, flyRadius * 2F);
				// A dead fly uses the dead bitmap at its stored dead point, and nextFrame is still
				// called for it; for a live fly the boolean nextFrame returns picks the wings-up
				// or wings-down bitmap.
				if (fly.isDead()) {
					flyCanvas.drawBitmap(Fly.deadBitmap, null, rect, paint);
					tx = fly.getDeadX();
					ty = fly.getDeadY();
					fly.nextFrame();
				} else {
					flyCanvas.drawBitmap(fly.nextFrame() ? Fly.wingsUpBitmap : Fly.wingsDownBitmap, null, rect, paint);
					tx = fly.getX(animTime);
					ty = fly.getY(animTime);
				}
				rect.set(tx - flyRadius * 2F, ty - flyRadius * 2F, tx, ty);
				canvas.drawBitmap(Fly.frameBitmap, null, rect, paint);
				// restore undoes the rotate, so the next fly's angle starts from zero.
				flyCanvas.restore();
			}

		}

		/**
		 * The balloon's color picks one of the four prebuilt bitmaps, and any other color draws
		 * nothing. The rectangle is 2r + 4 wide and three times that tall, with the position at
		 * its top-left.
		 */
		public final void drawBalloons(Canvas canvas) {
			for (Object object : sprites) {
				Balloon balloon = (Balloon)object;
				float tx = balloon.getX(animTime);
				float ty = balloon.getY(animTime);
				switch (balloon.getColor()) {
				case Color.YELLOW:
					canvas.drawBitmap(Balloon.yellowBitmap, null,
										new RectF(tx, ty, tx + balloon.getRadius() * 2F + 4F, ty + (balloon.getRadius() * 2F + 4F) * 3F), paint);
					break;
				case Color.RED:
					canvas.drawBitmap(Balloon.redBitmap, null,
										new RectF(tx, ty, tx + balloon.getRadius() * 2F + 4F, ty + (balloon.getRadius() * 2F + 4F) * 3F), paint);
					break;
				case Color.BLUE:
					canvas.drawBitmap(Balloon.blueBitmap, null,
										new RectF(tx, ty, tx + balloon.getRadius() * 2F + 4F, ty + (balloon.getRadius() * 2F + 4F) * 3F), paint);
					break;
				case Color.GREEN:
					canvas.drawBitmap(Balloon.greenBitmap, null,
										new RectF(tx, ty, tx + balloon.getRadius() * 2F + 4F, ty + (balloon.getRadius() * 2F + 4F) * 3F), paint);
					break;
				default:
					break;
				}
			}
		}
	}
}
