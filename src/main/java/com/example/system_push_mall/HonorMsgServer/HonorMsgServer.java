/*
 * Subclass of the Honor push SDK message service whose token and data-message callbacks are
 * overridden to do nothing.
 */
package com.example.system_push_mall.HonorMsgServer;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

public class HonorMsgServer extends HonorMessageService {
    public HonorMsgServer() {
    }

    @Override
    public void onNewToken(String s) {

    }

    @Override
    public void onMessageReceived(HonorPushDataMsg honorPushDataMsg) {

    }
}
