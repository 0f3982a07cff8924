/*
 * Sets up MainActivity's paths and the shared context holder when the process starts, before any
 * activity runs, and hands out one LayoutParams object shared by every caller.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Application;
import android.view.WindowManager;

public class StudentDictApplication extends Application
{
    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    public WindowManager.LayoutParams getLayoutParams()
    {
        return layoutParams;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        MainActivity.initPaths(this);
        AppContextHolder.getInstance().init(this);
    }
}
