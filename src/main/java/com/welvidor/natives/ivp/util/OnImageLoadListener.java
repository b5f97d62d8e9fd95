package com.welvidor.natives.ivp.util;

import android.graphics.Bitmap;

/** Told on the main thread when an image has loaded; bitmap is null when it could not. */
public interface OnImageLoadListener {
	void ImageLoadFinished(Bitmap bitmap, String imageUrl, int position);
}
