/*
 * Compatible data-message callback service for the HeyTap push SDK; it hands the application
 * context to the base handling, then prints the message.
 */
package com.example.system_push_mall.oppoService;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class PushMessageService extends CompatibleDataMessageCallbackService {
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        super.processMessage(context.getApplicationContext(), dataMessage);
        System.out.println("Receive SptDataMessage:" + dataMessage.toString());

    }
}
