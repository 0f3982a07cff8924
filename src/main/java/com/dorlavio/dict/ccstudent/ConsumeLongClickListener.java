/*
 * Returning true marks every long click as handled, so the view skips its default long-press
 * handling, such as a context menu.
 */
package com.dorlavio.dict.ccstudent;

import android.view.View;

class ConsumeLongClickListener implements View.OnLongClickListener
{
    final MainActivity activity;

    ConsumeLongClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v)
    {
        return true;
    }
}
