// Stand-in for the OPPO (Heytap) push SDK's manager. OPPO's servers can't be had: register answers
// onRegister with 0 and an id computed from the app's package and keys, or with an error code and
// message when init was not called or a key is empty.
package com.heytap.msp.push;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HeytapPushManager {
    private static boolean initialised;

    public static void init(Context context, boolean debugMode) {
        initialised = true;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        // Calls back before returning, unlike the Heytap SDK, which answers asynchronously.
        if (!initialised) {
            callback.onRegister(-2, "HeytapPushManager.init was not called");
        } else if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            callback.onRegister(14, "appKey or appSecret is empty");
        } else {
            callback.onRegister(0, UUID.nameUUIDFromBytes((context.getPackageName() + appKey + appSecret).getBytes(StandardCharsets.UTF_8)).toString());
        }
    }
}
