/*
 * Exposes calls to uni-app JavaScript that check and open the system settings a long-running
 * background app depends on: notification permission, battery-optimisation exemption,
 * brand-specific auto-start pages and notification-listener access. It also starts and stops the
 * keep-alive machinery and stores configuration. Every call works through the bridge context of
 * mUniSDKInstance. beginKeepAliveService stores the application context in the static field,
 * starts both foreground services and, from Android 5.0, the job, then toggles NotificationTask.
 * saveConfig and stopJob write the "hsps" preferences that the services and NotificationTask read.
 * Results reach JavaScript as return values or as a JSON object passed to the callback.
 */
package com.example.system_push_mall.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class KeepAliveModule extends UniModule {

    /**
     * The application context, set only by beginKeepAliveService. The services and the
     * notification listener read it and use their own context while it is still null.
     */
    public static Context context;
    String TAG = "KeepAliveModule";


    @UniJSMethod(uiThread = false)
    public boolean isNotificationEnabled() {
        Log.e(TAG, "判断是否开启通知栏");
        // This is the app-wide notification permission, which is separate from the
        // notification-listener access that checkNotifySetting tests.
        boolean isNotificationEnabled = NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled();
        Log.e(TAG, "判断是否开启通知栏" + isNotificationEnabled);
        return isNotificationEnabled;
    }

    @UniJSMethod(uiThread = false)
    public void openNotifySetting() {
        // Below Android 8.0 the call does nothing, because ACTION_APP_NOTIFICATION_SETTINGS and
        // its package extra only exist from that version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mUniSDKInstance.getContext().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, mUniSDKInstance.getContext().getApplicationInfo().uid);
            mUniSDKInstance.getContext().startActivity(intent);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean inBatteryWhiteList() {
        Log.e(TAG, "判断是否在电池白名单");
        boolean inBatteryWhiteList = false;
        // Returns false unless the bridge context is an Activity, even if the app is in fact
        // exempt from battery optimisation, and below Android 6.0, which has no such optimisation.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pManager = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
            if (pManager != null) {
                inBatteryWhiteList = pManager.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext().getPackageName());
                Log.e(TAG, "判断是否在电池白名单===" + mUniSDKInstance.getContext().getPackageName());
            }
        }
        // 返回结果
        Log.e(TAG, "判断是否在电池白名单===" + inBatteryWhiteList);
        return inBatteryWhiteList;
    }

    @UniJSMethod(uiThread = false)
    public void jumpBatterySetting(JSONObject pIn, UniJSCallback callBack) {
        Log.e(TAG, "跳转电池设置页面");
        JSONObject ret = new JSONObject();
        boolean jumpBatterySetting = false;
        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        PackageManager packageManager = mUniSDKInstance.getContext().getPackageManager();
        // resolveActivity checks that some activity handles ACTION_POWER_USAGE_SUMMARY before
        // anything is started. On a device without one, the callback receives
        // {"jumpBatterySettingMsg": "没有电池管理", "jumpBatterySetting": false}.
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        if (resolveInfo != null) {
            mUniSDKInstance.getContext().startActivity(intent);
            jumpBatterySetting = true;
        } else {
            ret.put("jumpBatterySettingMsg", "没有电池管理");
        }
        // The callback is optional. With null the settings page still opens, but the result is not
        // reported.
        if (callBack != null) {
            ret.put("jumpBatterySetting", jumpBatterySetting);
            callBack.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = false)
    public void jumpAutoStart(JSONObject pIn, UniJSCallback callBack) {
        Log.e(TAG, "跳转自启动页面");
        JSONObject ret = new JSONObject();
        // jumpAutoStart starts at true, so an unlisted brand yields {"BRANDMsg": ..., "BRAND":
        // false, "jumpAutoStart": true} and no jumpAutoStartMsg.
        boolean jumpAutoStart = true;
        boolean BRAND = true;
        if (PhoneUtil.isVIVO()) {
            Log.e(TAG, "VIVO手机");
            jumpAutoStart = PhoneUtil.goVIVOAutoStartSetting(mUniSDKInstance.getContext());
        } else if (PhoneUtil.isHuawei()) {
            Log.e(TAG, "华为手机");
            jumpAutoStart = PhoneUtil.goHuaweiAutoStartSetting(mUniSDKInstance.getContext());
        } else if (PhoneUtil.isOPPO()) {
            Log.e(TAG, "OPPO手机");
            jumpAutoStart = PhoneUtil.goOPPOAutoStartSetting(mUniSDKInstance.getContext());
        } else if (PhoneUtil.isXiaomi()) {
            Log.e(TAG, "小米手机");
            jumpAutoStart = PhoneUtil.goXiaomiAutoStartSetting(mUniSDKInstance.getContext());
        } else if (PhoneUtil.isMeizu()) {
            Log.e(TAG, "魅族手机");
            jumpAutoStart = PhoneUtil.goMeizuAutoStartSetting(mUniSDKInstance.getContext());
        } else if (PhoneUtil.isLeTV()) {
            Log.e(TAG, "乐视手机");
            jumpAutoStart = PhoneUtil.goLetvAutoStartSetting(mUniSDKInstance.getContext());
        } else if (PhoneUtil.isSamsung()) {
            Log.e(TAG, "三星手机");
            jumpAutoStart = PhoneUtil.goSamsungAutoStartSetting(mUniSDKInstance.getContext());
        } else if (PhoneUtil.isSmartisan()) {
            Log.e(TAG, "锤子手机");
            jumpAutoStart = PhoneUtil.goSmartisanAutoStartSetting(mUniSDKInstance.getContext());
        } else {
            BRAND = false;
            ret.put("BRANDMsg", "手机品牌未收录，请联系开发者");
        }

        // This message appears only when a brand matched but its PhoneUtil.go* call returned
        // false.
        if (!jumpAutoStart) {
            ret.put("jumpAutoStartMsg", "跳转方式未收录，请联系开发者");
        }
        // 回调
        if (callBack != null) {
            ret.put("BRAND", BRAND);
            ret.put("jumpAutoStart", jumpAutoStart);
            callBack.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean checkNotifySetting() {
        Log.e(TAG, "判断是否开启通知使用权限");
        boolean enabled = false;
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            // The secure setting lists the enabled listener components as one string. The package
            // name is matched as a substring. The result is false when the bridge context is not
            // an Activity or when the setting is absent.
            String enabledListeners = Settings.Secure.getString(mUniSDKInstance.getContext().getContentResolver(), "enabled_notification_listeners");
            if (enabledListeners != null) {
                enabled = enabledListeners.contains(mUniSDKInstance.getContext().getPackageName());
                return enabled;
            }
        }
        return enabled;
    }

    @UniJSMethod(uiThread = false)
    public void goNotifySetting() {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the bridge context is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mUniSDKInstance.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // If the standard listener-settings action has no handler, the stock Settings
                // activity is named explicitly and the fragment is requested through an extra. A
                // failure here is only printed.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                mUniSDKInstance.getContext().startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * 启动保活服务，本地与守护两个进程
     */
    @UniJSMethod(uiThread = false)
    public void beginKeepAliveService() {
        Log.e(TAG, "启动保活服务");
        // The field is set before the services start, because their startService reads it to build
        // the notification and open the preferences.
        KeepAliveModule.context = mUniSDKInstance.getContext().getApplicationContext();
        mUniSDKInstance.getContext().startService(new Intent(mUniSDKInstance.getContext(), LocalForegroundService.class));
        mUniSDKInstance.getContext().startService(new Intent(mUniSDKInstance.getContext(), RemoteForegroundService.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.e(TAG, "开启job任务");
            KeepAliveJobService.startJob(mUniSDKInstance.getContext(), false);
        }
        PackageManager pm = mUniSDKInstance.getContext().getPackageManager();
        // Disabling and then re-enabling the listener component makes the system rebind
        // NotificationTask. DONT_KILL_APP keeps the app's process from being stopped by the toggle.
        pm.setComponentEnabledSetting(new ComponentName(mUniSDKInstance.getContext(), NotificationTask.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(mUniSDKInstance.getContext(), NotificationTask.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }


    @UniJSMethod(uiThread = false)
    public void saveConfig(JSONObject pIn) {
        Log.e(TAG, "saveConfig方法开始执行");
        try {
            Log.e(TAG, "进入try块");
            Log.e(TAG, "保存配置");
            SharedPreferences.Editor sp = mUniSDKInstance.getContext().getSharedPreferences("hsps", Context.MODE_PRIVATE).edit();
            sp.putBoolean("location", true);
            if (pIn.get("token") != null) {
                HttpUtil.authorization = pIn.get("token").toString();
                String token = pIn.get("token").toString();
                Log.e(TAG, "保存token");
                sp.putString("token", token);
            }
            if (pIn.get("common_url") != null) {
                String commonUrl = pIn.get("common_url").toString();
                Log.e(TAG, "保存commonUrl" + commonUrl);
                sp.putString("commonUrl", commonUrl);
            }
            if (pIn.get("getAudioListUrl") != null) {
                Log.e(TAG, "查询音频文件列表：" + pIn.get("getAudioListUrl"));
                HttpUtil.getAudioListUrl = pIn.get("getAudioListUrl").toString();
                sp.putString("getAudioListUrl", pIn.get("getAudioListUrl").toString());
                // The list is fetched synchronously on the calling thread, which the annotation
                // keeps off the UI thread.
                String audioListStr = HttpUtil.getAudioListUrl();
                // A non-empty result overwrites "audioListStr". An empty one leaves any earlier
                // stored list in place.
                if (!audioListStr.equals("")) {
                    //查询结果不为空
                    sp.putString("audioListStr", audioListStr);
                }
            }

            // commit writes synchronously. If anything above throws, for example on a null pIn,
            // the exception is printed and none of the edits in this call are saved.
            sp.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopJob() {
        Log.e(TAG, "关闭任务");
        SharedPreferences.Editor workSharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("hsps", Context.MODE_PRIVATE).edit();
        workSharedPreferences.putBoolean("location", false);
        workSharedPreferences.commit();
        KeepAliveJobService.stopJob(mUniSDKInstance.getContext());

    }

}
