/*
 * Dialog button listener that dismisses the clicked dialog, whichever button was pressed; the
 * stored activity is not used here.
 */
package com.dorlavio.dict.ccstudent;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    CloseDialogListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
