/*
 * Button click handler that closes the HZTActivity it was built with by calling finish().
 */
package com.dorlavio.dict.ccstudent;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final HZTActivity activity;

    FinishClickListener(HZTActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.finish();
    }
}
