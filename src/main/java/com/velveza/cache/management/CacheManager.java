package com.velveza.cache.management;

import android.content.Context;

import java.io.File;

public class CacheManager {

	/** Empties the app's cache folder, and the external one too when includeExternal. */
	public static void trimCache(Context context, boolean includeExternal) {
		deleteContent(context.getCacheDir());
		if (includeExternal) {
			deleteContent(context.getExternalCacheDir());
		}
	}

	private static void deleteContent(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteContent(child);
				child.delete();
			}
		}
	}
}
