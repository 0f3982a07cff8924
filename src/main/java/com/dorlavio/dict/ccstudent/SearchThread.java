/*
 * Background thread that runs one prefix search on the word database and posts the results to
 * MainActivity's uiHandler. It picks the query by whether the keyword has multibyte characters,
 * and opens the database through the activity. If the query fails, it rebuilds the database file
 * from the bundled asset and retries once. Matching rows are posted as SearchResultItems in 1002;
 * if the first row's word equals the keyword, 1003 follows. The database is closed before the
 * thread ends.
 */
package com.dorlavio.dict.ccstudent;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

class SearchThread extends Thread
{
    final MainActivity activity;

    private final String keyword;

    SearchThread(MainActivity activity, String keyword)
    {
        this.activity = activity;
        this.keyword = keyword;
    }

    @Override
    public void run()
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        String sql;
        String[] args;

        if (CcStudentUtils.hasMultibyteChars(this.keyword))
        {
            sql = "select * from table_word where j like ?";
            sql += " ORDER BY _id";
            args = new String[] { this.keyword + "%" };
        }
        else
        {
            sql = "select * from table_word where y like ? or ysq like ? or ys = ?";
            sql += " ORDER BY _id";
            // Example: keyword ma gives the args ma%, ma%, ma, so y and ysq match by prefix and ys
            // matches only exactly.
            args = new String[] { this.keyword + "%", this.keyword + "%",
                    this.keyword };
        }

        boolean restored = false;

        db = this.activity.openDatabase();

        try
        {
            cursor = db.rawQuery(sql, args);
        }
        catch (Exception e0)
        {
            // the database looks broken: restore it from the assets and retry
            final File file = new File(MainActivity.databasePath);
            if (file.exists() && file.isFile())
            {
                CcStudentUtils.deleteFile(file);
            }

            CcStudentUtils.decryptAssetToFile(this.activity.getAssets(),
                    "cc_student_20150121.res",
                    "cc_student_20150121.res");

            restored = true;
        }

        if (restored)
        {
            // the old connection still reads the deleted file
            this.activity.closeDatabase(db);
            db = this.activity.openDatabase();
            try
            {
                cursor = db.rawQuery(sql, args);
            }
            catch (Exception e1)
            {
                // A second failure restores the file again but leaves cursor null, so nothing is
                // posted for this search.
                final File file = new File(MainActivity.databasePath);
                if (file.exists() && file.isFile())
                {
                    CcStudentUtils.deleteFile(file);
                }

                CcStudentUtils.decryptAssetToFile(this.activity.getAssets(),
                        "cc_student_20150121.res",
                        "cc_student_20150121.res");
            }
        }

        if (cursor != null)
        {
            final ArrayList<SearchResultItem> items = new ArrayList<SearchResultItem>();

            boolean matched = false;

            if (cursor.moveToFirst())
            {
                // only the first row is checked for an exact match
                matched = this.keyword.equals(cursor.getString(1));
                do
                {
                    final int index = cursor.getInt(0);
                    final String word = cursor.getString(1);

                    // Column 0 is the row id, kept as a string, and column 1 is the word; rows
                    // arrive in _id order.
                    items.add(new SearchResultItem(word, String.valueOf(index)));
                }
                while (cursor.moveToNext());
            }

            cursor.close();

            // 1002 is sent even when no rows matched, so the screen switches to its empty state.
            // It is queued before 1003 on the same handler, so the list refreshes before the
            // detail opens.
            final Message msg = this.activity.uiHandler.obtainMessage(
                    1002, items);
            this.activity.uiHandler.sendMessage(msg);

            if (matched)
            {
                final Message msgFind = this.activity.uiHandler
                        .obtainMessage(
                                1003,
                                this.keyword);
                this.activity.uiHandler.sendMessage(msgFind);
            }
        }

        this.activity.closeDatabase(db);
    }
}
