/*
 * Checks the module that uni-app calls for keep-alive duties: notification permission and settings
 * pages, the battery-optimization whitelist and power page, the brand's auto-start page,
 * notification-listener access, starting and stopping the keep-alive services and job, and
 * saveConfig. Most tests give the module an Activity through module(), while onApplicationContext
 * wraps the application to compare answers given on a non-Activity context. Answers arrive in call
 * order in the base class's list, and started activities are read from the application's shadow.
 */
package com.example.system_push_mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.example.system_push_mall.utils.HttpUtil;
import com.example.system_push_mall.utils.KeepAliveModule;
import com.example.system_push_mall.utils.LocalForegroundService;
import com.example.system_push_mall.utils.NotificationTask;
import com.example.system_push_mall.utils.RemoteForegroundService;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class KeepAliveModuleTest extends PluginTestBase {

    /**
     * The module wraps the application rather than the Activity, for comparing answers given on a
     * non-Activity context.
     */
    private KeepAliveModule onApplicationContext() {
        KeepAliveModule module = new KeepAliveModule();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        return module;
    }

    /**
     * The tests rely on starts made through the Activity showing up here as well. Each call
     * removes the intent it returns, so null means nothing more was started.
     */
    private Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void isNotificationEnabledFollowsTheAppsSetting() {
        KeepAliveModule module = module(new KeepAliveModule());
        // Notifications start out enabled under Robolectric, so the first answer is true before
        // the switch is turned off.
        assertTrue(module.isNotificationEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(module.isNotificationEnabled());
    }

    @Test
    public void openNotifySettingOpensTheAppsNotificationSettings() {
        module(new KeepAliveModule()).openNotifySetting();
        Intent opened = nextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        // The page is scoped to this app by its package name in EXTRA_APP_PACKAGE.
        assertEquals(activity.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void inBatteryWhiteListIsAnsweredForAnActivityOnly() {
        // The same package is marked as ignoring optimizations, yet only the Activity-backed
        // module answers true; the application-backed one answers false.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(module(new KeepAliveModule()).inBatteryWhiteList());
        assertFalse(onApplicationContext().inBatteryWhiteList());
    }

    @Test
    public void jumpBatterySettingOpensThePowerPageOnlyWhenOneResolves() {
        KeepAliveModule module = module(new KeepAliveModule());
        // With no resolver for the power page, the first answer is false with a message, and no
        // activity is started.
        module.jumpBatterySetting(new JSONObject(), callback);
        assertEquals(false, answers.get(0).get("jumpBatterySetting"));
        assertEquals("没有电池管理", answers.get(0).get("jumpBatterySettingMsg"));
        assertNull(nextStartedActivity());

        // Once a resolver exists, the second answer, at index 1 in the list, is true with no
        // message key, and the power page is started.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "PowerUsageSummary";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), settings);
        module.jumpBatterySetting(new JSONObject(), callback);
        assertEquals(true, answers.get(1).get("jumpBatterySetting"));
        assertFalse(answers.get(1).containsKey("jumpBatterySettingMsg"));
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, nextStartedActivity().getAction());
    }

    @Test
    public void jumpAutoStartOpensTheBrandsPage() {
        // Only BRAND is set and the manufacturer keeps its default, so the brand field alone makes
        // the match.
        ShadowBuild.setBrand("Xiaomi");
        module(new KeepAliveModule()).jumpAutoStart(new JSONObject(), callback);
        // BRAND is true for a listed brand, and jumpAutoStart is true because the page started.
        assertEquals(true, answers.get(0).get("BRAND"));
        assertEquals(true, answers.get(0).get("jumpAutoStart"));
        assertEquals("com.miui.securitycenter", nextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void jumpAutoStartTellsAPageThatCantStartAndAnUnlistedBrand() {
        // checkActivities(true) makes starting a component that does not resolve throw. That
        // mimics a phone without the brand's page, so the answer is false with a message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowBuild.setBrand("vivo");
        KeepAliveModule module = module(new KeepAliveModule());
        module.jumpAutoStart(new JSONObject(), callback);
        assertEquals(true, answers.get(0).get("BRAND"));
        assertEquals(false, answers.get(0).get("jumpAutoStart"));
        assertEquals("跳转方式未收录，请联系开发者", answers.get(0).get("jumpAutoStartMsg"));

        // An unlisted brand needs both Build fields changed, because either one matching a listed
        // name counts. The answer then has BRAND false with a BRANDMsg, jumpAutoStart true, and
        // nothing is started.
        ShadowBuild.setBrand("Nokia");
        ShadowBuild.setManufacturer("HMD Global");
        module.jumpAutoStart(new JSONObject(), callback);
        assertEquals(false, answers.get(1).get("BRAND"));
        assertEquals(true, answers.get(1).get("jumpAutoStart"));
        assertEquals("手机品牌未收录，请联系开发者", answers.get(1).get("BRANDMsg"));
        assertNull(nextStartedActivity());
    }

    @Test
    public void checkNotifySettingReadsTheListenerAccessForAnActivityOnly() {
        KeepAliveModule module = module(new KeepAliveModule());
        // No notification listener is enabled at first.
        assertFalse(module.checkNotifySetting());
        // The secure setting holds the enabled listeners as flattened component names. Adding
        // NotificationTask's name makes the Activity-backed check true, while the
        // application-backed check still answers false.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(activity, NotificationTask.class).flattenToString());
        assertTrue(module.checkNotifySetting());
        assertFalse(onApplicationContext().checkNotifySetting());
    }

    @Test
    public void goNotifySettingOpensTheListenerSettingsOrItsFallback() {
        KeepAliveModule module = module(new KeepAliveModule());
        // With checkActivities off, the listener-settings action starts even though nothing
        // resolves it.
        module.goNotifySetting();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStartedActivity().getAction());

        // With checkActivities on and no activity for that action, the first start throws. The
        // module then falls back to the explicit settings component registered here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName fallback = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(fallback);
        module.goNotifySetting();
        assertEquals(fallback, nextStartedActivity().getComponent());
    }

    @Test
    public void beginKeepAliveServiceStartsBothServicesAndJob10() {
        // One call starts the local service and then the remote one, in that order. It also
        // schedules job id 10, enables NotificationTask's component, and keeps the application
        // context in KeepAliveModule.context.
        module(new KeepAliveModule()).beginKeepAliveService();
        assertEquals(LocalForegroundService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(RemoteForegroundService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(10));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, NotificationTask.class)));
        assertEquals(activity.getApplicationContext(), KeepAliveModule.context);
    }

    @Test
    public void stopJobCancelsJob10() {
        KeepAliveModule module = module(new KeepAliveModule());
        // The job is scheduled first so stopJob has something to cancel. location is read with a
        // default of true, so a missing key would fail the assertion rather than pass it.
        module.beginKeepAliveService();
        module.stopJob();
        assertNull(activity.getSystemService(JobScheduler.class).getPendingJob(10));
        assertFalse(prefs("hsps").getBoolean("location", true));
    }

    @Test
    public void saveConfigKeepsTheSettingsAndTheListFetchedWithTheToken() throws Exception {
        // The token, the common URL and the list URL all come from one config object.
        JSONObject config = new JSONObject();
        config.put("token", "Bearer t-1");
        config.put("common_url", "http://127.0.0.1/api");
        config.put("getAudioListUrl", server.url("/getAudioList"));
        module(new KeepAliveModule()).saveConfig(config);
        // The server received the token as Authorization, so the list was fetched after the token
        // was set.
        assertEquals("Bearer t-1", server.lastAuthorization());
        assertEquals("Bearer t-1", prefs("hsps").getString("token", null));
        assertEquals("http://127.0.0.1/api", prefs("hsps").getString("commonUrl", null));
        assertEquals(server.url("/getAudioList"), HttpUtil.getAudioListUrl);
        // The saved list must equal, as UTF-8 text, the file the server serves.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/appserver/audio-list.json")), StandardCharsets.UTF_8),
                prefs("hsps").getString("audioListStr", null));
        // location is read with a default of false, so only a stored true passes.
        assertTrue(prefs("hsps").getBoolean("location", false));
    }

    @Test
    public void aFailedListFetchKeepsTheListSavedBefore() {
        // commit writes synchronously, so the earlier list is in place before saveConfig runs.
        prefs("hsps").edit().putString("audioListStr", "[]").commit();
        JSONObject config = new JSONObject();
        // Only a list URL the server does not serve is given, so the fetch fails and the earlier
        // "[]" stays.
        config.put("getAudioListUrl", server.url("/no-such-list"));
        module(new KeepAliveModule()).saveConfig(config);
        assertEquals("[]", prefs("hsps").getString("audioListStr", null));
    }
}
