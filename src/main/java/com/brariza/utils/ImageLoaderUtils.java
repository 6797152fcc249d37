/*
 * Wraps the Universal Image Loader singleton to show remote images in an ImageView with one
 * placeholder drawable for loading, empty and failed states, caching in memory and on disc, and
 * honouring EXIF orientation. The constructor prepares shared default options, and displayImage
 * either uses them or rebuilds from the same builder with a caller-supplied placeholder. A private
 * listener plays a fade-in the first time each URI finishes loading.
 */
package com.brariza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brimetra.brariza.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageLoaderUtils {
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private DisplayImageOptions.Builder builder;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	public ImageLoaderUtils(Context context) {
		imageLoader=ImageLoader.getInstance();
        // The singleton is initialised only once, so later instances reuse the first
        // configuration.
        if(!imageLoader.isInited()){
        	imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
        builder= new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.brariza_item)
		.showImageForEmptyUri(R.drawable.brariza_item)
		.showImageOnFail(R.drawable.brariza_item)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true);
        options=builder.build();
	}
	public void displayImage(String strUrl,ImageView imageView,int resId){
		DisplayImageOptions displayOptions = options;
		// -1 keeps the default placeholder images
		if(resId!=-1)
			displayOptions = builder.showImageOnLoading(resId)
			.showImageForEmptyUri(resId)
			.showImageOnFail(resId)
			.build();
		imageLoader.displayImage(strUrl, imageView, displayOptions, animateFirstListener);
	}
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Holds every URI already faded in for the life of this instance, so a URI loaded again
		 * appears without animation.
		 */
		final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades over 500 ms only when a bitmap actually arrived and the URI is new.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
