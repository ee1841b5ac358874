/*
 * Loads one asset image per task. The constructor captures the view weakly, along with its
 * Resources. start supplies the cache and runs the decode on the shared thread pool. onPostExecute
 * caches every decoded drawable, but shows it only if the view's tag still names this asset.
 */
package com.meldetec.teloletbusmajulancar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes a thumbnail from the app's assets off the main thread, keeps it in the BitmapCache and
 * shows it in its view, if the view still waits for that asset (its tag).
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {

	private final WeakReference<ImageView> viewRef;
	private final String assetPath;
	private final android.content.res.Resources resources;
	/**
	 * Set only by start; calling execute directly leaves it null, and onPostExecute then fails on
	 * any decoded image.
	 */
	private BitmapCache cache;

	public ThumbnailLoadTask(ImageView target, String assetPath) {
		this.viewRef = new WeakReference<ImageView>(target);
		this.assetPath = assetPath;
		this.resources = target.getResources();
	}

	void start(BitmapCache cache) {
		this.cache = cache;
		executeOnExecutor(THREAD_POOL_EXECUTOR);
	}

	@Override
	protected BitmapDrawable doInBackground(Void... params) {
		try {
			InputStream in = resources.getAssets().open(assetPath);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable result) {
		if (result == null) {
			return;
		}
		cache.put(assetPath, result);
		ImageView view = viewRef.get();
		// A collected view, or one reused and tagged with another asset, keeps its current image;
		// the cache still gains this drawable.
		if (view != null && assetPath.equals(view.getTag())) {
			view.setImageDrawable(result);
			view.setTag(null);
		}
	}
}
