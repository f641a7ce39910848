/*
 * Checks ServerListDB's table rule that a row with an existing MAC address and account replaces
 * the old one, while another account on the same MAC gets its own row. Three direct inserts should
 * therefore leave two rows. Sorting by account puts admin first, and its name must be the later
 * one.
 */
package com.velveza.library.login;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerListDBTest {

    private static ContentValues row(String mac, String account, String name) {
        ContentValues v = new ContentValues();
        v.put("_macAddr", mac);
        v.put("_account", account);
        v.put("_name", name);
        return v;
    }

    @Test
    public void savingTheSameNasAccountAgainReplacesItsRow() {
        // Opening the helper's writable database creates its table in the Robolectric
        // application's storage.
        SQLiteDatabase db = new ServerListDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("SERVER_LIST_TABLE", null, row("00:11:22:33:44:55", "admin", "old name"));
        db.insert("SERVER_LIST_TABLE", null, row("00:11:22:33:44:55", "admin", "new name"));
        db.insert("SERVER_LIST_TABLE", null, row("00:11:22:33:44:55", "guest", "guest name"));

        Cursor c = db.query("SERVER_LIST_TABLE", new String[]{"_account", "_name"}, null, null, null, null, "_account");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("admin", c.getString(0));
        assertEquals("new name", c.getString(1));
        c.close();
    }
}
