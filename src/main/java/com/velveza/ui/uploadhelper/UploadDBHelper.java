/*
 * Creates the version-1 "MultiUpload.db" SQLite database with one table, each row holding an
 * auto-numbered id and an upload path.
 */
package com.velveza.ui.uploadhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UploadDBHelper extends SQLiteOpenHelper {
    public UploadDBHelper(Context context) {
        super(context, "MultiUpload.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE fileUploading(_id integer primary key autoincrement,upPath varchar(100))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
