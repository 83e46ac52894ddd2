// Stand-in for the Xiaomi push SDK's client. Xiaomi's servers can't be had: registerPush answers
// the app's manifest-declared PushMessageReceiver with a "register" command result by broadcast,
// the regId computed from the app's package and keys, or a failure when a key is empty.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
        intent.putExtra("command", "register");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra("resultCode", 70000001L);
            intent.putExtra("reason", "appId or appKey is empty");
        } else {
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(UUID.nameUUIDFromBytes((context.getPackageName() + appId + appKey).getBytes(StandardCharsets.UTF_8)).toString());
            intent.putExtra("resultCode", 0L);
            intent.putStringArrayListExtra("arguments", arguments);
        }
        Logger.log("registerPush " + appId + " answers " + intent.getExtras());
        context.sendBroadcast(intent);
    }
}
