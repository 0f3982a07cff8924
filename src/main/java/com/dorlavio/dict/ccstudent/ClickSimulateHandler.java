/*
 * Performs actions on MainActivity's content web view when messages arrive, keyed by msg.what.
 * Message 1 synthesizes two taps at (5, 5) in the web view's coordinates, each a down event
 * followed by an up event, with a 100 ms sleep between them. Message 2 opens the web view's find
 * dialog with the String in obj as the search text. Any other code goes to the base Handler.
 */
package com.dorlavio.dict.ccstudent;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

class ClickSimulateHandler extends Handler
{
    final MainActivity activity;

    ClickSimulateHandler(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case 1:
        {
            // simulate two taps near the top-left corner of the web view
            MotionEvent downEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN,
                    5, 5, 0);
            MotionEvent upEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP,
                    5, 5, 0);

            this.activity.contentWebView.dispatchTouchEvent(downEvent);
            this.activity.contentWebView.dispatchTouchEvent(upEvent);

            try
            {
                // The sleep blocks the thread this handler's looper runs on for 100 ms, so nothing
                // else queued there runs between the two taps.
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN,
                    5, 5, 0);

            upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP,
                    5, 5, 0);

            this.activity.contentWebView.dispatchTouchEvent(downEvent);
            this.activity.contentWebView.dispatchTouchEvent(upEvent);
            break;
        }
        case 2:
            // The false argument keeps the soft keyboard from opening along with the find dialog.
            this.activity.contentWebView.showFindDialog((String) msg.obj, false);
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
