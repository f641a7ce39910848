/*
 * Creates, opens and migrates the SQLite database that holds saved servers in one table,
 * SERVER_LIST_TABLE. Android's SQLiteOpenHelper calls onCreate when the file has no schema yet,
 * and onUpgrade when the stored version is lower than the one passed to the constructor, which is
 * 10 unless a caller passes another. The full schema is written out twice, in onCreate and in
 * dropAndRecreateServerTable. The upgrade path adds columns with ALTER TABLE and then calls
 * onCreate, which does nothing once the table exists. A row is keyed by MAC address and account,
 * and writing that pair again replaces the old row.
 */
package com.velveza.library.login;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ServerListDB extends SQLiteOpenHelper{
	/**
	 * Schema version used by every constructor that takes none; raising it makes the helper run
	 * onUpgrade on existing databases, with their stored version as oldVersion.
	 */
	private static final int VERSION = 10;
	private static final String DB_NAME = "SERVER_LIST.db";
	
	public ServerListDB(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	/**
	 * Opens a database file under another name at the current schema version.
	 */
	public ServerListDB(Context context, String name) {
		this(context, name, null, VERSION);
	}
	
	/**
	 * Lets the caller pick the version; a number above the stored one triggers onUpgrade with that
	 * newVersion.
	 */
	public ServerListDB(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public ServerListDB(Context context) {
		this(context, ServerListDB.DB_NAME, null, VERSION);
	}
	
	public static int getVersion()
	{
		return VERSION;
	}
	/**
	 * Deletes every saved row, then builds the table with the same columns as onCreate, so the two
	 * column lists must be edited together.
	 */
	public static void dropAndRecreateServerTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS SERVER_LIST_TABLE");
		final String SERVER_LIST_TABLE = "CREATE TABLE IF NOT EXISTS SERVER_LIST_TABLE("
				+ " _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "_name VARCHAR,"
				+ "_account VARCHAR,"
				+ "_password VARCHAR,"
				+ "_macAddr VARCHAR,"
				+ "_show VARCHAR,"
				+ "_serverName VARCHAR,"
				+ "_descri VARCHAR,"
				+ "_wanIp VARCHAR,"
				+ "_mac VARCHAR,"
				+ "_cloudId VARCHAR,"
				+ "_ddns VARCHAR,"
				+ "_loginType VARCHAR,"
				+ "_notifySwitch VARCHAR,"
				+ "_macArray VARCHAR,"
				+ "_ipArray VARCHAR,"
				+ "_lastModifyStamp VARCHAR,"
				+ "_port VARCHAR,"
				+ "_forceSSL VARCHAR,"
				+ "_isadministrators  VARCHAR,"
				+ "_isAdminGroup  VARCHAR,"
				+ "_osbit  VARCHAR,"
				+ "_canhotplug  VARCHAR,"
				+ "_cansuspend  VARCHAR,"
				+ "_haslaststate  VARCHAR,"
				+ "_haslcm  VARCHAR,"
				+ "_hasmyarchive  VARCHAR,"
				+ "_hasotbakup  VARCHAR,"
				+ "_model  VARCHAR,"
				+ "_serial  VARCHAR,"
				+ "_version  VARCHAR,"
				+ "_platform  VARCHAR,"
				+ "_lanport  VARCHAR,"
				+ "_sataport  VARCHAR,"
				+ "_satabay  VARCHAR,"
				+ "_isfromlocal  VARCHAR,"
				+ "_islocal  VARCHAR,"
				+ "_chassis  VARCHAR,"
				+ "_wow_username VARCHAR,"
				+ "_wow_pwd VARCHAR,"
				+ "_wow_devices VARCHAR,"
				+ "_enable_wow VARCHAR,"
				+ "_port_http VARCHAR,"
				+ "_port_https VARCHAR,"
				+ "_passport VARCHAR,"
				+ "UNIQUE(_macAddr,_account) ON CONFLICT REPLACE);";
		db.execSQL(SERVER_LIST_TABLE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes this a no-op when the table is already there, which is why onUpgrade
		// can call it after altering columns. Because of ON CONFLICT REPLACE, an insert whose
		// _macAddr and _account match an existing row deletes that row and adds the new one under
		// a new _ID.
		final String SERVER_LIST_TABLE = "CREATE TABLE IF NOT EXISTS SERVER_LIST_TABLE("
                + " _ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "_name VARCHAR,"
                + "_account VARCHAR,"
                + "_password VARCHAR,"
                + "_macAddr VARCHAR,"
                + "_show VARCHAR,"
                + "_serverName VARCHAR,"
                + "_descri VARCHAR,"
                + "_wanIp VARCHAR,"
                + "_mac VARCHAR,"
                + "_cloudId VARCHAR,"
                + "_ddns VARCHAR,"
                + "_loginType VARCHAR,"
                + "_notifySwitch VARCHAR,"
                + "_macArray VARCHAR,"
                + "_ipArray VARCHAR,"
                + "_lastModifyStamp VARCHAR,"
                + "_port VARCHAR,"
                + "_forceSSL VARCHAR,"
				+ "_isadministrators  VARCHAR,"
				+ "_isAdminGroup  VARCHAR,"
				+ "_osbit  VARCHAR,"
				+ "_canhotplug  VARCHAR,"
				+ "_cansuspend  VARCHAR,"
				+ "_haslaststate  VARCHAR,"
				+ "_haslcm  VARCHAR,"
				+ "_hasmyarchive  VARCHAR,"
				+ "_hasotbakup  VARCHAR,"
				+ "_model  VARCHAR,"
				+ "_serial  VARCHAR,"
				+ "_version  VARCHAR,"
				+ "_platform  VARCHAR,"
				+ "_lanport  VARCHAR,"
				+ "_sataport  VARCHAR,"
				+ "_satabay  VARCHAR,"
				+ "_isfromlocal  VARCHAR,"
				+ "_islocal  VARCHAR,"
				+ "_chassis  VARCHAR,"
				+ "_wow_username VARCHAR,"
				+ "_wow_pwd VARCHAR,"
				+ "_wow_devices VARCHAR,"
				+ "_enable_wow VARCHAR,"
				+ "_port_http VARCHAR,"
				+ "_port_https VARCHAR,"
				+ "_passport VARCHAR,"
                + "UNIQUE(_macAddr,_account) ON CONFLICT REPLACE);";
		db.execSQL(SERVER_LIST_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v("Database onUpgrade", "old : " + oldVersion);
		Log.v("Database onUpgrade", "new : " + newVersion);
		if(newVersion > oldVersion)
		{
			// The upgrade runs in its own transaction, which is marked successful only when one of
			// the cases below ran; an oldVersion outside 1–9 ends it unmarked.
			db.beginTransaction();
	        boolean isSuccess = false;
			switch(oldVersion)
			{
			// A version-1 table is dropped and rebuilt with the full current schema, so it needs
			// none of the later ALTERs and leaves the switch here; its saved rows are lost.
			case 1:
			{
				Log.v("Database onUpgrade", "old 1");
				db.execSQL("DROP TABLE IF EXISTS " + "SERVER_LIST_TABLE");
				onCreate(db);
				isSuccess = true;
				oldVersion++;
				break;
			}
			
			case 2:
			case 3:
			{
				Log.v("Database onUpgrade", "old 2, 3");
				// Adds the 19 capability columns in a single try, so the first failure skips the
				// rest, and the catch's onCreate leaves an existing table unchanged.
				try {
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_isadministrators" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_isAdminGroup" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_osbit" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_canhotplug" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_cansuspend" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_haslaststate" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_haslcm" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_hasmyarchive" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_hasotbakup" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_model" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_serial" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_version" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_platform" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_lanport" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_sataport" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_satabay" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_isfromlocal" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_islocal" + " VARCHAR");
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_chassis" + " VARCHAR");
				} catch (SQLException e) {
					onCreate(db);
					oldVersion++;
					e.printStackTrace();
				}

				// There is no break, so execution falls into the 4–9 block; upgrading from 3 to 10
				// adds these 19 columns and then the seven below.
				onCreate(db);
				isSuccess = true;
				oldVersion++;
			}
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9: {
				// Each column gets its own try, so a column that already exists only prints a
				// trace and the others are still added.
				try {
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_wow_username" + " VARCHAR");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_wow_pwd" + " VARCHAR");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_wow_devices" + " VARCHAR");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_enable_wow" + " VARCHAR");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_port_http" + " VARCHAR");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_port_https" + " VARCHAR");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE SERVER_LIST_TABLE ADD COLUMN " + "_passport" + " VARCHAR");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Creates the table only if an earlier step left none.
				onCreate(db);
				isSuccess = true;
				oldVersion++;
				break;
			}
			
			default:
				break;
			}
			if(isSuccess)
			{
				db.setTransactionSuccessful();
			}
				db.endTransaction();
			
		}else
		{	
			// Reached when newVersion is not above oldVersion; it only creates the table if
			// missing and leaves existing rows in place.
			onCreate(db);
		}
		
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public synchronized void close() {
		// Delegates to the helper's close, which closes the database it opened.
		super.close();
	}

	
	
}
