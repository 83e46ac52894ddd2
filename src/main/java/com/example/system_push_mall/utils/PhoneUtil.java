/*
 * Decides the device's brand by matching a lower-case name against Build.BRAND or
 * Build.MANUFACTURER, and opens that brand's auto-start page by starting an explicit component
 * inside the brand's own system app. Each isX check pairs with a goXAutoStartSetting method, so a
 * caller tests the brand first and then tries the matching page. Every page method answers through
 * startPage, whose boolean reports only whether starting the activity threw.
 */
package com.example.system_push_mall.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Tells the phone's brand from Build and opens that brand's auto-start manager page.
 */
public class PhoneUtil {

    /**
     * The match ignores case, so a BRAND written in upper case still matches the lower-case name
     * passed in. A match on either field is enough.
     */
    private static boolean isBrand(String brand) {
        return brand.equalsIgnoreCase(Build.BRAND) || brand.equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Opens the page by its component; false when it can't be started.
     */
    private static boolean startPage(Context context, String packageName, String className) {
        try {
            Intent intent = new Intent();
            // Android refuses to start an activity from a non-Activity context, such as the
            // application context, unless this flag is set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The component is explicit. When this package or class is absent on the phone,
            // startActivity throws, and the catch below turns that into false.
            intent.setComponent(new ComponentName(packageName, className));
            context.startActivity(intent);
            // True means only that the start did not throw, not that the user changed any setting.
            return true;
        } catch (Exception e) {
            // The class name goes into the log so a maintainer can see which component could not
            // be opened.
            Log.e("PhoneUtil", "自启动页面无法打开: " + className, e);
            return false;
        }
    }

    public static boolean isVIVO() {
        return isBrand("vivo");
    }

    public static boolean isHuawei() {
        return isBrand("huawei");
    }

    public static boolean isOPPO() {
        return isBrand("oppo");
    }

    public static boolean isXiaomi() {
        return isBrand("xiaomi");
    }

    public static boolean isMeizu() {
        return isBrand("meizu");
    }

    public static boolean isLeTV() {
        return isBrand("letv");
    }

    public static boolean isSamsung() {
        return isBrand("samsung");
    }

    public static boolean isSmartisan() {
        return isBrand("smartisan");
    }

    /**
     * Each go method takes a fixed package and class for its brand. If a phone lacks that
     * component, the start throws and the method answers false.
     */
    public static boolean goVIVOAutoStartSetting(Context context) {
        return startPage(context, "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
    }

    public static boolean goHuaweiAutoStartSetting(Context context) {
        return startPage(context, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
    }

    public static boolean goOPPOAutoStartSetting(Context context) {
        return startPage(context, "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
    }

    public static boolean goXiaomiAutoStartSetting(Context context) {
        return startPage(context, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
    }

    public static boolean goMeizuAutoStartSetting(Context context) {
        return startPage(context, "com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");
    }

    public static boolean goLetvAutoStartSetting(Context context) {
        return startPage(context, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
    }

    public static boolean goSamsungAutoStartSetting(Context context) {
        return startPage(context, "com.samsung.android.sm_cn", "com.samsung.android.sm.ui.ram.AutoRunActivity");
    }

    public static boolean goSmartisanAutoStartSetting(Context context) {
        return startPage(context, "com.smartisanos.security", "com.smartisanos.security.invokeHistory.InvokeHistoryActivity");
    }
}
