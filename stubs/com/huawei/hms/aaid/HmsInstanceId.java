// Stand-in for the Huawei HMS SDK's instance id. Huawei's servers can't be had: getToken answers a
// token computed from the app's package, appId and scope, and throws ApiException for an empty
// appId.
package com.huawei.hms.aaid;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.common.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /**
     * Answers at once; HMS's getToken blocks on network calls.
     */
    public String getToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId)) {
            throw new ApiException("appId is empty");
        }
        return UUID.nameUUIDFromBytes((context.getPackageName() + appId + scope).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
