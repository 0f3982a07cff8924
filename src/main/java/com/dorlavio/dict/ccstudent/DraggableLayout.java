/*
 * A RelativeLayout shown as a floating window, dragged with the finger by moving its window. Every
 * move or lift sets the window's x and y from the raw screen point minus the first touch offset. A
 * gesture that never moves more than 2 px on either axis counts as a tap. A tap vibrates for half
 * a second and then sends message 1 to the handler it was given.
 */
package com.dorlavio.dict.ccstudent;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class DraggableLayout extends RelativeLayout {
    private final WindowManager windowManager;  
    /**
     * The params object comes from the application and is changed in place on each drag.
     */
    private final WindowManager.LayoutParams layoutParams;  
    private float downX;
    private float downY;
    private float rawX;
    private float rawY;
    private String text = "";
    
    private final Handler handler;
    
    private int moved;
    private int mode = 0; 
    
    public DraggableLayout(Context context, Handler handler) {
        super(context);
        windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = ((StudentDictApplication) getContext().getApplicationContext()).getLayoutParams();
        this.handler = handler;
    }

    private void vibrateAndNotify() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);
        // Message 1 is sent after the half-second vibration, so the two do not overlap.
        handler.sendEmptyMessageDelayed(1, 500);    // 延时0.5秒
    }

    private void updatePosition() {
        // Example: a raw x of 300 and a touch-down x of 40 inside the view give a window x of 260,
        // which keeps the touched point under the finger.
        layoutParams.x = (int) (rawX - downX);
        layoutParams.y = (int) (rawY - downY);
        windowManager.updateViewLayout(this,layoutParams);
    }
    
    public void setContent(String query, int mode) {
    	this.text = query;
    	this.mode = mode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        rawY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // The flag is reset on each new press, so a drag in an earlier gesture does not
                // block a later tap.
                moved = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                updatePosition();
                int dX = (int)(event.getX() - downX);
                int dY = (int)(event.getY() - downY);
                // A move counts as a drag when either axis exceeds 2 px.
                if ((dX>2 || dX<-2) || (dY>2 || dY<-2)) {
                    moved = 1;  // 表示拖动了屏浮动窗口
                }
                break;

            case MotionEvent.ACTION_UP:
                updatePosition();
                downX = downY = 0;
                // A lift with moved still 0 is a tap; any earlier move past 2 px stops the
                // vibration and the message.
                if (moved == 0) {   // 是否拖动过屏幕
                    vibrateAndNotify();
                }
                break;

                default:
                    break;
        }
        return true;
    }
    
}
