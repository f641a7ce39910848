/*
 * Writes are not run at once: the save and delete methods append SQL text to mStatement. Only
 * startTransaction runs that queue in one transaction and clears it, so callers must call it after
 * queuing. Reads go through read(), which maps cursor rows into ItemFile objects. Album reads join
 * the password table and compute each album's photo count and newest photo as cover. Several
 * public lists are then narrowed in memory by keep() to album paths kept as a SEP-joined string in
 * preferences. When no list is stored, the DCIM and AiFoto albums are used.
 */
package com.velveza.aifoto.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import com.velveza.aifoto.beans.ItemFile;
import com.velveza.ui.utilities.UITool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Local media database: the photos and albums read from the MediaStore, the password albums,
 * plus the media source filters and "include video" flags (kept in the "db_helper" preferences).
 */
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Any version bump runs onUpgrade, which drops all three tables and their data.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_TABLE_PHOTO = "table_photo";
	private static final String DB_TABLE_ALBUM = "table_album";
	private static final String DB_TABLE_PWD_ALBUM = "table_pwd_album";
	private static final String PREF = "db_helper";
	private static final String FILTER_ALBUMS = "filter_albums";
	private static final String INSTANT_FILTER_ALBUMS = "instant_filter_albums";
	private static final String VIDEO_INCLUDE = "video_include";
	private static final String INSTANT_VIDEO_INCLUDE = "instant_video_include";
	/**
	 * Separator used both for comment and tag arrays inside columns and for the album path lists
	 * stored in preferences.
	 */
	private static final String SEP = "_,_";
	/**
	 * The column order must match the values array in queueItem. onCreate also derives every
	 * column definition from this list.
	 */
	private static final String COLUMNS = "_name, _privilege, _access, _photos, _album_id, _photo_id, _dimX, _dimY, _mTime, "
			+ "_comments, _description, _album_path, _photo_path, _photo_codec, _tag, _instant_uploaded";
	/**
	 * The cover is the path of the album's photo with the largest numeric _mTime. _pwd is null
	 * when the album has no row in the password table.
	 */
	private static final String SELECT_ALBUM = "SELECT a.*, p._password AS _pwd, "
			+ "(SELECT COUNT(*) FROM " + DB_TABLE_PHOTO + " f WHERE f._album_path = a._album_path) AS _count, "
			+ "(SELECT f._photo_path FROM " + DB_TABLE_PHOTO + " f WHERE f._album_path = a._album_path "
			+ "ORDER BY CAST(f._mTime AS INTEGER) DESC LIMIT 1) AS _cover FROM " + DB_TABLE_ALBUM + " a LEFT JOIN "
			+ DB_TABLE_PWD_ALBUM + " p ON a._album_path = p._album_path";

	public static final String _album_path = "_album_path";

	public interface DbPrepareListener {
		void onReady();
	}

	private final Context mContext;
	/**
	 * Pending SQL statements, touched only by the synchronized queue methods and startTransaction,
	 * so access is guarded by this object's monitor.
	 */
	private final ArrayList<String> mStatement = new ArrayList<>();
	private DbPrepareListener mDbPrepareListener;

	public DBHelper(Context context) {
		super(context.getApplicationContext(), "LocalMedia.db", null, DB_VERSION);
		mContext = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Example: "_name, _privilege" becomes "_name TEXT, _privilege TEXT". Every column is
		// text, including dimensions, counts and times.
		String columns = COLUMNS.replace(", ", " TEXT, ") + " TEXT";
		// A row whose _photo_path already exists replaces the old row, so a save acts as an upsert
		// keyed by path, and the replaced row gets a new _ID.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_PHOTO + "( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
				+ columns + ", UNIQUE(_photo_path) ON CONFLICT REPLACE);");
		// The album and password-album tables share the photo columns plus _password, each keyed
		// uniquely by _album_path.
		for (String table : new String[]{DB_TABLE_ALBUM, DB_TABLE_PWD_ALBUM})
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "( _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ columns + ", _password TEXT, UNIQUE(_album_path) ON CONFLICT REPLACE);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : new String[]{DB_TABLE_PHOTO, DB_TABLE_ALBUM, DB_TABLE_PWD_ALBUM})
			db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Runs when the helper opens its database, on the first getReadableDatabase or
		// getWritableDatabase call. Set the listener before that call to hear it.
		if (mDbPrepareListener != null) mDbPrepareListener.onReady();
	}

	public void setDbPrepareListener(DbPrepareListener listener) {
		mDbPrepareListener = listener;
	}

	private String escape(String str) {
		// Doubling single quotes lets values sit inside the quoted SQL literals built by the queue
		// methods. Null becomes an empty string, so null fields read back as empty.
		return str == null ? "" : str.replace("'", "''");
	}

	// ---- queued writes, run by startTransaction() ----

	private synchronized void queueItem(String table, ItemFile item, boolean withPassword) {
		// Arrays are stored SEP-joined and the instant flag as "true" or "false", which read()
		// turns back into an array or a boolean.
		String[] values = {item.getName(), item.getPrivilege(), item.getAccess(), item.getPhotos(), item.getAlbumID(),
				item.getPhotoID(), item.getDimX(), item.getDimY(), item.getMTime(), join(item.getComments()), item.getDescri(),
				item.getAlbumPath(), item.getPhotoPath(), item.getCodec(), join(item.getTag()), String.valueOf(item.getInstantUpload())};
		StringBuilder sql = new StringBuilder("INSERT INTO " + table + " (" + COLUMNS + (withPassword ? ", _password" : "") + ") VALUES (");
		for (String value : values) sql.append('\'').append(escape(value)).append("', ");
		if (withPassword) sql.append('\'').append(escape(item.getPassword())).append("', ");
		// The substring drops the trailing ", " left after the last value.
		mStatement.add(sql.substring(0, sql.length() - 2) + ");");
	}

	private synchronized void queueDelete(String table, String column, String value) {
		mStatement.add("DELETE FROM " + table + " WHERE " + column + " = '" + escape(value) + "';");
	}

	public void savePhotoInfo(ItemFile item) {
		queueItem(DB_TABLE_PHOTO, item, false);
	}

	public void saveAlbumInfo(ItemFile item) {
		queueItem(DB_TABLE_ALBUM, item, true);
	}

	public void savePWDAlbumInfo(ItemFile item) {
		queueItem(DB_TABLE_PWD_ALBUM, item, true);
	}

	public void deletePhotoInfo(String photoPath) {
		queueDelete(DB_TABLE_PHOTO, "_photo_path", photoPath);
	}

	/** Removes the album and its password */
	public void deleteAlbumInfo(String albumPath) {
		queueDelete(DB_TABLE_ALBUM, _album_path, albumPath);
		queueDelete(DB_TABLE_PWD_ALBUM, _album_path, albumPath);
	}

	public void deletePwdAlbumInfo(String albumPath) {
		queueDelete(DB_TABLE_PWD_ALBUM, _album_path, albumPath);
	}

	public synchronized void startTransaction() {
		// An empty queue returns without opening the database.
		if (mStatement.isEmpty()) return;
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				// One failing statement throws out of the loop before setTransactionSuccessful, so
				// endTransaction rolls back the whole batch.
				for (String statement : mStatement) db.execSQL(statement);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The queue is cleared even after a failure, so those statements are dropped and not tried
		// again.
		mStatement.clear();
	}

	/** Writes the album row of albumPath again with its current cover and count, creating it if missing */
	public void updateAlbumInfo(String albumName, String albumPath) {
		// An existing row is saved again as read(), so its count and, when the stored cover is
		// missing, its cover come from the SELECT_ALBUM subqueries. The write is only queued and
		// reaches the table on the next startTransaction.
		ArrayList<ItemFile> list = readAlbums(" WHERE a._album_path = ?", new String[]{albumPath}, "a._ID");
		ItemFile item;
		if (list.isEmpty()) {
			// getPhoto returns null, not an empty list, when the album has no photos, hence the
			// null checks. The first photo by name becomes the cover.
			ArrayList<ItemFile> photos = getPhoto(albumPath);
			item = new ItemFile();
			item.setName(TextUtils.isEmpty(albumName) ? new File(albumPath).getName() : albumName);
			item.setPrivilege("");
			item.setAccess("Public");
			item.setMTime(String.valueOf(new File(albumPath).lastModified()));
			item.setAlbumPath(albumPath);
			item.setPhotoPath(photos == null ? "" : photos.get(0).getPhotoPath());
			item.setPhotos(photos == null ? "0" : String.valueOf(photos.size()));
			item.setCodec("dir");
			item.setPassword("");
		} else {
			item = list.get(0);
		}
		saveAlbumInfo(item);
	}

	// ---- reads ----

	private static String join(String[] array) {
		return array == null ? "" : TextUtils.join(SEP, array);
	}

	private static String order(String table, String sortCol, boolean asc) {
		// table is the alias prefix with its dot, "a." or "". _mTime sorts numerically because it
		// is stored as text, and any other column name falls back to _name. Example: order("a.",
		// "_mTime", false) gives "CAST(a._mTime AS INTEGER) DESC".
		String col = "_mTime".equals(sortCol) ? "CAST(" + table + "_mTime AS INTEGER)"
				: table + (_album_path.equals(sortCol) ? _album_path : "_name") + " COLLATE NOCASE";
		return col + (asc ? " ASC" : " DESC");
	}

	private ArrayList<ItemFile> read(String sql, String[] args, boolean isAlbum) {
		ArrayList<ItemFile> list = new ArrayList<>();
		Cursor c = null;
		try {
			// Every column lookup goes through str(), so absent columns read as empty strings.
			// That lets one mapper serve photo rows, album rows and the SELECT_ALBUM join.
			c = getReadableDatabase().rawQuery(sql, args);
			while (c.moveToNext()) {
				ItemFile item = new ItemFile();
				item.setName(str(c, "_name"));
				item.setPrivilege(str(c, "_privilege"));
				item.setAccess(str(c, "_access"));
				item.setPhotos(str(c, "_photos"));
				item.setAlbumID(str(c, "_album_id"));
				item.setPhotoID(str(c, "_photo_id"));
				item.setDimX(str(c, "_dimX"));
				item.setDimY(str(c, "_dimY"));
				item.setMTime(str(c, "_mTime"));
				// An empty stored string maps back to a null array, the reverse of join() turning
				// null into "".
				item.setComments(str(c, "_comments").isEmpty() ? null : str(c, "_comments").split(SEP));
				item.setDescri(str(c, "_description"));
				item.setAlbumPath(str(c, _album_path));
				item.setPhotoPath(str(c, "_photo_path"));
				item.setCodec(str(c, "_photo_codec"));
				item.setTag(str(c, "_tag").isEmpty() ? null : str(c, "_tag").split(SEP));
				// parseBoolean yields false for anything but "true" (ignoring case), including an
				// empty column.
				item.setInstantUpload(Boolean.parseBoolean(str(c, "_instant_uploaded")));
				item.setChecked(false);
				if (isAlbum) {
					item.setPath(item.getAlbumPath());
					item.setPassword(str(c, "_password"));
				} else {
					// For a photo, the path is built from its album folder and its file name.
					item.setPath(item.getAlbumPath() + File.separator + item.getName());
				}
				// Only SELECT_ALBUM produces _pwd, so this branch runs for readAlbums results and
				// not for getPwdAlbum or photo reads.
				if (c.getColumnIndex("_pwd") >= 0) {
					// A matching row in the password table sets privilege to "password", whatever
					// privilege was stored.
					if (!c.isNull(c.getColumnIndex("_pwd"))) item.setPrivilege("password");
					item.setPassword(str(c, "_pwd"));
					item.setPhotos(str(c, "_count"));
					// The computed _cover replaces a stored cover that is empty or no longer
					// exists on disk.
					if (item.getPhotoPath().isEmpty() || !new File(item.getPhotoPath()).exists())
						item.setPhotoPath(str(c, "_cover"));
				}
				list.add(item);
			}
		} catch (Exception e) {
			// Query errors are printed, and the rows read so far are returned.
			e.printStackTrace();
		} finally {
			if (c != null) c.close();
		}
		return list;
	}

	private static String str(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 || c.isNull(index) ? "" : c.getString(index);
	}

	private ArrayList<ItemFile> readAlbums(String where, String[] args, String order) {
		return read(SELECT_ALBUM + where + " ORDER BY " + order, args, true);
	}

	private ArrayList<ItemFile> readPhotos(String where, String[] args, String order) {
		return read("SELECT * FROM " + DB_TABLE_PHOTO + where + " ORDER BY " + order, args, false);
	}

	private static ArrayList<ItemFile> nullIfEmpty(ArrayList<ItemFile> list) {
		return list.isEmpty() ? null : list;
	}

	/** Keeps the items whose album is in the "_,_" joined albums; drops videos unless includeVideo */
	private static ArrayList<ItemFile> keep(ArrayList<ItemFile> list, String albums, boolean includeVideo) {
		// Matching ignores case and compares whole paths, so sub folders of a listed album are not
		// kept. Example: filter "/DCIM/Camera_,_/Pictures" keeps items of /dcim/camera but not of
		// /DCIM/Camera/Sub.
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(albums.toLowerCase().split(SEP)));
		ArrayList<ItemFile> result = new ArrayList<>();
		for (ItemFile item : list)
			if (paths.contains(item.getAlbumPath().toLowerCase()) && (includeVideo || !UITool.isVideo(item.getPhotoPath())))
				result.add(item);
		return result;
	}

	private static String like(String keyword) {
		return "%" + (keyword == null ? "" : keyword) + "%";
	}

	/** Albums of the media source filter whose name holds keyword */
	public ArrayList<ItemFile> getAlbum(String keyword, String sortCol, boolean asc) {
		// Videos are always kept here because the third argument is true; the filter only decides
		// which albums are kept.
		return keep(readAlbums(" WHERE a._name LIKE ?", new String[]{like(keyword)}, order("a.", sortCol, asc)),
				getFilterMediaSource(), true);
	}

	public ArrayList<ItemFile> getSpecificAlbum(String albumPath, String sortCol, boolean asc) {
		// Not narrowed by the media source filter, unlike getAlbum.
		return readAlbums(" WHERE a._album_path = ?", new String[]{albumPath}, order("a.", sortCol, asc));
	}

	/** Photos whose name holds keyword, in the shown albums that have no password */
	public ArrayList<ItemFile> getSearchPhoto(String keyword, String sortCol, boolean asc) {
		// Photos in password albums are removed in SQL before the in-memory filter runs.
		return keep(readPhotos(" WHERE _name LIKE ? AND _album_path NOT IN (SELECT _album_path FROM " + DB_TABLE_PWD_ALBUM + ")",
				new String[]{like(keyword)}, order("", sortCol, asc)), getFilterMediaSource(), isVideoInclude());
	}

	public ArrayList<ItemFile> getPhoto(String albumPath, String keyword, String sortCol, boolean asc) {
		// Passing albumPath as the filter means keep() only checks the video flag and the
		// case-insensitive album match.
		return keep(readPhotos(" WHERE _album_path = ? AND _name LIKE ?", new String[]{albumPath, like(keyword)},
				order("", sortCol, asc)), albumPath, isVideoInclude());
	}

	public ArrayList<ItemFile> getPwdAlbum(String keyword, String sortCol, boolean asc) {
		// Reads the password table directly, without the join. _password therefore comes from the
		// row itself, and no count or cover is computed.
		return read("SELECT * FROM " + DB_TABLE_PWD_ALBUM + " WHERE _name LIKE ? ORDER BY " + order("", sortCol, asc),
				new String[]{like(keyword)}, true);
	}

	/** Photos and videos of an album, null when none */
	public ArrayList<ItemFile> getPhoto(String albumPath) {
		// Sorted by name ascending, so element 0, used as a new album's cover in updateAlbumInfo,
		// is the first by name.
		return nullIfEmpty(readPhotos(" WHERE _album_path = ?", new String[]{albumPath}, order("", "_name", true)));
	}

	/** The photo stored under photoPath, null when none */
	public ArrayList<ItemFile> getSpecificPhoto(String photoPath) {
		return nullIfEmpty(readPhotos(" WHERE _photo_path = ?", new String[]{photoPath}, "_ID"));
	}

	/** All photos (no videos); drops the photos and albums whose files are gone */
	public ArrayList<ItemFile> getAllPhoto() {
		ArrayList<ItemFile> list = new ArrayList<>();
		for (ItemFile item : readPhotos("", null, order("", "_mTime", false))) {
			// An entry is dropped only when both the photo path and the album-plus-name path are
			// missing on disk.
			if (!new File(item.getPhotoPath()).exists() && !new File(item.getPath()).exists())
				deletePhotoInfo(item.getPhotoPath());
			else if (!UITool.isVideo(item.getPhotoPath()))
				list.add(item);
		}
		// Only the album row is queued for deletion for a missing folder; its password row is
		// left.
		for (ItemFile album : getAllAlbum())
			if (!new File(album.getAlbumPath()).exists()) queueDelete(DB_TABLE_ALBUM, _album_path, album.getAlbumPath());
		// Runs the deletes queued above, along with any writes other callers had queued.
		startTransaction();
		return list;
	}

	public ArrayList<ItemFile> getAllPhotoVideo() {
		// Unfiltered: includes videos and photos in password albums.
		return readPhotos("", null, order("", "_mTime", false));
	}

	/** Photos of the instant upload media source */
	public ArrayList<ItemFile> getInstantAllPhoto() {
		return keep(getAllPhotoVideo(), getInstantFilterMediaSource(), isInstantVideoInclude());
	}

	public ArrayList<ItemFile> getAllAlbum() {
		// Sorted by album path ascending.
		return getAllAlbum(_album_path);
	}

	public ArrayList<ItemFile> getAllAlbum(String sortCol) {
		return readAlbums("", null, order("a.", sortCol, true));
	}

	/** One item per folder of DCIM (with its sub albums), its count as "albums_,_photos" */
	public ArrayList<ItemFile> getAllAlbumFileList() {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		Map<String, ItemFile> groups = new LinkedHashMap<>();
		Map<String, int[]> counts = new LinkedHashMap<>();
		for (ItemFile album : getAllAlbum()) {
			File file = new File(album.getAlbumPath());
			// Albums outside DCIM are skipped. The climb that follows stops at the folder directly
			// under DCIM, so /DCIM/Camera/Sub groups under /DCIM/Camera, and DCIM itself stays its
			// own key.
			if (!isInSubDirectory(dcim, file)) continue;
			while (!file.equals(dcim) && !file.getParentFile().equals(dcim)) file = file.getParentFile();
			String key = file.getPath();
			if (!groups.containsKey(key)) {
				ItemFile item = new ItemFile();
				item.setName(file.getName());
				item.setAlbumPath(key);
				item.setPath(key);
				item.setPhotoPath("");
				// The group takes the mTime of the first album seen, in the album path order that
				// getAllAlbum returns.
				item.setMTime(album.getMTime());
				item.setPrivilege("");
				item.setCodec("dir");
				groups.put(key, item);
				counts.put(key, new int[2]);
			}
			// The cover is the first non-empty cover among the grouped albums.
			if (groups.get(key).getPhotoPath().isEmpty()) groups.get(key).setPhotoPath(album.getPhotoPath());
			counts.get(key)[0]++;
			try {
				// A photo count that does not parse is skipped, leaving that album's photos out of
				// the total.
				counts.get(key)[1] += Integer.parseInt(album.getPhotos());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Example: a group of two albums holding 3 and 5 photos gets "2_,_8".
		for (String key : groups.keySet())
			groups.get(key).setPhotos(counts.get(key)[0] + SEP + counts.get(key)[1]);
		return new ArrayList<>(groups.values());
	}

	/** Photos in albumPath and its sub folders */
	public ArrayList<ItemFile> getTree(String albumPath, String keyword) {
		// Loads every photo whose name matches, then filters by path in memory. A null path gives
		// an empty list.
		return albumPath == null ? new ArrayList<ItemFile>()
				: under(readPhotos(" WHERE _name LIKE ?", new String[]{like(keyword)}, "_album_path, _name COLLATE NOCASE"), albumPath);
	}

	/** Albums in albumPath and its sub folders */
	public ArrayList<ItemFile> getTreeAlbum(String albumPath, String keyword) {
		return albumPath == null ? new ArrayList<ItemFile>()
				: under(readAlbums(" WHERE a._name LIKE ?", new String[]{like(keyword)}, "a._album_path"), albumPath);
	}

	private ArrayList<ItemFile> under(ArrayList<ItemFile> list, String albumPath) {
		ArrayList<ItemFile> result = new ArrayList<>();
		for (ItemFile item : list)
			if (isInSubDirectory(new File(albumPath), new File(item.getAlbumPath()))) result.add(item);
		return result;
	}

	public boolean isAlbumExists(String albumPath) {
		return !readAlbums(" WHERE a._album_path = ?", new String[]{albumPath}, "a._ID").isEmpty();
	}

	public boolean isInSubDirectory(File base, File child) {
		// Walks child's parents up to the root using File.equals, which compares the path strings
		// as written, not resolved forms.
		return child != null && (child.equals(base) || isInSubDirectory(base, child.getParentFile()));
	}

	/** Root of the internal storage, or of the removable one (the internal root when there is none) */
	public String getStoragePath(Context context, boolean removable) {
		String internal = Environment.getExternalStorageDirectory().getPath();
		if (removable) {
			// The first app-specific directory outside the internal root is taken as the removable
			// volume. Example: /storage/sdcard1/Android/data/pkg/files gives /storage/sdcard1.
			for (File dir : context.getExternalFilesDirs(null)) {
				if (dir != null && !dir.getPath().startsWith(internal) && dir.getPath().contains("/Android/data"))
					return dir.getPath().substring(0, dir.getPath().indexOf("/Android/data"));
			}
		}
		return internal;
	}

	// ---- media source filters and video flags ----

	private SharedPreferences pref() {
		return mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	/** The DCIM and AiFoto albums */
	private String getDefaultFilter() {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File aifoto = new File(Environment.getExternalStorageDirectory(), "AiFoto");
		ArrayList<String> paths = new ArrayList<>();
		// Built from album rows, so it is empty until albums have been saved.
		for (ItemFile album : getAllAlbum())
			if (isInSubDirectory(dcim, new File(album.getAlbumPath())) || isInSubDirectory(aifoto, new File(album.getAlbumPath())))
				paths.add(album.getAlbumPath());
		return TextUtils.join(SEP, paths);
	}

	public String getFilterMediaSource() {
		// A stored filter, even an empty one, takes precedence over the default. The default is
		// recomputed on each call and not stored.
		return pref().contains(FILTER_ALBUMS) ? pref().getString(FILTER_ALBUMS, "") : getDefaultFilter();
	}

	public String getInstantFilterMediaSource() {
		return pref().contains(INSTANT_FILTER_ALBUMS) ? pref().getString(INSTANT_FILTER_ALBUMS, "") : getDefaultInstantAlbumFilter();
	}

	public String getDefaultInstantAlbumFilter() {
		return getDefaultFilter();
	}

	/** Stores the default filter when none has been chosen yet */
	public void setDefaultMediaSource() {
		// Once stored, the filter no longer grows by itself when new DCIM or AiFoto albums appear.
		if (!pref().contains(FILTER_ALBUMS)) pref().edit().putString(FILTER_ALBUMS, getDefaultFilter()).apply();
	}

	private void saveFilter(String key, String[] albumPaths) {
		LinkedHashSet<String> paths = new LinkedHashSet<>();
		// Null and empty paths are dropped and duplicates removed, keeping first-seen order.
		for (String path : albumPaths)
			if (path != null && !path.isEmpty()) paths.add(path);
		pref().edit().putString(key, TextUtils.join(SEP, paths)).apply();
	}

	public void buildMediaSourceFilter(String[] albumPaths) {
		saveFilter(FILTER_ALBUMS, albumPaths);
	}

	public void appendMediaSourceFilter(String albumPath) {
		// Appending to the current filter stores it, so a filter that was still the computed
		// default becomes fixed from then on.
		saveFilter(FILTER_ALBUMS, (getFilterMediaSource() + SEP + albumPath).split(SEP));
	}

	public void appendInstantMediaSourceFilter(String albumPath) {
		saveFilter(INSTANT_FILTER_ALBUMS, (getInstantFilterMediaSource() + SEP + albumPath).split(SEP));
	}

	/** Renames oldPath, and the folders under it, in the stored filters */
	public void filterRename(String oldPath, String newPath) {
		for (String key : new String[]{FILTER_ALBUMS, INSTANT_FILTER_ALBUMS}) {
			// Filters never stored are skipped, since they are still computed from the defaults.
			if (!pref().contains(key)) continue;
			String[] paths = pref().getString(key, "").split(SEP);
			// Matches the path itself or anything under it; the "/" check keeps /A from renaming
			// /AB. Example: old /A and new /B turn /A/x into /B/x.
			for (int i = 0; i < paths.length; i++)
				if (paths[i].equals(oldPath) || paths[i].startsWith(oldPath + "/"))
					paths[i] = newPath + paths[i].substring(oldPath.length());
			saveFilter(key, paths);
		}
	}

	public boolean isVideoInclude() {
		// Videos are included until the flag is set to false.
		return pref().getBoolean(VIDEO_INCLUDE, true);
	}

	public void setVideoInclude(boolean include) {
		pref().edit().putBoolean(VIDEO_INCLUDE, include).apply();
	}

	public boolean isInstantVideoInclude() {
		return pref().getBoolean(INSTANT_VIDEO_INCLUDE, true);
	}

	public void setInstantVideoInclude(boolean include) {
		pref().edit().putBoolean(INSTANT_VIDEO_INCLUDE, include).apply();
	}
}
