/*
 * Handles the four buttons of the activation screen by reading and changing views kept in fields
 * of ActivationActivity. Start swaps the home buttons for the submit/cancel pair and reveals the
 * activation layout. Cancel only clears the code field. Submit checks the network and the code's
 * format, then passes the code and the activity's uiHandler to LicenseManager.activateAsync. Exit
 * finishes the activity, first spending one unit of remainingCount if any is left.
 */
package com.dorlavio.dict.ccstudent;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

class ActivationClickListener implements View.OnClickListener
{
    final ActivationActivity activity;

    ActivationClickListener(ActivationActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.activation_start:
            this.activity.buttonStart.setVisibility(View.GONE);
            this.activity.buttonExit.setVisibility(View.GONE);
            this.activity.buttonSubmit.setVisibility(View.VISIBLE);
            this.activity.buttonCancel.setVisibility(View.VISIBLE);
            this.activity.layoutActivate.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the home layout taking up its space in the parent
            // while the activation form is shown.
            this.activity.layoutHome.setVisibility(View.INVISIBLE);
            break;
        case R.id.activation_cancel:
            this.activity.codeInput.setText("");
            break;
        case R.id.activation_submit:
        {
            if (CcStudentUtils.isNetworkConnected(this.activity))
            {
                // For example, 17 ASCII letters plus one accented letter passes the length check
                // but encodes to 19 bytes under Android's default UTF-8, so it fails the byte
                // check below.
                String code = this.activity.codeInput.getText().toString();
                // the activation code must be 18 single-byte characters
                if (!TextUtils.isEmpty(code) && code.length() == 18
                        && code.getBytes().length == 18)
                {
                    this.activity.setControlsEnabled(true);

                    LicenseManager.activateAsync(this.activity.uiHandler,
                            10,
                            this.activity, code);
                }
                else
                {
                    this.activity.countView
                            .setText(R.string.prompt_code_error);
                }
            }
            else
            {
                this.activity.countView
                        .setText(R.string.prompt_network_error);
            }
            break;
        }
        case R.id.activation_exit:
            // With count left, one unit is spent and RESULT_OK with an empty intent is returned;
            // at zero the activity finishes without setting a result here.
            if (this.activity.remainingCount > 0)
            {
                this.activity.decrementCount();

                final Intent intent = new Intent();
                this.activity.setResult(Activity.RESULT_OK, intent);

                this.activity.finish();
            }
            else
            {
                this.activity.finish();
            }
            break;
        default:
            break;
        }
    }
}
