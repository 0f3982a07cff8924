/*
 * Stand-in for the stroke provider app (com.fennolor.strokeprovider), another program that can't
 * be had: it answers content://com.fennolor.strokeprovider/stroke/ from a small table of plain
 * glyphs that it fills when it is created. Each row is one stroke of the character in "code": a
 * start point (x, y) inside its outline, and the outline as a closed polygon on the 267x267 grid,
 * packed as little-endian 16-bit x,y pairs. Type 1 strokes are drawn in the highlight colour.
 */
package com.fennolor.strokeprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class StrokeProvider extends ContentProvider {
    /** Character, then per stroke: type, start x, start y, outline x,y pairs. */
    private static final Object[][] GLYPHS = {
            { "人",
                    new int[] { 0, 100, 130, 130, 40, 142, 46, 72, 222, 60, 216 },
                    new int[] { 0, 176, 166, 134, 112, 144, 104, 216, 220, 206, 228 } },
            { "大",
                    new int[] { 0, 130, 97, 40, 90, 227, 90, 227, 105, 40, 105 },
                    new int[] { 0, 81, 160, 126, 20, 141, 20, 60, 240, 46, 232 },
                    new int[] { 1, 180, 168, 138, 112, 150, 100, 226, 230, 212, 240 } },
            { "中",
                    new int[] { 0, 67, 135, 60, 90, 75, 90, 75, 180, 60, 180 },
                    new int[] { 0, 150, 97, 75, 90, 205, 90, 205, 180, 190, 180, 190, 105, 75, 105 },
                    new int[] { 0, 130, 172, 75, 165, 190, 165, 190, 180, 75, 180 },
                    new int[] { 1, 133, 60, 126, 20, 141, 20, 141, 250, 126, 250 } },
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table stroke (code text, strokeindex integer, strokename text, x integer, y integer,"
                + " type integer, endAngle integer, outline blob)");
        for (Object[] glyph : GLYPHS) {
            for (int i = 1; i < glyph.length; i++) {
                int[] stroke = (int[]) glyph[i];
                ContentValues row = new ContentValues();
                row.put("code", (String) glyph[0]);
                row.put("strokeindex", i - 1);
                row.put("strokename", "stroke" + i);
                row.put("type", stroke[0]);
                row.put("x", stroke[1]);
                row.put("y", stroke[2]);
                row.put("endAngle", 0);
                row.put("outline", outline(stroke));
                db.insert("stroke", null, row);
            }
        }
        return true;
    }

    /** The outline's points from index 3 on, closed by repeating the first point. */
    private static byte[] outline(int[] stroke) {
        int points = (stroke.length - 3) / 2 + 1;
        byte[] blob = new byte[points * 4];
        for (int p = 0; p < points; p++) {
            int index = 3 + (p % (points - 1)) * 2;
            blob[p * 4] = (byte) stroke[index];
            blob[p * 4 + 1] = (byte) (stroke[index] >> 8);
            blob[p * 4 + 2] = (byte) stroke[index + 1];
            blob[p * 4 + 3] = (byte) (stroke[index + 1] >> 8);
        }
        return blob;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("stroke", projection, selection, selectionArgs, null, null, "strokeindex");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
