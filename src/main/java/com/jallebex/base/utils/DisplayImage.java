/*
 * Shows an image from a URL in an ImageView, using a shared in-memory cache first and downloading
 * on a miss. Each call tags the view with its URL before anything else. The download callback
 * compares that tag to decide whether the result still belongs to the view. Successful downloads
 * are stored as weakly referenced drawable states, so later calls for the same URL can build a
 * drawable without downloading again.
 */
package com.jallebex.base.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DisplayImage {

	/**
	 * Entries hold only weak references, so the garbage collector may clear them; a cleared entry
	 * stays in the map but reads as a miss. Storing the ConstantState lets each view get its own
	 * Drawable that shares the same bitmap.
	 */
	static final HashMap<String, WeakReference<Drawable.ConstantState>> IMAGE_CACHES = new HashMap<String, WeakReference<Drawable.ConstantState>>();

	public static void displayImage(final ImageView view, final String url,
									final int def_res) {
		// Passes 0 for both height and width.
		displayImage(view, url, def_res, 0, 0);
	}

	public static void displayImage(final ImageView view, final String url,
									final int def_res, int h, int w) {
		// The tag must be set before the lookup or download starts, because the callback shows its
		// result only while the tag still equals this URL.
		view.setTag(url);
		Drawable dr = getCachedDrawable(url);
		if (dr != null) {
			view.setImageDrawable(dr);
		} else {
			ImageDownloader downloader = new ImageDownloader(new TaskCallBack() {
				@Override
				public void callback(Object t) {
					// Only the URL the view was last given is shown; a reused view may have a newer one.
					if (view != null && url != null && url.equals(view.getTag())) {
						if (t instanceof Bitmap) {
							@SuppressWarnings("deprecation")
							BitmapDrawable drawable = new BitmapDrawable(
									Resources.getSystem(), (Bitmap) t);
							// Only successful downloads are cached, so a failed URL is requested
							// again on the next call.
							IMAGE_CACHES.put(url,
									new WeakReference<>(drawable
											.getConstantState()));
							view.setImageDrawable(drawable);
						} else {
							view.setImageResource(def_res);
						}
					}
				}
			});
			downloader.setMaxShowingHeight(100);
			downloader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR,
					new String[]{url});
		}
	}

	private static Drawable getCachedDrawable(String url) {
		WeakReference<Drawable.ConstantState> r = IMAGE_CACHES.get(url);
		if (r != null) {
			Drawable.ConstantState cache = r.get();
			if (cache != null) {
				// newDrawable builds a separate Drawable per view from the shared state.
				return cache.newDrawable();
			}
		}
		return null;
	}

}
