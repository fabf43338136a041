/*
 * Shows network images in list item views. A hit in the application-wide memory cache is set at
 * once. Otherwise the view is cleared, and the image is fetched on one of five worker threads,
 * cached and set on the main thread. imageViews keeps the last url requested for each view, and a
 * bitmap is applied only if its url still matches, so a recycled row never shows an older image.
 */
package com.lanmelor.movies.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lanmelor.movies.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 列表图片: 先查内存缓存, 没有时在子线程下载
 */
public class ImageLoader {
	private MemoryCache memoryCache = MyApplication.getMemoryCache();
	/**
	 * Weak keys let views that are no longer referenced drop out of the map.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView, final int width, final int height) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(null);
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = getBitmap(url, width, height);
				if (bmp == null) {
					return;
				}
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 列表项可能已被复用为别的图片
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the whole response into memory and decodes it for the given size. Any failure,
	 * including a 10 s timeout, returns null and leaves the view empty.
	 */
	private Bitmap getBitmap(String url, int width, int height) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Utils.CopyStream(is, os);
			is.close();
			conn.disconnect();
			return Utils.decodeSuitableBitmap(os.toByteArray(), width, height);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
