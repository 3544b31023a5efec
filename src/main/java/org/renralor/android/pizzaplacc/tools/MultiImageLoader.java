/*
 * Loads bitmaps for keys through a subclass's loadImage on an AsyncTaskQueue, shows them in
 * ImageViews and keeps results in a size-bounded ObjectCache. bindImage shows a cached bitmap or a
 * placeholder, and either attaches the view to a load already pending for the key or queues a new
 * task. The loading map ties each key to its pending request, and bindings ties each view to the
 * request it waits for, so a view rebound to another key is detached from its old request. When a
 * task finishes, onPostExecute fills every view still attached, caches the result and notifies the
 * listener.
 */
package org.renralor.android.pizzaplacc.tools;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class MultiImageLoader<K> {
	public static interface OnImageLoadedListener<K> {
		public void imageLoaded(Object obj, K key, Bitmap bitmap);
	}

	private static class AsyncLoadRequest {
		public List<ImageView> imageViews;
		public AsyncTaskQueue.Task task;
	}

	/**
	 * Runs through the Handler, so the entry appears on the thread that created the loader some
	 * time after putIntoCache returns, not at once.
	 */
	private class AddImageToCache implements Runnable {
		private Bitmap bitmap;
		private K key;

		public AddImageToCache(Bitmap bitmap, K key) {
			this.bitmap = bitmap;
			this.key = key;
		}

		public void run() {
			CachedBitmap cachedBitmap = new CachedBitmap();
			cachedBitmap.bitmap = bitmap;
			bitmapCache.put(key, cachedBitmap);
		}
	}

	/**
	 * Counts row bytes times height, so a 100x100 ARGB_8888 bitmap counts 40000 bytes; a null
	 * bitmap counts 0.
	 */
	private class CachedBitmap extends ObjectCache.CachedObject {
		public Bitmap bitmap;

		public int getObjectSize() {
			if (bitmap == null)
				return 0;
			else
				return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}

	private class ImageLoaderTask extends AsyncTaskQueue.Task {
		private Object obj;
		private K key;
		private Bitmap bitmap = null;

		public ImageLoaderTask(Object obj, K key) {
			this.obj = obj;
			this.key = key;
		}

		/**
		 * Exceptions from loadImage are printed and leave the bitmap null, which later shows the
		 * failure image.
		 */
		public void doInBackground() {
			Bitmap bitmap = null;

			try {
				bitmap = loadImage(obj, key);
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.bitmap = bitmap;
		}

		public void onPostExecute() {
			// Removing the request ends coalescing for this key; later binds find the cache entry
			// instead.
			AsyncLoadRequest bindedToImageView = loading.remove(key);

			if (bindedToImageView == null) {
				return;
			}

			for (ImageView imageView : bindedToImageView.imageViews) {
				if (imageView == null)
					continue;

				bindings.remove(imageView);

				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					if (loadingFailedImage != null)
						imageView.setImageBitmap(loadingFailedImage);
				}

				imageView.postInvalidate();
			}

			// A null result is cached too, so later binds of this key show the failure image
			// without retrying while the entry stays in the cache.
			CachedBitmap cachedBitmap = new CachedBitmap();
			cachedBitmap.bitmap = bitmap;

			bitmapCache.put(key, cachedBitmap);

			if (imageLoadedListener != null)
				imageLoadedListener.imageLoaded(obj, key, bitmap);
		}
	}

	private AsyncTaskQueue taskQueue = null;
	private ObjectCache<K, CachedBitmap> bitmapCache = new ObjectCache<K, CachedBitmap>();
	private Map<K, AsyncLoadRequest> loading = new HashMap<K, AsyncLoadRequest>();
	private Map<ImageView, AsyncLoadRequest> bindings = new HashMap<ImageView, AsyncLoadRequest>();
	private OnImageLoadedListener<K> imageLoadedListener = null;
	private Handler handler = new Handler();

	private Bitmap onLoadingImage;
	private Bitmap loadingFailedImage;
	private FadeAnimation fadeAnimation;

	/**
	 * Creates and starts a private queue with maxThreads workers at minimum thread priority.
	 */
	public MultiImageLoader(int maxThreads, Bitmap onLoadingImage,
			Bitmap loadingFailedImage) {
		this.onLoadingImage = onLoadingImage;
		this.loadingFailedImage = loadingFailedImage;
		this.taskQueue = new AsyncTaskQueue(maxThreads, Thread.MIN_PRIORITY);
		this.taskQueue.start();
		this.bitmapCache = new ObjectCache<K, CachedBitmap>();
		this.fadeAnimation = new FadeAnimation();
	}

	/**
	 * Uses a queue supplied by the caller; this constructor does not start it.
	 */
	public MultiImageLoader(AsyncTaskQueue taskQueue, Bitmap onLoadingImage,
			Bitmap loadingFailedImage) {
		this.onLoadingImage = onLoadingImage;
		this.loadingFailedImage = loadingFailedImage;
		this.taskQueue = taskQueue;
		this.bitmapCache = new ObjectCache<K, CachedBitmap>();
		this.fadeAnimation = new FadeAnimation();
	}

	public void setBitmapCacheSize(int size) {
		bitmapCache.setMaxSize(size);
	}

	public void clearBitmapCache() {
		bitmapCache.clear();
	}

	public boolean isInCache(K key) {
		return bitmapCache.contains(key);
	}

	/**
	 * Checks only the strong part of the cache, so an entry moved to the soft map gives false
	 * here, yet getFromCache can still return it.
	 */
	public boolean isCached(K key) {
		return bitmapCache.contains(key);
	}

	public void putIntoCache(K key, Bitmap bitmap) {
		handler.post(new AddImageToCache(bitmap, key));
	}

	public Bitmap getFromCache(K key) {
		CachedBitmap cachedBmp = bitmapCache.get(key);

		if (cachedBmp != null) {
			return cachedBmp.bitmap;
		} else {
			return null;
		}
	}

	public abstract Bitmap loadImage(Object obj, K key) throws Exception;

	/**
	 * firstInLine moves the key's work to the front of the queue. A null imageView still starts a
	 * load, which then only fills the cache.
	 */
	public void bindImage(Object obj, K key, ImageView imageView,
			boolean firstInLine) {
		if (imageView != null) {
			imageView.setTag(obj);

			// Detaching the view from its earlier request keeps a slower load for another key from
			// overwriting this view.
			AsyncLoadRequest lastBinding = bindings.get(imageView);

			if (lastBinding != null)
				lastBinding.imageViews.remove(imageView);
		}

		// A cache hit also marks the entry as most recently used.
		CachedBitmap cachedBmp = bitmapCache.get(key);

		if (cachedBmp != null) {
			if (imageView != null) {
				if (cachedBmp.bitmap != null) {
					imageView.setImageBitmap(cachedBmp.bitmap);
				} else if (loadingFailedImage != null) {
					imageView.setImageBitmap(loadingFailedImage);
				}
			}
		} else {
			if (onLoadingImage != null && imageView != null) {
				imageView.setImageBitmap(onLoadingImage);
			}

			AsyncLoadRequest req = loading.get(key);

			if (req != null) {
				if (imageView != null) {
					req.imageViews.add(imageView);
					bindings.put(imageView, req);

					if (firstInLine) {
						taskQueue.bringToFront(req.task);
					}
				}
			} else {
				ImageLoaderTask loadingTask = new ImageLoaderTask(obj, key);
				List<ImageView> bindedToImageView = new LinkedList<ImageView>();

				if (imageView != null)
					bindedToImageView.add(imageView);

				AsyncLoadRequest request = new AsyncLoadRequest();
				request.imageViews = bindedToImageView;
				request.task = loadingTask;

				if (imageView != null)
					bindings.put(imageView, request);

				loading.put(key, request);

				if (firstInLine)
					taskQueue.addNewTaskFirst(loadingTask);
				else
					taskQueue.addNewTask(loadingTask);
			}
		}
	}

	/**
	 * Quits whichever queue the loader holds, including one passed to the constructor.
	 */
	public void stop() {
		if (taskQueue != null) {
			taskQueue.quit();
			taskQueue = null;
		}
	}

	public OnImageLoadedListener<K> getImageLoadedListener() {
		return imageLoadedListener;
	}

	public void setOnImageLoadedListener(
			OnImageLoadedListener<K> imageLoadedListener) {
		this.imageLoadedListener = imageLoadedListener;
	}
}
