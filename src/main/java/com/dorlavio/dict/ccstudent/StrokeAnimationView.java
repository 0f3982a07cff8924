/*
 * Animates writing a character stroke by stroke: each stroke's outline polygon is flood-filled
 * pixel by pixel from its start point into an offscreen bitmap, which onDraw scales onto a white
 * field with a dashed centre cross and a border. setStrokeData stages outlines, start points and
 * types and flags a reset; the thread from startAnimation calls stepAnimation every 10 ms and
 * posts an invalidate, pausing longer after a stroke completes. expandFrontier takes one pixel
 * from a breadth-first queue, paints it and queues unvisited neighbours that isInsideStroke places
 * within the outline. StrokePoint objects move between that queue and a pool to avoid new
 * allocations.
 */
package com.dorlavio.dict.ccstudent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StrokeAnimationView extends View implements Runnable {

    /**
     * Outline coordinates use a 267-unit grid and are doubled by scaleStrokes to match the
     * 534-pixel bitmap.
     */
    public static int gridWidth=267;
    public static int gridHeight=267;
    public static int scale=2;
    /**
     * Computed once when the class loads, so changing gridWidth, gridHeight or scale later does
     * not update these.
     */
    public static int scaledWidth=gridWidth*scale;
    public static int scaledHeight=gridHeight*scale;
    public static int lineWidth=3;
    public static int pathColor=0xFF0033A6;
    /**
     * Pen colour for strokes whose type is 1; all other types use pathColor.
     */
    public static int highlightColor=0xFF008EE1;
    /**
     * Inset in pixels on each side where onDraw places the bitmap in the view.
     */
    public static int margin=10;


    List<StrokePoint> startPoints;
    List<Integer> strokeTypes;
    /**
     * Outline polygons of the data in use, one vertex list per stroke; null until the first reset,
     * which keeps stepAnimation idle.
     */
    List<StrokePoint>[] activeGroups;
    /**
     * Breadth-first frontier of pixels still to paint for the current stroke.
     */
    List<StrokePoint> pendingPoints;
    /**
     * Spare StrokePoint objects taken before allocating, refilled as frontier pixels are painted.
     */
    List<StrokePoint> pointPool;
    List<StrokePoint> currentStrokes;
    int totalStrokes;
    /**
     * Index of the next stroke to start; once it reaches totalStrokes and the frontier is empty,
     * the animation finishes.
     */
    int strokeIndex;
    /**
     * Written by setStrokeData on the caller's thread and read by the animation thread, hence
     * volatile.
     */
    volatile boolean needsReset;
    int stepCount;
    int penColor;
    boolean finished;
    Paint strokePaint;
    /**
     * Per-pixel marks indexed [x][y], cleared before each stroke so a pixel is queued at most once
     * per stroke.
     */
    byte[][] visited;
    /**
     * Offsets of the eight neighbours as {dx, dy}, used by expandFrontier.
     */
    int[][] directions =
            {   {-1, -1}, {0, -1}, {1, -1},
                {-1,  0},          {1,  0},
                {-1,  1}, {0,  1}, {1,  1}
            };
    boolean bitmapReady;
    Bitmap fillBitmap;
    Canvas fillCanvas;
    int bitmapWidth;
    int bitmapHeight;
    /**
     * Used as the number of pixels painted per step while a stroke fills, not as a time;
     * setSpeedLevel picks it from speedTable.
     */
    int drawDelay;
    int[] speedTable;
    int minSpeedDelay;
    int defaultSpeed;
    int maxSpeedDelay;
    Thread animationThread=null;
    volatile boolean running=false;
    int borderColor=0xFF7F7F7F;
    int gridColor=0xFF7F7F7F;
    /**
     * Milliseconds slept after an ordinary step; strokePauseDelay is slept after a step that
     * completes a stroke.
     */
    int idleDelay;
    int defaultIdleDelay;
    int strokePauseDelay;
    /**
     * Staged by setStrokeData and copied into the active fields by the next stepAnimation reset.
     */
    List<StrokePoint>[] strokeGroups;
    int strokeCount;
    List<StrokePoint> pendingStartPoints;
    List<Integer> pendingStrokeTypes;
    int gridOffsetX;
    int gridOffsetY;

    public StrokeAnimationView(Context context) {
        super(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        strokePaint = new Paint();
        minSpeedDelay=10;
        defaultSpeed=60;
        maxSpeedDelay=100;
        speedTable=new int[]{5,10,20,30,40,50,60,70,80,90,100,120,140,160,180,200,230,250,280,320,350};
        activeGroups =null;
        stepCount=0;
        strokeIndex =0;
        needsReset =false;
        penColor=Color.BLUE;
        finished=false;
        bitmapWidth=scaledWidth;
        bitmapHeight=scaledHeight;
        bitmapReady=false;
        gridOffsetX=40;
        gridOffsetY=20;
        defaultIdleDelay=10;
        strokePauseDelay=500;
        pendingPoints=new ArrayList<>();
        pointPool=new ArrayList<>();
        visited=new byte[bitmapWidth][bitmapHeight];
        drawDelay=defaultSpeed;
        idleDelay=defaultIdleDelay;
    }

    /**
     * Doubles every start point and the vertices of the first strokeCount outlines in place,
     * changing the caller's objects, so the same data must not be passed twice. A vertex at (100,
     * 40) becomes (200, 80).
     */
    private void scaleStrokes(int strokeCount) {
        for(StrokePoint point:pendingStartPoints){
            point.posX*=scale;
            point.posY*=scale;
        }
        for(int i=0;i<strokeCount;i++) {
            for (StrokePoint point : strokeGroups[i]) {
                point.posX *= scale;
                point.posY *= scale;
            }
        }
    }

    public void startAnimation(){
        running=true;
        animationThread=new Thread(this);
        animationThread.start();
    }

    /**
     * Paints the oldest frontier pixel and queues each of its eight neighbours that lies in the
     * bitmap, is unmarked and falls inside the outline; marking a neighbour as it is queued keeps
     * other pixels from queuing it again.
     */
    void expandFrontier(int penColor, List<StrokePoint> strokePoints){
        if(pendingPoints.size()==0) {
            return;
        }
        StrokePoint startPoint=pendingPoints.get(0);
        pendingPoints.remove(0);
        int drawX=startPoint.posX;
        int drawY=startPoint.posY;
        fillBitmap.setPixel(drawX, drawY, penColor);
        StrokePoint current=new StrokePoint();
        for(int dir=0;dir<8;dir++)
        {
            current.posX=startPoint.posX;current.posY=startPoint.posY;
            current.posX+=directions[dir][0];
            current.posY+=directions[dir][1];
            if(current.posX>=0 && current.posX<bitmapWidth && current.posY>=0 && current.posY<bitmapHeight)
            {
                if (visited[current.posX][current.posY] == 0) {
                    if (isInsideStroke(current, strokePoints,strokePoints.size())) {
                        visited[current.posX][current.posY] = 1;
                        StrokePoint point;
                        if(pointPool.size()>0) {
                            point = pointPool.get(0);
                            pointPool.remove(0);
                        }else{
                            point=new StrokePoint();
                        }
                        point.posX=current.posX;
                        point.posY=current.posY;
                        pendingPoints.add(point);
                    }
                }
            }

        }
        // Back to the pool only now, so no neighbour reuses it while its directions are checked.
        pointPool.add(startPoint);
    }

    /**
     * The dashed centre lines stop 8 pixels short of the edges; reset() drops the dash effect so
     * the border is solid, and each border line is centred 4 pixels in, so its 8-pixel width spans
     * from the edge inward.
     */
    void drawGrid(Canvas canvas){
        Paint framePaint=new Paint();
        framePaint.setStyle(Paint.Style.STROKE);
        Rect bounds=canvas.getClipBounds();

        DashPathEffect dashPath = new DashPathEffect(new float[]{10, 10, 10, 10}, 1);

        framePaint.setColor(gridColor);

        framePaint.setStrokeWidth(5);
        framePaint.setPathEffect (dashPath);
        canvas.drawLine(8, bounds.bottom / 2, bounds.right - 1 - 8, bounds.bottom / 2, framePaint);
        canvas.drawLine(bounds.right / 2, 8, bounds.right / 2, bounds.bottom - 8, framePaint);

        framePaint.reset();

        framePaint.setColor(borderColor);

        framePaint.setStrokeWidth(8);
        canvas.drawLine(4, 0, 4, bounds.bottom - 1, framePaint);
        canvas.drawLine(0, 4, bounds.right - 1, 4, framePaint);
        canvas.drawLine(bounds.right - 4, 0, bounds.right - 4, bounds.bottom - 1, framePaint);
        canvas.drawLine(0, bounds.bottom - 4, bounds.right - 1, bounds.bottom - 4, framePaint);
    }

    /**
     * groups, startPts and types are indexed by stroke; count must not exceed groups.length or
     * startPts.size().
     */
    void setStrokeData(List<StrokePoint>[] groups, int count, List<StrokePoint> startPts, List<Integer> types){
        strokeGroups=groups;
        strokeCount=count;
        pendingStartPoints=startPts;
        pendingStrokeTypes=types;
        scaleStrokes(count);
        // The running animation takes the new data at its next step, once it is scaled, so the
        // thread does not see half-changed fields.
        needsReset=true;
    }

    boolean samePoint(StrokePoint a, StrokePoint b){
        if(a==null||b==null) return false;
        return (a.posX==b.posX && a.posY==b.posY);
    }


    /**
     * Ray-casting test: counts crossings of the outline with a ray from point toward larger x, and
     * an odd count means inside. A point exactly on a vertex or edge returns true at once.
     * strokeCount here is the vertex count and shadows the field.
     */
    boolean isInsideStroke(StrokePoint point, List<StrokePoint> strokePoints, int strokeCount)
    {
        if(strokePoints==null || strokeCount<=0)
        {
            return false;
        }
        // A closing vertex equal to the first is dropped so the last edge is not counted twice; a
        // single vertex matches only the same point.
        if(strokeCount>=2) {
            StrokePoint head = strokePoints.get(0);
            StrokePoint tail = strokePoints.get(strokeCount - 1);
            if(samePoint(head,tail)){
                strokeCount--;
            }
        }

        if(strokeCount==1){
            return samePoint(point,strokePoints.get(0));
        }

        int intersectCount=0;

        StrokePoint lastPoint=strokePoints.get(strokeCount-1);
        for(int i=0;i<strokeCount;i++){
            StrokePoint currentPoint=strokePoints.get(i);
            int lowerY=Math.min(lastPoint.posY,currentPoint.posY);
            int higherY=Math.max(lastPoint.posY,currentPoint.posY);
            // Horizontal edges never cross a horizontal ray; lastPoint still advances so the next
            // edge starts here.
            if(lowerY==higherY){
                lastPoint=currentPoint;
                continue;
            }
            do{
                if(point.posY<lowerY){
                    break;
                }
                if(point.posY>higherY){
                    break;
                }
                // A ray through an edge's end vertex is handled when that vertex is lastPoint of
                // the next edge, so each vertex is judged once.
                if(point.posY==currentPoint.posY){
                    break;
                }


                // The ray passes through vertex lastPoint. It adds a crossing only if the vertex
                // before it (skipping one horizontal neighbour) and currentPoint lie on opposite
                // sides of the ray; a vertex the ray only touches adds none.
                if(point.posY==lastPoint.posY)
                {
                    if(point.posX==lastPoint.posX){
                        return true;
                    }
                    if(point.posX>lastPoint.posX){
                        break;
                    }
                    int priorIndex=(((i-2+strokeCount)%strokeCount));
                    StrokePoint priorPoint=strokePoints.get(priorIndex);
                    if(priorPoint.posY==lastPoint.posY){
                        priorPoint=strokePoints.get(((priorIndex-1+strokeCount)%strokeCount));
                    }
                    lowerY=Math.min(currentPoint.posY,priorPoint.posY);
                    higherY=Math.max(currentPoint.posY,priorPoint.posY);
                    if(point.posY>lowerY && point.posY<higherY){
                        intersectCount++;
                    }
                    break;
                }
                // Vertical edge: its x is the crossing point, with no division needed.
                if(lastPoint.posX==currentPoint.posX)
                {
                    if(point.posX==lastPoint.posX){
                        return true;
                    }
                    if(point.posX<lastPoint.posX){
                        intersectCount++;
                    }
                    break;
                }
                // x of the edge at point.posY, truncated to int. For lastPoint (0,0), currentPoint
                // (4,8) and point (1,4): ((0-4)*4 - 0)/(0-8) = 2, and 1 < 2 counts a crossing.
                int gridX=(int)((((float)(lastPoint.posX-currentPoint.posX))*point.posY-(lastPoint.posX*currentPoint.posY-currentPoint.posX*lastPoint.posY))/(((lastPoint.posY-currentPoint.posY)*1.0f)));
                if(point.posX==gridX){
                    return true;
                }
                if(point.posX<gridX){
                    intersectCount++;
                }
            }while(false);
            lastPoint=currentPoint;
        }
        return ((intersectCount&0x01)>0);
    }


    /**
     * Advances one tick and returns true only when this tick emptied the frontier, which run turns
     * into the long strokePauseDelay pause. A tick either fills the current stroke by up to
     * drawDelay pixels, seeds the next stroke, or, after the last stroke, marks the animation
     * finished.
     */
    boolean stepAnimation(){
        // Adopting staged data restarts from the first stroke and clears finished so run keeps
        // stepping.
        if(needsReset){
            stepCount=0;
            strokeIndex =0;
            activeGroups =strokeGroups;
            totalStrokes=strokeCount;
            startPoints =pendingStartPoints;
            strokeTypes =pendingStrokeTypes;
            needsReset=false;
            finished=false;
        }
        if(activeGroups ==null){
            return false;
        }
        if(strokeIndex !=totalStrokes || pendingPoints.size()!=0) {
            strokePaint.setColor(penColor);
            strokePaint.setAntiAlias(true);//设置画笔抗锯齿

            //第一次进入动画时初始化
            if(stepCount==0 && strokeIndex ==0) {
                if(!bitmapReady) {
                    fillBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    fillCanvas = new Canvas(fillBitmap);
                    bitmapReady=true;
                }
                fillBitmap.eraseColor(0);
            }
            if(pendingPoints.size()>0){
                // Up to drawDelay pixels per tick: at speed level 3 that is 30 pixels every
                // idleDelay of 10 ms.
                for(int i=drawDelay;i>0;i--){
                    expandFrontier(penColor,currentStrokes);
                    if(pendingPoints.size()==0){
                        return true;
                    }
                }
                return false;
            }
            // Frontier empty: start stroke strokeIndex by picking its colour and seeding its start
            // point.
            currentStrokes=activeGroups[ strokeIndex];

            penColor=pathColor;
            if(strokeTypes!=null && strokeIndex >=0 && strokeIndex <strokeTypes.size()){
                int strokeType=strokeTypes.get(strokeIndex);
                if(strokeType==1){
                    penColor=highlightColor;
                }else{
                    penColor=pathColor;
                }
            }
            StrokePoint strokePoint=startPoints.get(strokeIndex);

            StrokePoint currentPoint;
            if(pointPool.size()>0){
                currentPoint=pointPool.get(0);
                pointPool.remove(0);
            }else{
                currentPoint=new StrokePoint();
            }
            currentPoint.posX=strokePoint.posX;
            currentPoint.posY=strokePoint.posY;
            pendingPoints.clear();
            pendingPoints.add(currentPoint);
            // visited is reset in full before each stroke, since the previous stroke's marks would
            // block pixels that this outline shares.
            for(int i=0;i<bitmapWidth;i++)
            {
                for(int k=0;k<bitmapHeight;k++) {
                    visited[i][k] = 0;
                }
            }
            // This first expansion paints the start point in the same tick; the rest fills in
            // later ticks.
            expandFrontier(penColor,currentStrokes);
            if(strokeIndex >0) {
                drawPreviousStroke(fillCanvas,strokeIndex -1);
            }
            stepCount++;
            strokeIndex++;

        }else{
            drawPreviousStroke(fillCanvas,strokeIndex -1);
            finished=true;
        }
        return false;
    }

    private void drawPreviousStroke(Canvas canvas, int strokeIndex) {
    }

    /**
     * Requires a prior startAnimation, as it joins animationThread; an interrupt during join is
     * ignored and the join retried, so this returns only after run has exited.
     */
    public void stopAnimation(){
        running=false;
        while(true) {
            try {
                animationThread.join();
            }catch(InterruptedException e){
                continue;
            }
            break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas){
        if(canvas==null)return;

        canvas.drawColor(Color.WHITE);
        drawGrid(canvas);

        if(fillBitmap==null||strokePaint==null){
            return;
        }

        // The 534-pixel bitmap is scaled into the view less margin on each side; strokePaint
        // carries the anti-aliasing set in stepAnimation.
        Rect src=new Rect(0,0,bitmapWidth, bitmapHeight);
        Rect dst=new Rect(margin,margin,getWidth()-margin, getHeight()-margin);
        canvas.drawBitmap(fillBitmap,src,dst, strokePaint);

    }

    /**
     * When finished is seen, the loop clears running but still completes this pass, so the final
     * frame is posted before the thread ends.
     */
    @Override
    public void run() {
        while(running){
            if (finished) {
                running=false;
            }
            boolean longDelay=stepAnimation();
            postInvalidate();
            try {
                Thread.sleep(longDelay?strokePauseDelay:idleDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Levels 0 to 20 index speedTable, from 5 to 350 pixels per tick; out-of-range levels leave
     * the speed unchanged.
     */
    public void setSpeedLevel(int level) {
        if(level<0 || level>20)return;
        drawDelay=speedTable[level];
    }
}
