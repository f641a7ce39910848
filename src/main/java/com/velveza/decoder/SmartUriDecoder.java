/*
 * Image decoder for Universal Image Loader that turns videos into thumbnails. decode decides from
 * the original URI whether the source is a video: for a file URI by its path, for a content URI by
 * its MIME type. Non-video sources go to the wrapped BaseImageDecoder. For a video, the URI to
 * read (possibly a disk-cache copy) is opened as a file descriptor, and makeVideoThumbnail grabs a
 * frame and shrinks it to the target size.
 */
package com.velveza.decoder;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.velveza.ui.utilities.UITool;

import java.io.File;
import java.io.IOException;

/** UIL decoder: videos (file or content URIs) are shown by a frame of theirs, everything else by BaseImageDecoder. */
public class SmartUriDecoder implements ImageDecoder {

	private final ContentResolver mContentResolver;
	private final BaseImageDecoder mImageUriDecoder;

	public SmartUriDecoder(ContentResolver contentResolver, BaseImageDecoder imageUriDecoder) {
		mContentResolver = contentResolver;
		mImageUriDecoder = imageUriDecoder;
	}

	@Override
	public Bitmap decode(ImageDecodingInfo info) throws IOException {
		// the original URI tells a video; the one to read may be its copy in the disk cache
		String original = info.getOriginalImageUri();
		Scheme scheme = Scheme.ofUri(original);
		// String.valueOf turns a null MIME type into "null", which does not start with "video/".
		// Schemes other than file and content are never treated as video.
		boolean video = scheme == Scheme.FILE ? UITool.isVideo(original)
				: scheme == Scheme.CONTENT && String.valueOf(mContentResolver.getType(Uri.parse(original))).startsWith("video/");
		if (!video) {
			return mImageUriDecoder.decode(info);
		}
		String uri = info.getImageUri();
		return makeVideoThumbnail(Scheme.ofUri(uri) == Scheme.FILE
				? ParcelFileDescriptor.open(new File(Scheme.FILE.crop(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
				: mContentResolver.openFileDescriptor(Uri.parse(uri), "r"), info.getTargetSize());
	}

	private Bitmap makeVideoThumbnail(ParcelFileDescriptor fd, ImageSize targetSize) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap frame;
		try {
			// Runtime errors from the retriever are wrapped as IOException, so the loader treats
			// them as a decode failure. The retriever and descriptor are released in every case.
			retriever.setDataSource(fd.getFileDescriptor());
			frame = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			throw new IOException("Cannot read a frame of the video", e);
		} finally {
			retriever.release();
			fd.close();
		}
		if (frame == null) {
			return null;
		}
		// The smaller ratio keeps the aspect ratio. For a 200x200 target and a 1920x1080 frame,
		// scale is about 0.104, giving 200x112.
		float scale = Math.min((float) targetSize.getWidth() / frame.getWidth(), (float) targetSize.getHeight() / frame.getHeight());
		// Frames are never enlarged: a frame already within the target is returned as it is.
		if (scale >= 1f) {
			return frame;
		}
		// Math.max keeps each side at least 1 pixel for extreme aspect ratios.
		Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.max(1, (int) (frame.getWidth() * scale)), Math.max(1, (int) (frame.getHeight() * scale)), true);
		frame.recycle();
		return scaled;
	}
}
