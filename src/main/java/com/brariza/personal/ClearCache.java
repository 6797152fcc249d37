/*
 * Clears the image loader's memory and disk caches when the loader has been initialised. Then it
 * empties the internal and external cache directories while keeping the directories themselves.
 */
package com.brariza.personal;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * 清除缓存：应用缓存目录和图片缓存
 */
public class ClearCache {

	public static void clear(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (imageLoader.isInited()) {
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();
		}
		deleteChildren(context.getCacheDir());
		deleteChildren(context.getExternalCacheDir());
	}

	/**
	 * 删除目录下的所有文件，保留目录本身
	 */
	private static void deleteChildren(File dir) {
		// getExternalCacheDir can return null when external storage is unavailable, and this check
		// covers that case.
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Subdirectories are emptied first because File.delete fails on a directory that is
			// not empty; the results of delete are ignored.
			if (file.isDirectory()) {
				deleteChildren(file);
			}
			file.delete();
		}
	}
}
