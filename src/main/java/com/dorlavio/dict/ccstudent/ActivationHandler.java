/*
 * Turns activation outcomes posted with what 10 into changes on ActivationActivity: OK returns
 * RESULT_OK with an empty Intent and finishes the activity, each other ActivationResult shows its
 * own message in countView, and every other message goes to the Handler default.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * 处理激活结果的消息
 */
class ActivationHandler extends Handler {
    final ActivationActivity activity;

    ActivationHandler(ActivationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 10:
                ActivationResult result = (ActivationResult) message.obj;
                if (ActivationResult.OK == result) {
                    Intent i = new Intent();
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                } else if (ActivationResult.CANNOT_ACTIVE == result) {
                    activity.countView.setText(R.string.cannotactivate);
                } else if (ActivationResult.INVALID_CODE == result) {
                    activity.countView.setText(R.string.invalidcode);
                } else {
                    activity.countView.setText(R.string.activatefailed);
                }
                // Reached after all four branches, the OK one included, so the controls are
                // disabled whether the activity is closing or showing an error.
                activity.setControlsEnabled(false);
                break;
            default:
                super.handleMessage(message);
        }
    }
}
