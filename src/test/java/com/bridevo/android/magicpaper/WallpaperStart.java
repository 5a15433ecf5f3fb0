// The start: runs the wallpaper for two seconds with Robolectric as its host and writes what the
// surface shows to target/magicpaper.png. -Danimation=N first stores N as vertical_animation.
package com.bridevo.android.magicpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * Uses the same shadowed engine host as the tests, with native graphics so the surface holds real
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperStart {

	@Test
	public void start() throws Exception {
		// With no animation property, the stored or default choice stays.
		String animation = System.getProperty("animation");
		if (animation != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("magicpapersettings", 0).edit()
					.putString("vertical_animation", animation).commit();
		}
		MagicPaper.PaperEngine engine = ShadowEngine.attach();
		// Two seconds of looper time run the frame loop the engine scheduled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if target is missing. The PNG holds the host surface as last
		// drawn.
		try (FileOutputStream out = new FileOutputStream("target/magicpaper.png")) {
			((ShadowEngine)Shadow.extract(engine)).surface.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
