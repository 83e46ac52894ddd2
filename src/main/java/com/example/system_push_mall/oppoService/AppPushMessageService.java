/*
 * Data-message callback service for the HeyTap push SDK; it runs the base class handling first,
 * then prints the received message to standard output.
 */
package com.example.system_push_mall.oppoService;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class AppPushMessageService extends DataMessageCallbackService {
    public AppPushMessageService() {
    }



    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        super.processMessage(context, dataMessage);
        System.out.println("Receive SptDataMessage:" + dataMessage.toString());

    }
}
