/*
 * Keeps a local SQLite record of transfer tasks in three tables: one row per task, one row per
 * file inside a task, and a matching table of failed files. Most inserts and deletes do not touch
 * the database. They build SQL text and add it to a shared queue, and nothing is written until
 * startTransaction runs the whole queue in one transaction. Removals and all reads run at once.
 * Every value is stored as text. Rows are matched on the text form of a boolean ("true" or
 * "false") in the _is_download column, so rows written with any other text never show up in these
 * queries.
 */
package com.velveza.task.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velveza.library.login.User;
import com.velveza.task.define.TaskInfo;

import java.util.ArrayList;

/**
 * Help class to manipulate database
 *
 */
public class TaskDBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs with the old
     * and new numbers.
     */
    private static final int DB_VERSION = 4;
    /**
     * These three strings are the physical table names used by every statement below.
     */
    private static final String DB_TASK_INFO = "db_task_info";
    private static final String DB_TASK_DETAIL_INFO = "db_task_detail_info";
    private static final String DB_TASK_ERROR_DETAIL_INFO = "db_task_error_detail_info";

    /**
     * Column names shared by all three tables. Each statement builds its SQL from these fields, so
     * renaming one changes the column name in the schema and in every query together.
     */
    private String _id = "_id";
    private String _task_id = "_task_id";
    private String _child_count = "_child_count";
    private String _is_download = "_is_download";
    private String _path = "_path";
    private String _name = "_name";
    private String _target_path = "_target_path";
    private String _is_complete = "_is_complete";
    private String _progress = "_progress";
    private String _mtime = "_mtime";
    private String _thumbnail = "_thumbnail";
    private String _size = "_size";
    private String _mac = "_mac";
    private String _account = "_account";
    private String _task_type = "_task_type";

    /**
     * Queue of SQL statements that the insert and delete methods have added but not yet run.
     * Because the class is a singleton, all callers share this one queue, and startTransaction
     * runs it in the order the statements were added.
     */
    ArrayList<String> mStatement = new ArrayList<>();

    /**
     * Declared volatile so that getInstance's unlocked first check sees a fully built helper once
     * another thread has published it.
     */
    private volatile static TaskDBHelper instance;

    /**
     * Private, so the only way to get a helper is getInstance. Every caller ends up on one
     * database file, "Tasks.db".
     */
    private TaskDBHelper(Context context) {
        super(context, "Tasks.db", null, DB_VERSION);
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists. Only the Context
     * passed on the very first call is kept, and later calls ignore their argument.
     */
    public static TaskDBHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (TaskDBHelper.class) {
                if (instance == null) {
                    instance = new TaskDBHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * @see SQLiteOpenHelper#onCreate(SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Task table: one row per task. UNIQUE(_task_id) ON CONFLICT REPLACE turns a second insert
        // with the same task id into a replacement: the old row is deleted and a new one is added
        // with a new _id.
        String TABLE_TASK_INFO = "CREATE TABLE IF NOT EXISTS "+DB_TASK_INFO+
                "("+
                " "+_id+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
                "_name VARCHAR,"+
                "_task_id VARCHAR,"+
                "_child_count VARCHAR,"+
                "_is_download VARCHAR,"+
                _progress+" VARCHAR,"+
                _mtime+" VARCHAR,"+
                _thumbnail+" VARCHAR,"+
                _size+" VARCHAR,"+
                _task_type+" VARCHAR,"+
                "UNIQUE(_task_id) ON CONFLICT REPLACE);";
        // CREATE TABLE IF NOT EXISTS lets onUpgrade call this method again without failing on
        // tables that survived the upgrade.
        db.execSQL(TABLE_TASK_INFO);
        // Per-file table: the uniqueness key is the pair (_path, _task_id). Inserting the same
        // file of the same task again replaces its row, which keeps one current state per file.
        String TABLE_TASK_DETAIL_INFO = "CREATE TABLE IF NOT EXISTS "+DB_TASK_DETAIL_INFO+
                "("+
                " "+_id+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
                _name+" VARCHAR,"+
                _task_id+" VARCHAR,"+
                _is_download+" VARCHAR,"+
                _is_complete+" VARCHAR,"+
                _path+" VARCHAR,"+
                _target_path+" VARCHAR,"+
                _progress+" VARCHAR,"+
                _mtime+" VARCHAR,"+
                _thumbnail+" VARCHAR,"+
                _size+" VARCHAR,"+
                _mac+" VARCHAR,"+
                _account+" VARCHAR,"+
                _task_type+" VARCHAR,"+
                "UNIQUE("+_path+","+_task_id+") ON CONFLICT REPLACE);";
        db.execSQL(TABLE_TASK_DETAIL_INFO);
        // Error table with the same columns and the same (_path, _task_id) replace rule as the
        // per-file table, so failed files can be read back through the same TaskInfo mapping.
        String TABLE_TASK_ERROR_DETAIL_INFO = "CREATE TABLE IF NOT EXISTS "+DB_TASK_ERROR_DETAIL_INFO+
                "("+
                " "+_id+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
                _name+" VARCHAR,"+
                _task_id+" VARCHAR,"+
                _is_download+" VARCHAR,"+
                _is_complete+" VARCHAR,"+
                _path+" VARCHAR,"+
                _target_path+" VARCHAR,"+
                _progress+" VARCHAR,"+
                _mtime+" VARCHAR,"+
                _thumbnail+" VARCHAR,"+
                _size+" VARCHAR,"+
                _mac+" VARCHAR,"+
                _account+" VARCHAR,"+
                _task_type+" VARCHAR,"+
                "UNIQUE("+_path+","+_task_id+") ON CONFLICT REPLACE);";
        db.execSQL(TABLE_TASK_ERROR_DETAIL_INFO);
    }

    /**
     * @see SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any install at version 3 or lower loses its task and per-file rows on upgrade. For
        // example, going from 3 to 4 drops both tables and then rebuilds them empty. Upgrades from
        // version 4 onward change nothing.
        if(oldVersion <=3) {
            // SQLite matches table names without regard to case, so these upper-case names refer
            // to the tables created as db_task_info and db_task_detail_info.
            db.execSQL("DROP TABLE IF EXISTS DB_TASK_INFO");
            db.execSQL("DROP TABLE IF EXISTS DB_TASK_DETAIL_INFO");
            // Recreates the two dropped tables. The error table's CREATE is skipped if it already
            // exists, because it uses IF NOT EXISTS.
            onCreate(db);
        }
    }

    /**
     * Doubles each single quote so a value can sit inside a '...' SQL literal: it's becomes it''s.
     * A null comes back unchanged, and string concatenation then writes it as the four-letter text
     * null between the quotes.
     */
    private String escape(String str) {
        if(str != null) {
            if (str.contains("'")) {
                str = str.replace("'", "''");
            }
        }
        return str;
    }

    /**
     * True when no queued statements are waiting, either because none were added or because
     * startTransaction has already run and cleared them.
     */
    public boolean isTransactionEnd(){
        if(mStatement.size() == 0)
            return true;
        return  false;
    }

    /**
     * Runs every queued statement, in the order it was added, inside one transaction, so they all
     * land together. An empty queue does nothing and never opens the database.
     */
    public void startTransaction(){
        if(mStatement != null && mStatement.size() !=0) {
            SQLiteDatabase db = getWritableDatabase();
            // A single transaction makes a batch of many inserts one write instead of one write
            // per statement.
            db.beginTransaction();
            for (int i = 0; i < mStatement.size(); i++)
                db.execSQL(mStatement.get(i));

            // Marking success before endTransaction is what commits the batch. If execSQL throws
            // first, endTransaction is never reached and the exception goes to the caller.
            db.setTransactionSuccessful();
            db.endTransaction();
            // Clearing only after the commit means statements that ran are never run twice. If a
            // statement fails, the queue keeps all of them.
            mStatement.clear();
        }
    }

    /**
     * Adds an insert into the task table to the queue; nothing is written until startTransaction.
     * Because of the table's replace rule, queuing the same task id again overwrites that task
     * when the batch runs. The _size column is left unset here.
     */
    public void insertTaskInfo(String _task_id, String _child_count, String _is_download,
                               String _name, String _progress, String _mtime, String _thumbnail, String _task_type){
        // Every argument is escaped and placed inside single quotes, so all columns get text,
        // including _progress, which the readers later parse with Integer.parseInt.
        String statement = "INSERT INTO "+DB_TASK_INFO+" ("+ this._task_id + ", " +
                this._name + ", " +
                this._child_count + ", " +
                this._progress + ", " +
                this._mtime + ", "+
                this._thumbnail + ", " +
                this._is_download+", " +
                this._task_type+") Values " +
                "('"+escape(_task_id)+"', '"+escape(_name)+ "', '" +
                escape(_child_count)+"', '"+escape(_progress)+"', '"+escape(_mtime)+"', '"+
                escape(_thumbnail)+"', '"+escape(_is_download)+
                "', '"+escape(_task_type)+"');";
        mStatement.add(statement);
    }

    /**
     * Same as the eight-argument form with the task type fixed to the text "0".
     */
    public void insertTaskInfo(String _task_id, String _child_count, String _is_download,
                               String _name, String _progress, String _mtime, String _thumbnail){
        insertTaskInfo(_task_id, _child_count, _is_download, _name, _progress, _mtime, _thumbnail, "0");
    }

    /**
     * Same as the full form, with the task type fixed to "0" and mac and account taken from
     * User.hostId and User.account as they are at call time, not when the batch runs.
     */
    public void insertTaskDetailInfo(String _task_id, String _is_download, String _path, String _name, String _target_path,
                                     String _is_complete, String _progress, String _mtime, String _thumbnail) {
        // The static User values are read once here and copied into the queued SQL text, so a
        // later change of user does not affect rows already queued.
        insertTaskDetailInfo(_task_id, _is_download, _path, _name, _target_path, _is_complete, _progress, _mtime, _thumbnail,
                User.hostId, User.account, "0");
    }

    /**
     * Adds an insert of one file's row into the per-file table to the queue. If a row for the same
     * path and task id exists when the batch runs, it is replaced. The _size column is not set by
     * this statement.
     */
    public void insertTaskDetailInfo(String _task_id, String _is_download, String _path, String _name, String _target_path,
                                     String _is_complete, String _progress, String _mtime, String _thumbnail, String _mac,
                                     String _account, String _task_type) {
        String statement = "INSERT INTO "+DB_TASK_DETAIL_INFO+" ("+this._task_id + ", " +
                this._is_download + ", " +
                this._is_complete + ", " +
                this._path + ", " +
                this._target_path + ", " +
                this._progress + ", " +
                this._mtime+ ", "+
                this._thumbnail+
                ", " + this._name + ", "+
                this._mac+ ", "+
                this._account+ ", "+
                this._task_type+
                ") Values " +
                "('"+escape(_task_id)+"', '"+escape(_is_download)+"', '"+escape(_is_complete)+"', '"+
                escape(_path)+"', '"+escape(_target_path)+"', '"+escape(_progress)+
                "', '"+escape(_mtime)+"', '"+escape(_thumbnail)+"', '"+escape(_name)+"', '"+
                escape(_mac)+"', '"+escape(_account)+"', '"+escape(_task_type)+"');";
        mStatement.add(statement);
    }

    /**
     * Despite its name, this queues an insert into the error table, with the same columns and
     * (_path, _task_id) replace rule as insertTaskDetailInfo. Nothing is written until
     * startTransaction.
     */
    public void insertTaskDetailInfoFromErrorTable(String _task_id, String _is_download, String _path, String _name, String _target_path,
                                     String _is_complete, String _progress, String _mtime, String _thumbnail, String _mac,
                                     String _account, String _task_type) {
        String statement = "INSERT INTO " + DB_TASK_ERROR_DETAIL_INFO + " (" + this._task_id + ", " +
                this._is_download + ", " +
                this._is_complete + ", " +
                this._path + ", " +
                this._target_path + ", " +
                this._progress + ", " +
                this._mtime + ", " +
                this._thumbnail +
                ", " + this._name + ", " +
                this._mac + ", " +
                this._account + ", " +
                this._task_type +
                ") Values " +
                "('" + escape(_task_id) + "', '" + escape(_is_download) + "', '" + escape(_is_complete) + "', '" +
                escape(_path) + "', '" + escape(_target_path) + "', '" + escape(_progress) +
                "', '" + escape(_mtime) + "', '" + escape(_thumbnail) + "', '" + escape(_name) + "', '" +
                escape(_mac) + "', '" + escape(_account) + "', '" + escape(_task_type) + "');";
        mStatement.add(statement);
    }

    /**
     * Reads all task rows for one direction, oldest _mtime first as text ordering, and maps each
     * to a TaskInfo. It returns null when there are no matching rows. It also returns null when
     * any step throws, for example when a _progress value is not a whole number, because the catch
     * gives up the whole list.
     */
    public ArrayList<TaskInfo> getTaskInfo(boolean isDownload) {
        ArrayList<TaskInfo> list;
        int rows_num;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // String.valueOf(isDownload) yields "true" or "false", so rows only match if their
            // _is_download text was stored in exactly that form.
            Cursor cursor = db.rawQuery("select * from "+DB_TASK_INFO+" WHERE "+this._is_download+" ='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" ASC", null);
            rows_num = cursor.getCount();
            // With no rows the method falls through to return null, not an empty list, so callers
            // must check for null.
            if(rows_num !=0){
                list = new ArrayList<>();
                cursor.moveToFirst();

                for (int i = 0; i < rows_num; i++) {
                    TaskInfo item = new TaskInfo();
                    item.setTaskId(cursor.getString(cursor.getColumnIndex(this._task_id)));
                    item.setFileName(cursor.getString(cursor.getColumnIndex(this._name)));
                    item.setChildCount(cursor.getString(cursor.getColumnIndex(this._child_count)));
                    item.setIsDownload(cursor.getString(cursor.getColumnIndex(this._is_download)));
                    // Progress is stored as text. Integer.parseInt throws on null or non-numeric
                    // text such as "null", and that jumps to the catch, dropping every row read so
                    // far.
                    item.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(this._progress))));
                    item.setMTime(cursor.getString(cursor.getColumnIndex(this._mtime)));
                    item.setThumbnail(cursor.getString(cursor.getColumnIndex(this._thumbnail)));
                    item.setTaskType(cursor.getString(cursor.getColumnIndex(this._task_type)));
                    list.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
                return  list;
            }
        } catch (Exception e) {
            // Any failure is only printed, and the method then returns null, the same as when no
            // rows match.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads every per-file row for one direction, ordered by _mtime text ascending, including
     * path, target path, completion state, size, account and mac. It returns null when nothing
     * matches or when reading fails.
     */
    public ArrayList<TaskInfo> getTaskDetailInfo(boolean isDownload) {
        ArrayList<TaskInfo> list;
        int rows_num;
        try {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from "+DB_TASK_DETAIL_INFO+" WHERE "+this._is_download+" ='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" ASC", null);
            rows_num = cursor.getCount();
            if(rows_num !=0){
                cursor.moveToFirst();
                list = new ArrayList<>();
                for (int i = 0; i < rows_num; i++) {
                    TaskInfo temp_data = new TaskInfo();
                    temp_data.setTaskId(cursor.getString(cursor.getColumnIndex(this._task_id)));
                    temp_data.setFileName(cursor.getString(cursor.getColumnIndex(this._name)));
                    temp_data.setPath(cursor.getString(cursor.getColumnIndex(this._path)));
                    temp_data.setIsDownload(cursor.getString(cursor.getColumnIndex(this._is_download)));
                    temp_data.setIsComplete(cursor.getString(cursor.getColumnIndex(this._is_complete)));
                    temp_data.setTargetPath(cursor.getString(cursor.getColumnIndex(this._target_path)));
                    temp_data.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(this._progress))));
                    temp_data.setMTime(cursor.getString(cursor.getColumnIndex(this._mtime)));
                    temp_data.setThumbnail(cursor.getString(cursor.getColumnIndex(this._thumbnail)));
                    temp_data.setSize(cursor.getString(cursor.getColumnIndex(this._size)));
                    temp_data.setAccount(cursor.getString(cursor.getColumnIndex(this._account)));
                    temp_data.setMac(cursor.getString(cursor.getColumnIndex(this._mac)));
                    temp_data.setTaskType(cursor.getString(cursor.getColumnIndex(this._task_type)));
                    list.add(temp_data);
                    cursor.moveToNext();
                }
                cursor.close();
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Like the one-argument form but limited to the files of one task id. The id is escaped before
     * it goes into the WHERE clause.
     */
    public ArrayList<TaskInfo> getTaskDetailInfo(boolean isDownload, String mTaskId) {
        ArrayList<TaskInfo> list;
        int rows_num;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The three conditions are joined with AND, so a row must match direction and task id
            // together.
            Cursor cursor = db.rawQuery("select * from "+DB_TASK_DETAIL_INFO+" WHERE "+this._is_download+" ='"+String.valueOf(isDownload)+"' AND "+this._task_id+"='"+escape(mTaskId)+"' ORDER BY "+_mtime+" ASC", null);
            rows_num = cursor.getCount();
            if(rows_num !=0){
                cursor.moveToFirst();
                list = new ArrayList<>();
                for (int i = 0; i < rows_num; i++) {
                    TaskInfo temp_data = new TaskInfo();
                    temp_data.setTaskId(cursor.getString(cursor.getColumnIndex(this._task_id)));
                    temp_data.setFileName(cursor.getString(cursor.getColumnIndex(this._name)));
                    temp_data.setPath(cursor.getString(cursor.getColumnIndex(this._path)));
                    temp_data.setIsDownload(cursor.getString(cursor.getColumnIndex(this._is_download)));
                    temp_data.setIsComplete(cursor.getString(cursor.getColumnIndex(this._is_complete)));
                    temp_data.setTargetPath(cursor.getString(cursor.getColumnIndex(this._target_path)));
                    temp_data.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(this._progress))));
                    temp_data.setMTime(cursor.getString(cursor.getColumnIndex(this._mtime)));
                    temp_data.setThumbnail(cursor.getString(cursor.getColumnIndex(this._thumbnail)));
                    temp_data.setSize(cursor.getString(cursor.getColumnIndex(this._size)));
                    temp_data.setAccount(cursor.getString(cursor.getColumnIndex(this._account)));
                    temp_data.setMac(cursor.getString(cursor.getColumnIndex(this._mac)));
                    temp_data.setTaskType(cursor.getString(cursor.getColumnIndex(this._task_type)));
                    list.add(temp_data);
                    cursor.moveToNext();
                }
                cursor.close();
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Filters per-file rows by direction, task type and optionally by one or two _is_complete
     * values, oldest _mtime first. Unlike the readers above, it returns an empty list rather than
     * null, both when nothing matches and when reading fails.
     */
    public ArrayList<TaskInfo> getTaskDetailInfo(boolean isDownload, String[] isComplete, String type) {
        ArrayList<TaskInfo> list;
        int rows_num;
        try {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor;
            // A null isComplete means no completion filter at all: only task type and direction
            // are compared.
            if(isComplete == null)
                cursor = db.rawQuery("select * from " + DB_TASK_DETAIL_INFO + " WHERE " + this._task_type + "='" + escape(type) + "' AND " + this._is_download + "='" + String.valueOf(isDownload) + "' ORDER BY " + _mtime + " ASC", null);
            else if(isComplete.length == 2){
                // Two values are joined with OR, so {"a","b"} returns rows whose _is_complete is
                // either a or b.
                cursor = db.rawQuery("select * from "+ DB_TASK_DETAIL_INFO +" WHERE ("+this._is_complete+" ='"+ escape(isComplete[0]) + "' OR "+this._is_complete+" ='"+ escape(isComplete[1]) +"') AND "+this._task_type+"='"+escape(type)+"' AND "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" ASC", null);
            }
            else if(isComplete.length == 1){
                cursor = db.rawQuery("select * from "+ DB_TASK_DETAIL_INFO +" WHERE "+this._is_complete+" ='"+ escape(isComplete[0])+"' AND "+this._task_type+"='"+escape(type)+"' AND "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" ASC", null);
            }
            else {
                // An empty array, or one with more than two values, returns an empty list without
                // querying.
                return new ArrayList<>();
            }
            rows_num = cursor.getCount();
            if(rows_num !=0){
                cursor.moveToFirst();
                list = new ArrayList<>();
                for (int i = 0; i < rows_num; i++) {
                    TaskInfo temp_data = new TaskInfo();
                    temp_data.setTaskId(cursor.getString(cursor.getColumnIndex(this._task_id)));
                    temp_data.setFileName(cursor.getString(cursor.getColumnIndex(this._name)));
                    temp_data.setPath(cursor.getString(cursor.getColumnIndex(this._path)));
                    temp_data.setIsDownload(cursor.getString(cursor.getColumnIndex(this._is_download)));
                    temp_data.setIsComplete(cursor.getString(cursor.getColumnIndex(this._is_complete)));
                    temp_data.setTargetPath(cursor.getString(cursor.getColumnIndex(this._target_path)));
                    temp_data.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(this._progress))));
                    temp_data.setMTime(cursor.getString(cursor.getColumnIndex(this._mtime)));
                    temp_data.setThumbnail(cursor.getString(cursor.getColumnIndex(this._thumbnail)));
                    temp_data.setSize(cursor.getString(cursor.getColumnIndex(this._size)));
                    temp_data.setAccount(cursor.getString(cursor.getColumnIndex(this._account)));
                    temp_data.setMac(cursor.getString(cursor.getColumnIndex(this._mac)));
                    temp_data.setTaskType(cursor.getString(cursor.getColumnIndex(this._task_type)));
                    list.add(temp_data);
                    cursor.moveToNext();
                }
                cursor.close();
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on no rows or after an exception, so callers never get null from this method.
        return new ArrayList<>();
    }

    /**
     * Reads the error table with the same filters as getTaskDetailInfo(boolean, String[], String),
     * but newest _mtime text first. It also returns an empty list for no rows, for unsupported
     * array lengths and on failure.
     */
    public ArrayList<TaskInfo> getTaskDetailInfoFromErrorTable(boolean isDownload, String[] isComplete, String type) {
        ArrayList<TaskInfo> list;
        int rows_num;
        try {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor;
            // As in the per-file reader, null skips the completion filter. Only the table name and
            // the DESC ordering differ from that method.
            if(isComplete == null)
                cursor = db.rawQuery("select * from " + DB_TASK_ERROR_DETAIL_INFO + " WHERE " + this._task_type + "='" + escape(type) + "' AND " + this._is_download + "='" + String.valueOf(isDownload) + "' ORDER BY " + _mtime + " DESC", null);
            else if(isComplete.length == 2){
                cursor = db.rawQuery("select * from "+ DB_TASK_ERROR_DETAIL_INFO +" WHERE ("+this._is_complete+" ='"+ escape(isComplete[0]) + "' OR "+this._is_complete+" ='"+ escape(isComplete[1]) +"') AND "+this._task_type+"='"+escape(type)+"' AND "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" DESC", null);
            }
            else if(isComplete.length == 1){
                cursor = db.rawQuery("select * from "+ DB_TASK_ERROR_DETAIL_INFO +" WHERE "+this._is_complete+" ='"+ escape(isComplete[0])+"' AND "+this._task_type+"='"+escape(type)+"' AND "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" DESC", null);
            }
            else {
                return new ArrayList<>();
            }
            rows_num = cursor.getCount();
            if(rows_num !=0){
                cursor.moveToFirst();
                list = new ArrayList<>();
                for (int i = 0; i < rows_num; i++) {
                    TaskInfo temp_data = new TaskInfo();
                    temp_data.setTaskId(cursor.getString(cursor.getColumnIndex(this._task_id)));
                    temp_data.setFileName(cursor.getString(cursor.getColumnIndex(this._name)));
                    temp_data.setPath(cursor.getString(cursor.getColumnIndex(this._path)));
                    temp_data.setIsDownload(cursor.getString(cursor.getColumnIndex(this._is_download)));
                    temp_data.setIsComplete(cursor.getString(cursor.getColumnIndex(this._is_complete)));
                    temp_data.setTargetPath(cursor.getString(cursor.getColumnIndex(this._target_path)));
                    temp_data.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(this._progress))));
                    temp_data.setMTime(cursor.getString(cursor.getColumnIndex(this._mtime)));
                    temp_data.setThumbnail(cursor.getString(cursor.getColumnIndex(this._thumbnail)));
                    temp_data.setSize(cursor.getString(cursor.getColumnIndex(this._size)));
                    temp_data.setAccount(cursor.getString(cursor.getColumnIndex(this._account)));
                    temp_data.setMac(cursor.getString(cursor.getColumnIndex(this._mac)));
                    temp_data.setTaskType(cursor.getString(cursor.getColumnIndex(this._task_type)));
                    list.add(temp_data);
                    cursor.moveToNext();
                }
                cursor.close();
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Counts per-file rows for a direction and optional completion values. It fetches the matching
     * rows and returns the cursor's row count, with 0 both for no rows and for any failure.
     */
    public int getCountFromDetailInfoTable(boolean isDownload, String[] isComplete){
        int rows_num;
        try{
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor;
            // A null isComplete counts every row for the direction, whatever its completion state.
            if(isComplete == null)
                cursor = db.rawQuery("select * from "+ DB_TASK_DETAIL_INFO +" WHERE "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" DESC", null);
            else if(isComplete.length == 2){
                cursor = db.rawQuery("select * from "+ DB_TASK_DETAIL_INFO +" WHERE ("+this._is_complete+" ='"+ escape(isComplete[0]) + "' OR "+this._is_complete+" ='"+ escape(isComplete[1]) +"') AND "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" DESC", null);
            }
            else{
                // Any array length other than two lands here and filters on its first element
                // only. An empty array throws inside the try, so the method returns 0.
                cursor = db.rawQuery("select * from "+ DB_TASK_DETAIL_INFO +" WHERE "+this._is_complete+" ='"+ escape(isComplete[0])+"' AND "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" DESC", null);
            }
            // The ORDER BY in these count queries does not change the number of rows returned.
            rows_num = cursor.getCount();
            cursor.close();
            // Zero rows and a failed query both end in the final return 0, so the two cannot be
            // told apart.
            if(rows_num !=0)
                return rows_num;

        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same count as the two-argument form with an extra task type filter. Array lengths are
     * treated the same way: null means no completion filter, two values are joined with OR, and
     * any other length uses only the first.
     */
    public int getCountFromDetailInfoTable(boolean isDownload, String[] isComplete, String type){
        int rows_num;
        try{
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor;
            if(isComplete == null)
                cursor = db.rawQuery("select * from " + DB_TASK_DETAIL_INFO + " WHERE " + this._task_type + "='" + escape(type) + "' AND " + this._is_download + "='" + String.valueOf(isDownload) + "' ORDER BY " + _mtime + " DESC", null);
            else if(isComplete.length == 2){
                cursor = db.rawQuery("select * from "+ DB_TASK_DETAIL_INFO +" WHERE ("+this._is_complete+" ='"+ escape(isComplete[0]) + "' OR "+this._is_complete+" ='"+ escape(isComplete[1]) +"') AND "+this._task_type+"='"+escape(type)+"' AND "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" DESC", null);
            }
            else{
                cursor = db.rawQuery("select * from "+ DB_TASK_DETAIL_INFO +" WHERE "+this._is_complete+" ='"+ escape(isComplete[0])+"' AND "+this._task_type+"='"+escape(type)+"' AND "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" DESC", null);
            }
            rows_num = cursor.getCount();
            cursor.close();
            if(rows_num !=0)
                return rows_num;

        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts rows in the error table with the same direction, completion and task type rules as
     * getCountFromDetailInfoTable(boolean, String[], String), returning 0 for no rows or on
     * failure.
     */
    public int getCountFromErrorTable(boolean isDownload, String[] isComplete, String type){
        int rows_num;
        try{
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor;
            if(isComplete == null)
                cursor = db.rawQuery("select * from " + DB_TASK_ERROR_DETAIL_INFO + " WHERE " + this._task_type + "='" + escape(type) + "' AND " + this._is_download + "='" + String.valueOf(isDownload) + "' ORDER BY " + _mtime + " DESC", null);
            else if(isComplete.length == 2){
                cursor = db.rawQuery("select * from "+ DB_TASK_ERROR_DETAIL_INFO +" WHERE ("+this._is_complete+" ='"+ escape(isComplete[0]) + "' OR "+this._is_complete+" ='"+ escape(isComplete[1]) +"') AND "+this._task_type+"='"+escape(type)+"' AND "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" DESC", null);
            }
            else{
                cursor = db.rawQuery("select * from "+ DB_TASK_ERROR_DETAIL_INFO +" WHERE "+this._is_complete+" ='"+ escape(isComplete[0])+"' AND "+this._task_type+"='"+escape(type)+"' AND "+this._is_download+"='"+String.valueOf(isDownload)+"' ORDER BY "+_mtime+" DESC", null);
            }
            rows_num = cursor.getCount();
            cursor.close();
            if(rows_num !=0)
                return rows_num;

        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Looks up the single per-file row for a direction, path and task id. Because (_path,
     * _task_id) is unique, at most one row can match, so the loop fills one TaskInfo once. It
     * returns null when nothing matches or on failure.
     */
    public TaskInfo getTaskDetailInfoItem(boolean isDownload, String mTaskId, String path) {
        TaskInfo info;
        int rows_num;
        try {
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from "+DB_TASK_DETAIL_INFO+" WHERE "+this._is_download+" ='"+String.valueOf(isDownload)+"' AND "+this._path+" ='"+escape(path)+"' AND "+this._task_id+"='"+escape(mTaskId)+"' ORDER BY "+_mtime+" ASC", null);
            rows_num = cursor.getCount();
            if(rows_num !=0){
                cursor.moveToFirst();
                info = new TaskInfo();
                // Each pass overwrites the same TaskInfo, so if several rows did come back, the
                // one with the greatest _mtime text would be returned.
                for (int i = 0; i < rows_num; i++) {
                    info.setTaskId(cursor.getString(cursor.getColumnIndex(this._task_id)));
                    info.setFileName(cursor.getString(cursor.getColumnIndex(this._name)));
                    info.setPath(cursor.getString(cursor.getColumnIndex(this._path)));
                    info.setIsDownload(cursor.getString(cursor.getColumnIndex(this._is_download)));
                    info.setIsComplete(cursor.getString(cursor.getColumnIndex(this._is_complete)));
                    info.setTargetPath(cursor.getString(cursor.getColumnIndex(this._target_path)));
                    info.setProgress(Integer.parseInt(cursor.getString(cursor.getColumnIndex(this._progress))));
                    info.setMTime(cursor.getString(cursor.getColumnIndex(this._mtime)));
                    info.setThumbnail(cursor.getString(cursor.getColumnIndex(this._thumbnail)));
                    info.setSize(cursor.getString(cursor.getColumnIndex(this._size)));
                    info.setAccount(cursor.getString(cursor.getColumnIndex(this._account)));
                    info.setMac(cursor.getString(cursor.getColumnIndex(this._mac)));
                    info.setTaskType(cursor.getString(cursor.getColumnIndex(this._task_type)));
                    cursor.moveToNext();
                }
                cursor.close();
                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the task row at once, without the queue, so it takes effect even while queued
     * statements are waiting. Its per-file rows are not touched.
     */
    public void removeTaskInfo(String _task_id){
        try {
            SQLiteDatabase db = getWritableDatabase();
            String DELETE_TASK_INFO = "DELETE FROM "+DB_TASK_INFO+" WHERE "+this._task_id+" ='"+escape(_task_id)+"';";
            db.execSQL(DELETE_TASK_INFO);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Immediate delete of one file's row. Note that the parameter order is (task id, path), the
     * reverse of the queued deleteTaskDetailInfo.
     */
    public void removeTaskDetailInfo(String _task_id, String _path){
        try {
            SQLiteDatabase db = getWritableDatabase();
            String DELETE_TASK_DETAIL_INFO = "DELETE FROM "+DB_TASK_DETAIL_INFO+" WHERE "+this._path+" ='"+escape(_path)+"' AND "+this._task_id+" ='"+escape(_task_id)+"';";
            db.execSQL(DELETE_TASK_DETAIL_INFO);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a delete of the task row to the queue; it runs in order with the other queued
     * statements when startTransaction is called.
     */
    public void deleteTaskInfo(String _task_id){
        String statement = "DELETE FROM "+DB_TASK_INFO+" WHERE " + this._task_id + " ='"+escape(_task_id)+"';";
        mStatement.add(statement);
    }

    /**
     * Queued delete of one file's row, taking (path, task id) in that order.
     */
    public void deleteTaskDetailInfo(String _path, String _task_id){
        String statement = "DELETE FROM "+DB_TASK_DETAIL_INFO+" WHERE " + this._path + " ='"+escape(_path)+"' AND "+this._task_id+" ='"+escape(_task_id)+"';";
        mStatement.add(statement);
    }

    /**
     * Queues two deletes, one over the task table and one over the per-file table, each removing
     * every row of the given task type. Both run in the same transaction as the rest of the queue.
     */
    public void deleteInstantUploadTaskInfo(String _task_type){
        String statement = "DELETE FROM "+DB_TASK_INFO+" WHERE " + this._task_type + " ='"+escape(_task_type)+"';";
        mStatement.add(statement);
        String statementDetailInfo = "DELETE FROM "+DB_TASK_DETAIL_INFO+" WHERE " + this._task_type + " ='"+escape(_task_type)+"';";
        mStatement.add(statementDetailInfo);
    }

    /**
     * Queues a delete of every error-table row of the given task type; the task and per-file
     * tables are left unchanged.
     */
    public void deleteTaskFromErrorDB(String _task_type) {
        String statementDetailInfo = "DELETE FROM " + DB_TASK_ERROR_DETAIL_INFO + " WHERE " + this._task_type + " ='" + escape(_task_type) + "';";
        mStatement.add(statementDetailInfo);
    }
}
