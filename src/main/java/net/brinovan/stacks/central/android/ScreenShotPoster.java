package net.brinovan.stacks.central.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.net.URL;

/** Draws the loader's window into a PNG and posts it to the server. */
public class ScreenShotPoster {

	private LoaderCore loader;

	public ScreenShotPoster(LoaderCore loader) {
		this.loader = loader;
	}

	/** Draws the window on the main thread, then sends it to http://host:port/api/screenshot/mac off it. */
	public void post(final String host, final int port, final String mac) {
		// View drawing belongs on the main thread, so the capture runs through the loader's
		// handler.
		loader.getHandler().post(new Runnable() {
			public void run() {
				try {
					View view = loader.getWindow().getDecorView();
					// A view with zero width or height makes createBitmap throw, and the catch
					// below logs it.
					Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
					view.draw(new Canvas(bitmap));
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
					// The bitmap is freed once compressed, and only the PNG bytes go on.
					bitmap.recycle();
					LogCatWatcher.send(loader, new URL("http", host, port, "/api/screenshot/" + mac), "image/png", png.toByteArray());
				} catch (Exception e) {
					loader.getLoaderLogger().e("Failed to take screenshot", e);
				}
			}
		});
	}
}
