package com.dorlavio.dict.ccstudent;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

class FloatingHandler extends Handler {
    final FloatingService service;
    FloatingHandler(FloatingService service) {
        this.service = service;
    }
    
    @Override
    public void handleMessage(Message msg) {
        // what=1 stops the floating service by its action string and package. what=2 carries the
        // tapped word in obj.
        switch (msg.what) {
        case 1: // 停止浮动窗口服务
            Intent intent = new Intent();  
            intent.setAction("com.dorlavio.dict.ccstudent.action.floatingservice");
            intent.setPackage(service.getPackageName());
            service.getApplicationContext().stopService(intent);  
            break;
        case 2: // 表示下端tag的单击事件;
            String word = (String) msg.obj;
            // Empty or null words are ignored.
            if (!TextUtils.isEmpty(word)) {
                service.selectWord(word);
            }
            break;
        default:
            break;
        }
    }
}
