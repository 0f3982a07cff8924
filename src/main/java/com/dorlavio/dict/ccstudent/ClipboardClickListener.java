/*
 * On a click, copies the service's floatingWord to the system clipboard as plain text, then brings
 * MainActivity forward from the service's application context. The copy is made only on API 11 and
 * later, and only when a clipboard manager is returned.
 */
package com.dorlavio.dict.ccstudent;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

class ClipboardClickListener implements View.OnClickListener {

    final FloatingService service;
    
    ClipboardClickListener(FloatingService service) {
        this.service = service;
    }
    
    @Override
    public void onClick(View v) {
        // 复制到剪切板
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) service.
                    getSystemService(Context.CLIPBOARD_SERVICE);
            if (null != clipboard) {
                clipboard.setPrimaryClip(ClipData.newPlainText(null, service.floatingWord));
            }
        }
        Context context = service.getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the start comes from a non-activity context. CLEAR_TOP drops
        // any activities stacked above an existing MainActivity in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);            
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
