/*
 * Loads the stroke data of one glyph from a content provider: each returned row becomes one stroke
 * with a start point, a type and an outline decoded from a blob of 16-bit coordinate pairs.
 * loadGlyph first hands every point of the previous glyph back to a pool through recyclePoints,
 * and takes points from that pool before allocating. The getters return the loader's own array and
 * lists, which the next loadGlyph empties and refills, so callers must be done with them first.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StrokeLoader {
    Activity activity;
    /**
     * Outline vertices per stroke; slots at and past strokeCount may hold empty lists left from
     * earlier glyphs.
     */
    List<StrokePoint>[] strokes;
    /**
     * Stroke slots; the strokes array doubles when a glyph has more rows.
     */
    int maxStrokes = 30;
    int strokeCount;
    List<StrokePoint> pointPool;
    List<StrokePoint> startPoints;
    List<Integer> strokeTypes;

    public StrokeLoader(Activity activity){
        this.activity=activity;
        strokes=new ArrayList[maxStrokes];
        startPoints=new ArrayList<>();
        strokeTypes=new ArrayList<>();
        pointPool=new ArrayList<>();
    }

    /**
     * Returns true when at least one row was read; sortOrder is null, so strokes keep the row
     * order the provider returns.
     */
    protected boolean loadGlyph(String unicodeFontKey) {
        recyclePoints();
        // 转义单引号，防止查询条件被注入
        String safeKey = unicodeFontKey == null ? null : unicodeFontKey.replace("'", "''");
        // A null key ends up as the text null inside the quotes, through string concatenation.
        String filterClause = "code='" + safeKey + "'";
        strokeCount=0;
        Uri contentUri = Uri.parse("content://com.fennolor.strokeprovider/stroke/");
        String[] fields = new String[]{
                "strokeindex",
                "strokename",
                "x",
                "y",
                "type",
                "endAngle",
                "outline"
        };
        Cursor strokeCursor = activity.getContentResolver().query(contentUri, fields, filterClause, null, null);
        try {
            // False when the query yields no cursor or no rows; the cursor is closed on every path.
            if (strokeCursor != null && strokeCursor.moveToFirst()) {
                final int fieldCount = fields.length;
                int[] fieldIndex = new int[fieldCount];
                for (int i = 0; i < fieldCount; ++i) {
                    fieldIndex[i] = strokeCursor.getColumnIndex(fields[i]);
                }
                do {
                    // Four bytes per vertex, x then y, each little-endian; the loop reads
                    // offset+3, so a blob length that is not a multiple of four fails.
                    byte[] pointBlob = strokeCursor.getBlob(fieldIndex[6]);
                    final int blobLength = pointBlob.length;
                    // When all slots are full the array doubles, e.g. the 31st row grows it from
                    // 30 to 60, keeping existing lists and padding with nulls.
                    if (strokeCount == maxStrokes) {
                        maxStrokes *= 2;
                        strokes = Arrays.copyOf(strokes, maxStrokes);
                    }
                    // Lists from earlier glyphs are reused; recyclePoints has already emptied
                    // them.
                    if (strokes[strokeCount] == null) {
                        strokes[strokeCount] = new ArrayList<>();
                    }
                    StrokePoint startPoint;
                    if(pointPool.size()>0) {
                        startPoint=pointPool.get(0);
                        pointPool.remove(0);
                    }else{
                        startPoint=new StrokePoint();
                    }
                    // Start x and y come from their own columns, not from the blob.
                    startPoint.posX = (short) strokeCursor.getInt(fieldIndex[2]);
                    startPoint.posY = (short) strokeCursor.getInt(fieldIndex[3]);
                    startPoints.add(startPoint);
                    int type=strokeCursor.getInt(fieldIndex[4]);
                    strokeTypes.add(type);
                    for (int offset = 0; offset < blobLength; offset += 4) {
                        StrokePoint currentPoint;
                        if(pointPool.size()>0) {
                            currentPoint=pointPool.get(0);
                            pointPool.remove(0);
                        }else{
                            currentPoint=new StrokePoint();
                        }
                        // Bytes 0x10, 0x01 give 0x10 + (0x01 << 8) = 272; the short cast turns
                        // values of 0x8000 and above negative.
                        currentPoint.posX = (short) ((pointBlob[offset] & 0xFF) + ((pointBlob[offset + 1] & 0xFF) << 8));
                        currentPoint.posY = (short) ((pointBlob[offset + 2] & 0xFF) + ((pointBlob[offset + 3] & 0xFF) << 8));
                        strokes[strokeCount].add(currentPoint);
                    }
                    strokeCount++;
                } while (strokeCursor.moveToNext());
                return true;
            }
            return false;
        } finally {
            if (strokeCursor != null) {
                strokeCursor.close();
            }
        }
    }

    List<StrokePoint>[] getStrokes(){
        return strokes;
    }

    int getStrokeCount(){
        return strokeCount;
    }

    List<StrokePoint> getStartPoints(){
        return startPoints;
    }

    List<Integer> getStrokeTypes(){
        return strokeTypes;
    }

    /**
     * Returns the points of all maxStrokes slots to the pool and clears the stroke types.
     */
    void recyclePoints(){
        strokeTypes.clear();
        // loadGlyph grows maxStrokes and strokes together, so this loop reaches every slot.
        for(int i=0;i< maxStrokes;i++){
            if(strokes[i]!=null){
                for(int count=strokes[i].size();count>0;count--){
                    StrokePoint point=strokes[i].get(0);
                    strokes[i].remove(0);
                    pointPool.add(point);
                }
            }
        }

        for(int count=startPoints.size();count>0;count--){
            StrokePoint point=startPoints.get(0);
            startPoints.remove(0);
            pointPool.add(point);
        }

    }
}
