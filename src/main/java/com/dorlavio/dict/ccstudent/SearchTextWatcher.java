/*
 * Turns edits to the search field into search messages (1001) on uiHandler, debounced by removing
 * any message still pending first.
 */
package com.dorlavio.dict.ccstudent;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher
{
    final MainActivity activity;

    SearchTextWatcher(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // The comparison uses trimmed text, so typing a trailing space ("ma" to "ma ") posts
        // nothing; currentInput must be non-null.
        if (!this.activity.currentInput.equals(editable.toString().trim()))
        {
            // Dropping the queued 1001 means a burst of typing yields one search, 500 ms after the
            // last change.
            this.activity.uiHandler.removeMessages(1001);

            this.activity.currentInput = editable.toString().trim();
            final Message msg = this.activity.uiHandler.obtainMessage(
                    1001,
                    this.activity.currentInput);
            // search after a short delay while typing, at once otherwise
            if (this.activity.searchInput.isEnabled())
            {
                this.activity.uiHandler
                        .sendMessageDelayed(msg, 500);
            }
            else
            {
                this.activity.uiHandler.sendMessage(msg);
                // A disabled field acts as a one-shot signal: the search is sent at once and the
                // field is re-enabled, so later edits are delayed again.
                this.activity.searchInput.setEnabled(true);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
