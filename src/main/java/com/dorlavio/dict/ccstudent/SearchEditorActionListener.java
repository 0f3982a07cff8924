/*
 * Runs the main search when the keyboard's search action fires, and consumes only that action;
 * other actions return false and get the default handling.
 */
package com.dorlavio.dict.ccstudent;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener
{
    final MainActivity activity;

    SearchEditorActionListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean consume = false;

        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            this.activity.performSearch();
            consume = true;
        }

        return consume;
    }
}
