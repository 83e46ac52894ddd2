// Stand-in for the OPPO (Heytap) push SDK's data-message service: a start command carrying a
// message (extras "messageId" and "content") is handed to processMessage.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;

public class DataMessageCallbackService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("content")) {
            processMessage(this, new DataMessage(intent.getStringExtra("messageId"), intent.getStringExtra("content")));
        }
        return START_NOT_STICKY;
    }

    public void processMessage(Context context, DataMessage dataMessage) {
        Log.i("DataMessageCallback", "data message for " + context.getPackageName() + ": " + dataMessage);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
