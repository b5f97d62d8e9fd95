/*
 * Each loadBitmap call downloads and decodes one image on a new thread, caches it only when
 * decoding succeeded, then posts the bitmap or null, with the caller's position unchanged, to the
 * main thread for the listener. loadBitmapFromCache is the synchronous lookup to try first.
 */
package com.welvidor.natives.ivp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Downloads images off the main thread, keeps them in memory and tells its listener. */
public class AsyncImageLoader {
	/**
	 * LruCache counts entries by default, so this holds up to 32 bitmaps whatever their size. It
	 * synchronizes itself, since worker threads put while the main thread gets.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final OnImageLoadListener listener;

	public AsyncImageLoader(OnImageLoadListener listener) {
		this.listener = listener;
	}

	public Bitmap loadBitmapFromCache(String imageUrl) {
		return imageUrl == null ? null : cache.get(imageUrl);
	}

	public void loadBitmap(final String imageUrl, final int position) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(imageUrl).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					Log.e("AsyncImageLoader", imageUrl + ": " + e);
				}
				// A failed download is not cached, so the next call for that URL tries again.
				if (bitmap != null)
					cache.put(imageUrl, bitmap);
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.ImageLoadFinished(loaded, imageUrl, position);
					}
				});
			}
		}).start();
	}
}
