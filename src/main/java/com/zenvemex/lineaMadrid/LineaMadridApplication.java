package com.zenvemex.lineaMadrid;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Configures the image loader once, before any screen, a notification's included, shows a photo.
 */
public class LineaMadridApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// ImageLoader must be initialised before its first use, so this runs here, ahead of any
		// activity or receiver.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
