package com.velveza.tool;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/** SAF access to files on an SD card or USB drive, through a tree URI the user granted. */
public class UtilGetDocumentFile {

	private static volatile UtilGetDocumentFile instance;
	private Context mContext;

	public static UtilGetDocumentFile getInstance() {
		if (instance == null) {
			synchronized (UtilGetDocumentFile.class) {
				if (instance == null) {
					instance = new UtilGetDocumentFile();
				}
			}
		}
		return instance;
	}

	public static UtilGetDocumentFile getInstance(Context context) {
		getInstance().mContext = context.getApplicationContext();
		return instance;
	}

	public DocumentFile getDocumentFile(File file, boolean isDirectory, boolean overwrite) {
		return getDocumentFile(mContext, file, isDirectory, overwrite);
	}

	/**
	 * The document of file inside the granted tree that holds it; missing folders and the file itself are created
	 * (as a folder when isDirectory). With overwrite an existing file is replaced by a new empty one.
	 * Null where no granted tree holds the file or a part cannot be created.
	 */
	public DocumentFile getDocumentFile(Context context, File file, boolean isDirectory, boolean overwrite) {
		String path = file.getAbsolutePath();
		Uri treeUri = null;
		String base = null;
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
			String fullPath = getFullPathFromTreeUri(context, permission.getUri());
			if (fullPath != null && (path + "/").startsWith(fullPath + "/")) {
				treeUri = permission.getUri();
				base = fullPath;
				break;
			}
		}
		if (treeUri == null) {
			String saved = context.getSharedPreferences("auth_sd", 0).getString("sd_path", null);
			base = saved == null ? null : getFullPathFromTreeUri(context, Uri.parse(saved));
			if (base == null || !(path + "/").startsWith(base + "/")) {
				return null;
			}
			treeUri = Uri.parse(saved);
		}
		DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
		String[] parts = path.substring(base.length()).split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].isEmpty()) {
				continue;
			}
			boolean last = i == parts.length - 1;
			DocumentFile next = document.findFile(parts[i]);
			if (next != null && last && overwrite && !isDirectory) {
				next.delete();
				next = null;
			}
			if (next == null) {
				next = (!last || isDirectory) ? document.createDirectory(parts[i]) : document.createFile("application/octet-stream", parts[i]);
				if (next == null) {
					return null;
				}
			}
			document = next;
		}
		return document;
	}

	/** The file system path of a tree URI: its volume's mount point plus the folder inside it. */
	public String getFullPathFromTreeUri(Context context, Uri treeUri) {
		if (treeUri == null) {
			return null;
		}
		String docId = DocumentsContract.getTreeDocumentId(treeUri);
		int colon = docId.indexOf(':');
		String volumeId = colon < 0 ? docId : docId.substring(0, colon);
		String volumePath = "primary".equalsIgnoreCase(volumeId) ? Environment.getExternalStorageDirectory().getPath()
				: "/storage/" + volumeId;
		String documentPath = colon < 0 ? "" : docId.substring(colon + 1);
		while (documentPath.endsWith("/")) {
			documentPath = documentPath.substring(0, documentPath.length() - 1);
		}
		return documentPath.isEmpty() ? volumePath : volumePath + "/" + documentPath;
	}
}
