/*
 * Routes clicks on the main screen's buttons, by view id, to the matching MainActivity method. The
 * exit button goes through onBackPressed, so it takes the same path as the back key. The search
 * button calls performSearch, which the keyboard's search action also calls. The previous-glyph
 * button acts only while the stroke container is visible, and then tears down the stroke animation
 * shown there.
 */
package com.dorlavio.dict.ccstudent;

import android.view.View;

class MainClickListener implements View.OnClickListener
{
    final MainActivity activity;

    MainClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.buttonVoice:
            this.activity.onVoiceClick();
            break;
        case R.id.buttonShape:
            this.activity.onShapeClick();
            break;
        case R.id.buttonVideo:
            this.activity.onVideoClick();
            break;
        case R.id.buttonCustom:
            this.activity.onCustomClick();
            break;
        case R.id.buttonAdFilter:
            this.activity.onAdFilterClick();
            break;
        case R.id.buttonAdLib:
            this.activity.onAdLibClick();
            break;
        case R.id.buttonPicLib:
            this.activity.onPicLibClick();
            break;
        case R.id.buttonSkybook:
            this.activity.onSkybookClick();
            break;
        case R.id.buttonSync:
            this.activity.onSyncClick();
            break;
        case R.id.buttonExit:
            this.activity.onBackPressed();
            break;
        case R.id.buttonMainSearch:
            this.activity.performSearch();
            break;
        case R.id.buttonPrevGlyph:
            if (this.activity.strokeContainer.getVisibility() == View.VISIBLE)
            {
                // The container is expected to hold a StrokeAnimationView as its first child. Its
                // animation is stopped before the views are removed, and the container is hidden
                // with GONE so it frees its space.
                StrokeAnimationView strokeAnimationView = (StrokeAnimationView) this.activity.strokeContainer
                        .getChildAt(0);
                if (strokeAnimationView != null)
                {
                    strokeAnimationView.stopAnimation();
                }

                this.activity.strokeContainer.removeAllViews();
                this.activity.strokeContainer.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }
    }
}
