/*
 * Dialog button listener that dismisses the dialog first and then calls MainActivity.restartApp,
 * whichever button was pressed.
 */
package com.dorlavio.dict.ccstudent;

import android.content.DialogInterface;

class RestartDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    RestartDialogListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        this.activity.restartApp();
    }
}
