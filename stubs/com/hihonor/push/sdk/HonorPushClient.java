// Stand-in for the Honor push SDK's client. Honor's servers can't be had: push is supported only
// on an Honor phone (Build's brand or maker), and once init was called getPushToken answers a
// token computed from the app's package; before that it answers a failure.
package com.hihonor.push.sdk;

import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean autoInitEnabled) {
        this.context = context.getApplicationContext();
    }

    public boolean checkSupportHonorPush(Context context) {
        return "honor".equalsIgnoreCase(Build.BRAND) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Calls back before returning, unlike Honor's SDK, which answers asynchronously.
     */
    public void getPushToken(HonorPushCallback<String> callback) {
        if (context == null) {
            callback.onFailure(8001, "HonorPushClient.init was not called");
            return;
        }
        callback.onSuccess(UUID.nameUUIDFromBytes(("honor" + context.getPackageName()).getBytes(StandardCharsets.UTF_8)).toString());
    }
}
