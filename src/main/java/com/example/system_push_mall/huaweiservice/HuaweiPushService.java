/*
 * Receives refreshed push tokens from the HMS push service, stores each non-empty token in the
 * "lzpf" preferences under devicePushRegId, and reports it with a GET request on a background
 * thread when a report URL and a user primary key are already stored there. onNewToken reads
 * preferences through PushUtils.hmsContext rather than the service itself, so that context must be
 * set before a token arrives.
 */
package com.example.system_push_mall.huaweiservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.example.system_push_mall.push.PushUtils;
import com.example.system_push_mall.utils.HttpUtil;
import com.huawei.hms.push.HmsMessageService;

import java.net.URLEncoder;

public class HuaweiPushService extends HmsMessageService {
    @Override
    public void onNewToken(String token, Bundle bundle) {
        Log.i("HuaWei-TAG", "have received refresh token " + token);

        if (!TextUtils.isEmpty(token)) {
            refreshedTokenToServer(token);
            SharedPreferences sharedPreferences = PushUtils.hmsContext.getSharedPreferences("lzpf", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("devicePushRegId", token);
            editor.commit();
            final String updateDevicePushRegIdUrl = sharedPreferences.getString("updateDevicePushRegIdUrl", "");
            final String userPrimaryKey = sharedPreferences.getString("userPrimaryKey", "");
            // Both values default to the empty string, so reporting is skipped until the app has
            // stored them; the token itself is still saved.
            if (!updateDevicePushRegIdUrl.equals("") && !userPrimaryKey.equals("")) {
                // The GET is kept off the callback's thread, and any failure is only printed, so a
                // failed report is not retried.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Only the token is URL-encoded; the URL and primary key are
                            // concatenated as stored.
                            HttpUtil.doGet(updateDevicePushRegIdUrl + "?primaryKey=" + userPrimaryKey + "&devicePushRegId=" + URLEncoder.encode(token, "UTF-8") + "&deviceRomName=HarmonyOS");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }

        }


    }

    /**
     * Only writes a log line; nothing is sent over the network.
     */
    private void refreshedTokenToServer(String token) {

        Log.i("HuaWei-TAG", "1111111sending token to server. token:" + token);
    }
}
