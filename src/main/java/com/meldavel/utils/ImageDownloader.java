/*
 * Downloads images over HTTP and plays them as a looping frame animation in an ImageView.
 * fetchDrawableOnThread fetches one URL on a worker thread and posts the result to a Handler. Each
 * decoded image is added as a frame, the number in the URL is stepped up, and the method calls
 * itself again. The chain ends at the first URL that yields null, and the frames collected so far
 * are then shown and started. animDrawable, imageCount and nextURL are shared across that chain,
 * so one instance drives one sequence at a time.
 */
package com.meldavel.utils;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader {

	private AnimationDrawable animDrawable = null;
	/**
	 * The frames and count live on the instance, so they carry over between the chained calls of
	 * one run on the same object.
	 */
	private int imageCount = 0;
	private String nextURL = null;

	
	public ImageDownloader() {
		super();
		imageCount = 0;
	}

	/**
	 * Any failure, whether network, HTTP or decoding, is caught and turned into null, which the
	 * handler reads as the end of the sequence.
	 */
	public Drawable fetchDrawable(String urlString) {
		try {
			InputStream is = fetch(urlString);
			Drawable d = Drawable.createFromStream(is, "src");
			return d;
		} catch (Exception e) {
			return null;
		}
	}
	
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView, final boolean isHorizontal, final int screenWidth, final TextView imageLabel) {
		// A fresh caller's URL differs from nextURL, so a new sequence starts from zero frames.
		// The recursive calls pass exactly nextURL, so their frames keep adding to the same
		// animation.
		if(!urlString.equals(nextURL)) {
			imageCount = 0;
			animDrawable = null;
		}
		// The Handler binds to the Looper of the thread that calls this method, so handleMessage
		// and every view update run there. Callers must be on a Looper thread such as the UI
		// thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// A null drawable means the fetch or decode failed, which ends the chain.
				if(message.obj == null) {
					if(imageCount > 0) {
						imageView.setBackgroundDrawable(animDrawable);
						imageLabel.setText("Tap to zoom in/out");
						imageLabel.setVisibility(View.VISIBLE);
						// On narrow screens the image fills the width less 20 px at a 4:3 ratio.
						// For example, screenWidth 320 and horizontal gives 300 wide by 225 high.
						// Wider screens get a fixed 350 by 263, which is 350 × 0.75 rounded up.
						if(screenWidth <= 350) {
							if(isHorizontal) {
								imageLabel.setText("");
								imageView.setMaxWidth(screenWidth-20);
								imageView.setMinimumWidth(screenWidth-20);
								imageView.setMaxHeight((int)((screenWidth-20)*0.75));
								imageView.setMinimumHeight((int)((screenWidth-20)*0.75));
							} else {
								imageView.setMaxWidth((int)((screenWidth-20)*0.75));
								imageView.setMinimumWidth((int)((screenWidth-20)*0.75));
								imageView.setMaxHeight(screenWidth-20);
								imageView.setMinimumHeight(screenWidth-20);
							}
						} else {
							if(isHorizontal) {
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
						// Not one-shot, so the frames loop, each shown for the 1000 ms given in
						// addFrame.
						animDrawable.setOneShot(false);
						animDrawable.start();
					} else {
						// With no frames at all, the label is hidden and the ImageView is left
						// unchanged.
						imageLabel.setVisibility(View.INVISIBLE);
					}
				}
				else {
					if(animDrawable == null)
						animDrawable = new AnimationDrawable();
					animDrawable.addFrame((Drawable)message.obj, 1000);
					imageCount++;
					// The last "-N" in the URL becomes "-N+1"; after the first frame "pic-1.jpg"
					// becomes "pic-2.jpg".
					String imageURL = urlString.replaceFirst("(.*)-" + imageCount + "(?!\\d)", "$1-" + (imageCount+1));
					// Recording the next URL before recursing is what keeps the check at the
					// method's start from resetting the count.
					nextURL = imageURL;
					fetchDrawableOnThread(imageURL, imageView, isHorizontal, screenWidth, imageLabel);
				}
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {
				// The network fetch runs off the calling thread; only the result goes back through
				// the Handler.
				Drawable drawable = fetchDrawable(urlString);
				// The handler branches only on obj; the what value 1 is not read.
				Message message = handler.obtainMessage(1, drawable);
				handler.sendMessage(message);
			}
		};
		thread.start();
	}  
	
	/**
	 * A new client is made per request. BufferedHttpEntity reads the whole body into memory, so
	 * the returned stream stays readable after the finally block shuts down the connection
	 * manager.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException,
			IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		try {
			return new BufferedHttpEntity(response.getEntity()).getContent();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
