/*
 * Downloads images over HTTP with a cache header that accepts copies up to a week stale, and
 * decodes them into bitmaps or drawables for views. Each *OnThread method runs the network work on
 * a new Thread and posts the result to a Handler. That Handler is built on the calling thread's
 * Looper, so it updates the ImageView there, and callers must be on a Looper thread such as the
 * main thread. fetchDrawableOnThread chains itself: each loaded frame triggers a fetch of the next
 * numbered URL, and the first failure starts the animation. Those chained calls share animDrawable
 * and imageCount. fetchBitmap downsamples toward 200 by 200 by fetching the URL twice.
 */
package com.meldavel.androidtracker.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.meldavel.androidtracker.extensions.RoundedDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloader {
	/**
	 * Collects frames across chained fetchDrawableOnThread calls and is created on the first
	 * frame. fetchGifOnThread replaces it outright.
	 */
	private AnimationDrawable animDrawable = null;
	/**
	 * Counts the frames added so far. It also selects which "-N" suffix is swapped for the next
	 * URL.
	 */
	private int imageCount = 0;

	/****
	 * constructor
	 */
	public ImageDownloader() {
		this.imageCount = 0;
	}

	/****
	 * Returns a drawable object from a bitmap supplied by calling the fetchBitmap method, allowing you to
	 * set the source of an ImageView via setImage
	 */
	public Drawable fetchDrawable(String urlString) {
		Drawable d = null;

		if (!(urlString.contains("https://") || urlString.contains("http://")))
			urlString = "http://www.tracker.example" + urlString;

		try {
			Bitmap fBitmap = fetchBitmap(urlString);
			// A null bitmap leaves d null, and the handlers treat null as no image.
			if (fBitmap != null)
				d = new BitmapDrawable(Resources.getSystem(), fBitmap);

		} catch (Exception e) {
			// Priority 6 is android.util.Log.ERROR.
			FirebaseCrash.logcat(6, "ImageDownloaded", "fetchDrawable failed: " + e.getMessage());
			FirebaseCrash.report(e);
			d = null;
		}

		return d;
	}

	/****
	 * Fetches numbered images ("-1", "-2", ...) on a background thread and plays them as an animation
	 * in the background of the image view
	 */
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView,
			final boolean isHorizontal, final int screenWidth, final TextView imageLabel) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {

				// A null object means the last fetch failed, which ends the numbered sequence.
				if (message.obj == null) {
					// no more images, start the animation if any frame was loaded
					if (imageCount > 0) {
						if (Build.VERSION.SDK_INT > 15)
							imageView.setBackground(animDrawable);
						else
							imageView.setBackgroundDrawable(animDrawable);

                        imageLabel.setText("Tap to zoom in/out");
                        imageLabel.setVisibility(View.VISIBLE);

                        // Worked example for a 300-wide screen: horizontal gives 280 by 210 and
                        // vertical gives 210 by 280. Wider screens get a fixed 350 by 263 or 263
                        // by 350, the same 4:3 ratio.
                        if (screenWidth <= 350) {
							if (isHorizontal) {
								imageLabel.setText("");
								imageView.setMaxWidth(screenWidth - 20);
								imageView.setMinimumWidth(screenWidth - 20);
								imageView.setMaxHeight((int) ((screenWidth - 20) * .75));
								imageView.setMinimumHeight((int) ((screenWidth - 20) * .75));
							} else {
								imageView.setMaxWidth((int) ((screenWidth - 20) * .75));
								imageView.setMinimumWidth((int) ((screenWidth - 20) * .75));
								imageView.setMaxHeight((screenWidth - 20));
								imageView.setMinimumHeight((screenWidth - 20));
							}
						} else {
							if (isHorizontal) {
								imageView.setMaxWidth(350);
								imageView.setMinimumWidth(350);
								imageView.setMaxHeight(263);
								imageView.setMinimumHeight(263);
							} else {
								imageView.setMaxWidth(263);
								imageView.setMinimumWidth(263);
								imageView.setMaxHeight(350);
								imageView.setMinimumHeight(350);
							}
						}

						animDrawable.setOneShot(false);
						animDrawable.start();

					}
					else {
                        imageLabel.setVisibility(View.INVISIBLE);
                    }
				} else {
					if (animDrawable == null) {
						animDrawable = new AnimationDrawable();
					}
					animDrawable.addFrame((Drawable) message.obj, 1000);
					imageCount++;

					// After the first frame, imageCount is 1, so "photo-1.jpg" becomes
					// "photo-2.jpg". String.replace changes every occurrence of the search text,
					// so any other "-1" in the URL changes too.
					String subUrl = urlString;
					String searchTxt = "-" + (imageCount);
					String findTxt = "-" + (imageCount + 1);
					subUrl = subUrl.replace(searchTxt, findTxt);
					fetchDrawableOnThread(subUrl, imageView, isHorizontal, screenWidth, imageLabel);
				}
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {

				Drawable drawable = fetchDrawable(urlString);
				// The object is null when fetchDrawable failed, and the handler then stops the
				// chain.
				Message message = handler.obtainMessage(1, drawable);
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	/****
	 * Fetches a GIF (or a single image) on a background thread and shows its frames as an animation
	 **/
	public void fetchGifOnThread(final String urlString, final ImageView imageView,
			final boolean isHorizontal, final int screenWidth, final TextView imageLabel,
			final Context context, final ViewGroup parentView) {
		final Handler handlerGif = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.obj == null) {
					imageLabel.setVisibility(View.GONE);
					imageView.setVisibility(View.GONE);
				} else {
					animDrawable = (AnimationDrawable) message.obj;

					int n = animDrawable.getNumberOfFrames();

					if (n > 0) {
						imageView.setImageDrawable(animDrawable);

						imageLabel.setText("Tap to zoom in/out");
						imageLabel.setVisibility(View.VISIBLE);
						imageView.setVisibility(View.VISIBLE);

						// Example: a 400-wide screen gives a width of 150 and a height of 375.
						imageView.setMaxWidth(screenWidth - 250);
						imageView.setMinimumWidth(screenWidth - 250);
						imageView.setMaxHeight((int) ((screenWidth - 250) * 2.5));
						imageView.setMinimumHeight((int) ((screenWidth - 250) * 2.5));

						animDrawable.setOneShot(false);
						animDrawable.start();
					} else {
						imageLabel.setVisibility(View.GONE);
						imageView.setVisibility(View.GONE);
					}
				}
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {
				InputStream is = null;
				try {
					// Only spaces are encoded. Every other character is passed to URL as given.
					URL url = new URL(urlString.replace(" ", "%20"));
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					int maxStale = 60 * 60 * 24 * 7; // tolerate 1-week stale
					c.addRequestProperty("Cache-Control", "max-stale=" + maxStale);
					c.setUseCaches(true);
					c.connect();
					is = c.getInputStream();

					AnimationDrawable animDrawableD = new AnimationDrawable();

					// ".gif" anywhere in the URL, in any case, selects GifDecoder, and every frame
					// gets 1000 ms. Any other URL becomes a one-frame animation.
					if (urlString.toLowerCase().contains(".gif")) {
						GifDecoder gifDecoder = new GifDecoder();
						gifDecoder.read(is);
						int n = gifDecoder.getFrameCount();
						for (int i = 0; i < n; i++) {
							Bitmap tmpBitmap = gifDecoder.getFrame(i);
							Drawable tmpDrawable = new BitmapDrawable(context.getResources(), tmpBitmap);
							animDrawableD.addFrame(tmpDrawable, 1000);
						}
					} else {
						Bitmap tmpBitmap = BitmapFactory.decodeStream(is);
						Drawable tmpDrawable = new BitmapDrawable(context.getResources(), tmpBitmap);
						animDrawableD.addFrame(tmpDrawable, 1000);
					}

					Message message = handlerGif.obtainMessage(1, animDrawableD);
					handlerGif.sendMessage(message);

				} catch (Exception e) {

					// Any exception, from connecting or from decoding, hides both the label and
					// the image view.
					Message message = handlerGif.obtainMessage(1, null);
					handlerGif.sendMessage(message);
				} finally {
					if (is != null)
						try {
							is.close();
						} catch (Exception ee) {
						}

				}
			}
		};
		thread.start();
	}

	/**
	 * Loads a drawable on a background thread and sets it on the image view
	 */
	public static void loadDrawableOnThread(final String imgURL, final ImageView ivImageView) {
		final Handler imgHandler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				// A null drawable leaves the view's current image unchanged.
				if (null != message.obj) {
					final Drawable drawable = (Drawable) message.obj;

					ivImageView.setImageDrawable(drawable);
				}
			}
		};
		Thread thread = new Thread() {
			@Override
			public void run() {
				// fetchDrawable catches its own download errors, so this catch sees only what
				// escapes it. One example is a null URL, which fails at the contains check before
				// fetchDrawable's try block.
				try {
					ImageDownloader downloader = new ImageDownloader();
					Drawable drawable = downloader.fetchDrawable(imgURL);
					final Message message = imgHandler.obtainMessage(1, drawable);
					imgHandler.sendMessage(message);
				} catch (Exception e) {
					Log.d("ImageDownloader", "image download exception : " + e.toString());

					final Message message = imgHandler.obtainMessage(1, null);
					imgHandler.sendMessage(message);
				}
			}
		};
		thread.start();
	}

	/**
	 * opens a cached connection to the url and returns its input stream
	 *
	 * @throws java.net.MalformedURLException
	 * @throws java.io.IOException
	 */
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {

		// The caller owns the returned stream and must close it.
		URL url = new URL(urlString.replace(" ", "%20"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();

		int maxStale = 60 * 60 * 24 * 7; // tolerate 1-week stale
		c.addRequestProperty("Cache-Control", "max-stale=" + maxStale);
		c.setUseCaches(true);
		c.connect();
		InputStream is = c.getInputStream();

		return is;
	}

	/**
	 * get the image located at the url param and load into bitmap
	 *
	 * @return instance of Bitmap
	 */
	public static Bitmap getBitmapFromURL(final String src) {

		Bitmap bitmap = null;
		InputStream input = null;
		try {
			// Unlike fetchBitmap, the URL is used as given: no host prefix, no space encoding and
			// no downsampling. Any IOException returns null.
			URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);

            int maxStale = 60 * 60 * 24 * 7; // tolerate 1-week stale
            connection.addRequestProperty("Cache-Control", "max-stale=" + maxStale);
            connection.setUseCaches(true);
            connection.connect();

            input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			try {
				input.close();
			}
			catch (IOException ignored) { }
			connection.disconnect();

		} catch (IOException e) {
			// input is still null if the failure came before getInputStream. The resulting
			// NullPointerException is swallowed by catching Exception.
			try {
				input.close();
			}
			catch (Exception ignored) { } // handle, exceptions from connect to close streams
			bitmap = null;
		}

		return bitmap;
	}

	/**#
	 * get bitmap from url and additionally compress it based on BitmapFactory.Options with max 200x200 pixel
	 */
	public Bitmap fetchBitmap(String urlString) {

		Bitmap myBitmap = null;

		if (!(urlString.contains("https://") || urlString.contains("http://")))
			urlString = "http://www.tracker.example" + urlString;

		InputStream is = null;
		try {
			is = fetch(urlString);

			// Two-pass decode. The bounds pass fills only outWidth and outHeight and returns no
			// bitmap, but it consumes the stream, so the stream is closed and fetched again before
			// the full decode.
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inMutable = true;
			options.inSampleSize = 1;
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeResourceStream(null, new TypedValue(), is, new Rect(), options);

			options.inSampleSize = calculateInSampleSize(options, 200, 200);

			options.inJustDecodeBounds = false;

			is.close();
			is = fetch(urlString);

			myBitmap = BitmapFactory.decodeStream(is, null, options);

		} catch (Exception e) {

		}  finally {
			try {
				if (is != null)
					is.close();
			}
			catch (Exception ignored) { }

		}
		return myBitmap;

	}

	/**
	 * helper function to calculate in sample size, which is being passed into BitmapFactory.Options object in order
	 * to reduce image size when load into BitmapFactory
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Images no larger than the requested size in either dimension keep a sample size of 1.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2
			// and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Loads a bitmap on a background thread and sets it on the image view, optionally rounded
	 */
	public static void loadBitmapOnThread(final String imgURL, final ImageView ivImageView, final boolean roundImgFlag) {

		final Handler imgHandler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				if (null != message.obj) {
					Bitmap bitmap = (Bitmap) message.obj;

					// The flag chooses a RoundedDrawable wrapper or the plain bitmap.
					if (roundImgFlag) {
                        RoundedDrawable rd = new RoundedDrawable(bitmap);
                        ivImageView.setImageDrawable(rd);
                    }
					else {
						ivImageView.setImageBitmap(bitmap);
					}
				}
			}
		};
		Thread thread = new Thread() {
			@Override
			public void run() {
				ImageDownloader downloader = new ImageDownloader();
				// fetchBitmap catches its own errors, so a failure arrives as a null message
				// object and the handler ignores it.
				Bitmap bitmap = downloader.fetchBitmap(imgURL);
				final Message message = imgHandler.obtainMessage(1, bitmap);
				imgHandler.sendMessage(message);
			}
		};
		thread.start();
	}

	/**
	 * draws a 45x45 rounded rectangle of the bitmap onto the bitmap itself
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPx) {
		// Drawing with a Canvas on the same bitmap requires it to be mutable. The shader repaints
		// the bitmap's own pixels inside a fixed 45 by 45 rectangle at the top-left, rounded by
		// roundPx, whatever the bitmap size. The same object is returned.
		Canvas canvas = new Canvas(bitmap);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);

		RectF rect = new RectF(0.0f, 0.0f, 45, 45);
		canvas.drawRoundRect(rect, roundPx, roundPx, paint);

		return bitmap;
	}
}
