package com.nostra13.universalimageloader.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Stand-in for Universal Image Loader 1.9.5's DisplayImageOptions as the app's private UIL fork had it:
 * the fork's Builder.setDisplaySize(int,int) and getDisplayWidth(), plus the members of the 1.9.5 class
 * that UIL's own classes and the app call. It shadows the jar's class (stubs/ comes first on the classpath).
 * Loading delay, pre/post processors, downloader extra, handler and view reset are never set by the app,
 * so they keep UIL's defaults.
 */
public final class DisplayImageOptions {
    private final int imageResOnLoading;
    private final int imageResForEmptyUri;
    private final int imageResOnFail;
    private final Drawable imageOnLoading;
    private final boolean cacheInMemory;
    private final boolean cacheOnDisk;
    private final ImageScaleType imageScaleType;
    private final BitmapFactory.Options decodingOptions;
    private final boolean considerExifParams;
    private final BitmapDisplayer displayer;
    private final boolean isSyncLoading;
    private final int displayWidth;

    private DisplayImageOptions(Builder builder) {
        imageResOnLoading = builder.imageResOnLoading;
        imageResForEmptyUri = builder.imageResForEmptyUri;
        imageResOnFail = builder.imageResOnFail;
        imageOnLoading = builder.imageOnLoading;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
        imageScaleType = builder.imageScaleType;
        decodingOptions = builder.decodingOptions;
        considerExifParams = builder.considerExifParams;
        displayer = builder.displayer;
        isSyncLoading = builder.isSyncLoading;
        displayWidth = builder.displayWidth;
    }

    public boolean shouldShowImageOnLoading() {
        return imageOnLoading != null || imageResOnLoading != 0;
    }

    /**
     * Only a resource id counts here. UIL 1.9.5 also shows a Drawable set through
     * showImageForEmptyUri(Drawable), and getImageForEmptyUri returns that Drawable where this
     * stub returns null. This Builder has no such overload.
     */
    public boolean shouldShowImageForEmptyUri() {
        return imageResForEmptyUri != 0;
    }

    /**
     * As with the empty-URI image, UIL also accepts a Drawable through showImageOnFail(Drawable).
     * Here only a resource id is kept, so without one there is no fail image and getImageOnFail
     * gives null.
     */
    public boolean shouldShowImageOnFail() {
        return imageResOnFail != 0;
    }

    public boolean shouldPreProcess() {
        return false;
    }

    public boolean shouldPostProcess() {
        return false;
    }

    public boolean shouldDelayBeforeLoading() {
        return false;
    }

    public Drawable getImageOnLoading(Resources res) {
        return imageResOnLoading != 0 ? res.getDrawable(imageResOnLoading) : imageOnLoading;
    }

    public Drawable getImageForEmptyUri(Resources res) {
        return imageResForEmptyUri != 0 ? res.getDrawable(imageResForEmptyUri) : null;
    }

    public Drawable getImageOnFail(Resources res) {
        return imageResOnFail != 0 ? res.getDrawable(imageResOnFail) : null;
    }

    public boolean isResetViewBeforeLoading() {
        return false;
    }

    public boolean isCacheInMemory() {
        return cacheInMemory;
    }

    public boolean isCacheOnDisk() {
        return cacheOnDisk;
    }

    public ImageScaleType getImageScaleType() {
        return imageScaleType;
    }

    public BitmapFactory.Options getDecodingOptions() {
        return decodingOptions;
    }

    public int getDelayBeforeLoading() {
        return 0;
    }

    public boolean isConsiderExifParams() {
        return considerExifParams;
    }

    public Object getExtraForDownloader() {
        return null;
    }

    public BitmapProcessor getPreProcessor() {
        return null;
    }

    public BitmapProcessor getPostProcessor() {
        return null;
    }

    public BitmapDisplayer getDisplayer() {
        return displayer;
    }

    public Handler getHandler() {
        return null;
    }

    boolean isSyncLoading() {
        return isSyncLoading;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public static DisplayImageOptions createSimple() {
        return new Builder().build();
    }

    public static class Builder {
        private int imageResOnLoading = 0;
        private int imageResForEmptyUri = 0;
        private int imageResOnFail = 0;
        private Drawable imageOnLoading = null;
        private boolean cacheInMemory = false;
        private boolean cacheOnDisk = false;
        private ImageScaleType imageScaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;
        private BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        private boolean considerExifParams = false;
        private BitmapDisplayer displayer = DefaultConfigurationFactory.createBitmapDisplayer();
        private boolean isSyncLoading = false;
        private int displayWidth = 0;

        public Builder showImageOnLoading(int imageRes) {
            imageResOnLoading = imageRes;
            return this;
        }

        public Builder showImageOnLoading(Drawable drawable) {
            imageOnLoading = drawable;
            return this;
        }

        public Builder showImageForEmptyUri(int imageRes) {
            imageResForEmptyUri = imageRes;
            return this;
        }

        public Builder showImageOnFail(int imageRes) {
            imageResOnFail = imageRes;
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            this.cacheOnDisk = cacheOnDisk;
            return this;
        }

        public Builder imageScaleType(ImageScaleType imageScaleType) {
            this.imageScaleType = imageScaleType;
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            if (bitmapConfig == null) throw new IllegalArgumentException("bitmapConfig can't be null");
            decodingOptions.inPreferredConfig = bitmapConfig;
            return this;
        }

        public Builder considerExifParams(boolean considerExifParams) {
            this.considerExifParams = considerExifParams;
            return this;
        }

        public Builder displayer(BitmapDisplayer displayer) {
            if (displayer == null) throw new IllegalArgumentException("displayer can't be null");
            this.displayer = displayer;
            return this;
        }

        Builder syncLoading(boolean isSyncLoading) {
            this.isSyncLoading = isSyncLoading;
            return this;
        }

        /** The fork's member: the size, in pixels, the caller shows the image at (callers read the width). */
        public Builder setDisplaySize(int width, int height) {
            displayWidth = width;
            return this;
        }

        public Builder cloneFrom(DisplayImageOptions options) {
            imageResOnLoading = options.imageResOnLoading;
            imageResForEmptyUri = options.imageResForEmptyUri;
            imageResOnFail = options.imageResOnFail;
            imageOnLoading = options.imageOnLoading;
            cacheInMemory = options.cacheInMemory;
            cacheOnDisk = options.cacheOnDisk;
            imageScaleType = options.imageScaleType;
            decodingOptions = options.decodingOptions;
            considerExifParams = options.considerExifParams;
            displayer = options.displayer;
            isSyncLoading = options.isSyncLoading;
            displayWidth = options.displayWidth;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
