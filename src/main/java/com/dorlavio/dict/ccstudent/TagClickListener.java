/*
 * Forwards a click to the service's updateHandler as message what 2, with the clicked view's tag
 * as its obj.
 */
package com.dorlavio.dict.ccstudent;

import android.os.Message;
import android.view.View;

class TagClickListener implements View.OnClickListener {

    final FloatingService service;
    
    TagClickListener(FloatingService service) {
        this.service = service;
    }
    
    @Override
    public void onClick(View v) {
        Message msg = service.updateHandler.obtainMessage(2, v.getTag());
        service.updateHandler.sendMessage(msg);
    }

}
