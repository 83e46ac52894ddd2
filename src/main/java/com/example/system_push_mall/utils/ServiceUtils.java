/*
 * Reports whether a service with the given full class name appears among at most 200 running
 * services. An empty or null name gives false.
 */
package com.example.system_push_mall.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public class ServiceUtils {

    /**
     * 判断服务是否开启
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String serviceName) {
        if (TextUtils.isEmpty(serviceName)) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = activityManager
                .getRunningServices(200);
        for (int i = 0; i < runningService.size(); i++) {
            if (TextUtils.equals(runningService.get(i).service.getClassName(), serviceName)) {
                return true;
            }
        }
        return false;
    }

}
