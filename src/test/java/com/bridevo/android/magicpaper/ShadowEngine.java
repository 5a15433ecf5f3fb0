// Stands in for the wallpaper host, which Robolectric lacks: it answers isPreview(), isVisible()
// and getSurfaceHolder() as Android would for an attached engine, the surface being a Bitmap of
// the size last reported to onSurfaceChanged.
package com.bridevo.android.magicpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Replaces WallpaperService.Engine's host calls for every engine the tests create;
 * Shadow.extract(engine) returns the instance for that engine.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngine {

	/**
	 * Tests set these directly: preview feeds isPreview, and visible follows onVisibilityChanged.
	 */
	public boolean preview, visible;
	public Bitmap surface;
	/**
	 * The proxy answers only what drawing needs: lockCanvas draws into surface and isCreating
	 * gives false. Every other call returns null, which a primitive return type turns into a
	 * NullPointerException.
	 */
	public final SurfaceHolder holder = (SurfaceHolder)Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
			new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "lockCanvas":
					return new Canvas(surface);
				case "isCreating":
					return false;
				default:
					return null;
				}
			});

	/**
	 * Creates the service and its engine and attaches it as Android does, at the display size.
	 */
	public static MagicPaper.PaperEngine attach() {
		// Attaches in order: onCreate, then a surface at the engine's own width and height, then
		// visibility.
		MagicPaper.PaperEngine engine = (MagicPaper.PaperEngine)Robolectric.setupService(MagicPaper.class).onCreateEngine();
		ShadowEngine host = Shadow.extract(engine);
		engine.onCreate(host.holder);
		engine.onSurfaceChanged(host.holder, PixelFormat.RGBA_8888, (int)engine.width, (int)engine.height);
		// visible is set before the callback so that isVisible already reads true while the engine
		// handles it.
		host.visible = true;
		engine.onVisibilityChanged(true);
		return engine;
	}

	@Implementation
	public boolean isPreview() {
		return preview;
	}

	@Implementation
	public boolean isVisible() {
		return visible;
	}

	@Implementation
	public SurfaceHolder getSurfaceHolder() {
		return holder;
	}

	@Implementation
	public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		// Each size change replaces surface with a new blank bitmap, so earlier pixels are lost.
		surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Implementation
	public void onVisibilityChanged(boolean visible) {
		this.visible = visible;
	}
}
