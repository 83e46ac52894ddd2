/*
 * Checks the push module's per-brand init methods against the test's app server. A valid init
 * stores the device's push id under devicePushRegId in the lzpf preferences and reports it for
 * user u1 with a rom name. A missing field instead answers code 500 with a message and registers
 * nothing. Further tests cover getSpData, a token refresh through HuaweiPushService, a failing
 * report, and the receivers and services that get push deliveries. awaitReport and settle from the
 * base class wait for background work, since registration and reporting finish off the test
 * thread.
 */
package com.example.system_push_mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.example.system_push_mall.HonorMsgServer.HonorMsgServer;
import com.example.system_push_mall.huaweiservice.HuaweiPushService;
import com.example.system_push_mall.miReceiver.MiMessageReceiver;
import com.example.system_push_mall.oppoService.AppPushMessageService;
import com.example.system_push_mall.oppoService.PushMessageService;
import com.example.system_push_mall.push.PushUtils;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PushUtilsTest extends PluginTestBase {

    /**
     * Every call carries the server's report URL and user key u1. The varargs are taken in pairs,
     * so ("appId", "1", "appKey", "2") adds two keys; an odd count throws at the last key.
     */
    private JSONObject options(String... keysAndValues) {
        JSONObject options = new JSONObject();
        options.put("updateDevicePushRegIdUrl", server.url("/updateDevicePushRegId"));
        options.put("userPrimaryKey", "u1");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    private String storedId() {
        return prefs("lzpf").getString("devicePushRegId", null);
    }

    /**
     * Waits for a report naming the rom, then requires the stored id and the reported id to be the
     * same value.
     */
    private void assertStoredAndReported(String rom) throws InterruptedException {
        Map<String, String> report = awaitReport(rom);
        assertNotNull("no report from " + rom, report);
        assertNotNull(storedId());
        assertEquals(storedId(), report.get("devicePushRegId"));
    }

    @Test
    public void xmPushInitStoresAndReportsTheRegId() throws Exception {
        // A successful init answers nothing through the callback; its result shows only as the
        // stored id and the report.
        module(new PushUtils()).xmPushInit(options("appId", "2882303761", "appKey", "5551"), callback);
        assertStoredAndReported("MIUI");
        assertTrue(answers.isEmpty());
    }

    @Test
    public void oppoPushInitMakesTheChannelStoresAndReports() throws Exception {
        module(new PushUtils()).oppoPushInit(options("appKey", "k", "appSecret", "s"), callback);
        // This init also creates the orderChangeNotify channel, the one NotificationTaskTest posts
        // on.
        assertStoredAndReported("ColorOS");
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("orderChangeNotify"));
    }

    @Test
    public void vivoPushInitStoresAndReports() throws Exception {
        module(new PushUtils()).vivoPushInit(options("appId", "105", "appKey", "k"), callback);
        // The rom name contains a space, which HttpUtil.doGet escapes as %20 before sending.
        assertStoredAndReported("Funtouch OS");
    }

    @Test
    public void huaWeiPushInitStoresAndReportsTheToken() throws Exception {
        module(new PushUtils()).huaWeiPushInit(options("appId", "1001"), callback);
        assertStoredAndReported("HarmonyOS");
    }

    @Test
    public void honorPushInitOnAnHonorPhoneStoresAndReports() throws Exception {
        // With BRAND set to HONOR the init stores and reports. The next test sets both Build
        // fields to another brand and sees no store, report or answer.
        ShadowBuild.setBrand("HONOR");
        module(new PushUtils()).honorPushInit(options(), callback);
        assertStoredAndReported("MagicUI");
    }

    @Test
    public void honorPushInitOffAnHonorPhoneDoesNothing() throws Exception {
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setManufacturer("Xiaomi");
        module(new PushUtils()).honorPushInit(options(), callback);
        // settle is used rather than awaitReport because no report is expected; it gives
        // background work about half a second.
        settle();
        assertNull(storedId());
        assertNull(server.latestReport("u1"));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void getSpDataAnswersFromLzpf() {
        PushUtils push = module(new PushUtils());
        JSONObject options = new JSONObject();
        options.put("getDataKey", "devicePushRegId");
        // The first read happens before any value is stored and answers an empty string, not null.
        // The second read sees the committed id.
        push.getSpData(options, callback);
        prefs("lzpf").edit().putString("devicePushRegId", "id-1").commit();
        push.getSpData(options, callback);
        assertEquals("", answers.get(0).get("dataValue"));
        assertEquals("id-1", answers.get(1).get("dataValue"));
    }

    /**
     * Lets each init be passed as a method reference, with its checked exception passed on to the
     * test.
     */
    private interface Init {
        void call(JSONObject options, UniJSCallback callback) throws Exception;
    }

    /** Leaves out the URL, the user key, then the SDK key (if any): each answers 500 and its message. */
    private void assertEachMissingFieldAnswers500(Init init, String sdkKey) throws Exception {
        // A null sdkKey, used for the honor init, skips the third case.
        for (String missing : Arrays.asList("updateDevicePushRegIdUrl", "userPrimaryKey", sdkKey)) {
            if (missing == null) {
                continue;
            }
            // Each case starts from the full set of options and removes one key, so only that
            // key's absence can explain the answer.
            JSONObject options = options("appId", "1", "appKey", "2", "appSecret", "3");
            options.remove(missing);
            answers.clear();
            init.call(options, callback);
            assertEquals("without " + missing, 1, answers.size());
            assertEquals(500, answers.get(0).get("code"));
            // The expected message depends on the missing key: one for the URL, one for the user
            // key, and a shared one for any SDK key.
            String expected = missing.equals("updateDevicePushRegIdUrl") ? "更新设备推送注册id的链接为空"
                    : missing.equals("userPrimaryKey") ? "用户主键信息缺失" : "注册推送的参数缺失";
            assertEquals(expected, answers.get(0).get("data"));
        }
    }

    @Test
    public void eachMissingFieldAnswers500AndRegistersNothing() throws Exception {
        // The brand is HONOR so that the honor init runs on a phone it accepts.
        ShadowBuild.setBrand("HONOR");
        PushUtils push = module(new PushUtils());
        assertEachMissingFieldAnswers500(push::xmPushInit, "appKey");
        assertEachMissingFieldAnswers500(push::oppoPushInit, "appSecret");
        assertEachMissingFieldAnswers500(push::vivoPushInit, "appId");
        assertEachMissingFieldAnswers500(push::huaWeiPushInit, "appId");
        assertEachMissingFieldAnswers500(push::honorPushInit, null);
        // After all the inits, settle lets any thread they started finish before checking that
        // nothing was stored or reported.
        settle();
        assertNull(storedId());
        assertNull(server.latestReport("u1"));
    }

    @Test
    public void aFailedRegistrationStoresAndReportsNothing() throws Exception {
        PushUtils push = module(new PushUtils());
        // Each init gets an empty value for an SDK field, and afterwards nothing is stored or
        // reported.
        push.xmPushInit(options("appId", "1", "appKey", ""), callback);
        push.oppoPushInit(options("appKey", "k", "appSecret", ""), callback);
        push.huaWeiPushInit(options("appId", ""), callback);
        settle();
        assertNull(storedId());
        assertNull(server.latestReport("u1"));
    }

    @Test
    public void huaweiPushServiceStoresAndReportsARefreshedToken() throws Exception {
        module(new PushUtils()).huaWeiPushInit(options("appId", "1001"), callback);
        assertNotNull(awaitReport("HarmonyOS"));
        // The refreshed token travels in the token extra of the MESSAGING_EVENT intent, and the +
        // must reach the store and the report unchanged.
        Intent refresh = new Intent("com.huawei.push.action.MESSAGING_EVENT").putExtra("token", "refreshed+token");
        Robolectric.buildService(HuaweiPushService.class, refresh).create().startCommand(0, 1);
        // Polls up to 100 times at 50 ms, about 5 s, for the server to hold the new id.
        // latestReport is not null here because awaitReport already found a report.
        for (int i = 0; i < 100 && !"refreshed+token".equals(server.latestReport("u1").get("devicePushRegId")); i++) {
            Thread.sleep(50);
        }
        assertEquals("refreshed+token", storedId());
        assertEquals("refreshed+token", server.latestReport("u1").get("devicePushRegId"));
    }

    @Test
    public void aFailedReportKeepsTheIdAndCrashesNothing() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        // The default handler is swapped so that an exception on a background thread is collected
        // instead of lost, then restored in finally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            JSONObject options = options("appId", "2882303761", "appKey", "5551");
            // A path the server does not serve makes the report fail, yet the id must still be
            // stored.
            options.put("updateDevicePushRegIdUrl", server.url("/missing"));
            module(new PushUtils()).xmPushInit(options, callback);
            settle();
            assertNotNull(storedId());
            // hmsContext is reset to null before each test, so it is set directly here instead of
            // through huaWeiPushInit.
            PushUtils.hmsContext = activity;
            Intent refresh = new Intent("com.huawei.push.action.MESSAGING_EVENT").putExtra("token", "refreshed");
            Robolectric.buildService(HuaweiPushService.class, refresh).create().startCommand(0, 1);
            settle();
            assertEquals("refreshed", storedId());
            assertTrue(uncaught.toString(), uncaught.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void miMessageReceiverRecordsMessagesAndCommandResults() throws Exception {
        MiMessageReceiver receiver = new MiMessageReceiver();
        // Each intent goes through onReceive, and the receiver's private fields are read back by
        // reflection.
        receiver.onReceive(activity, new Intent(PushMessageReceiver.ACTION_MESSAGE_ARRIVED)
                .putExtra("content", "arrived").putExtra("topic", "orders"));
        assertEquals("arrived", field(receiver, "mMessage"));
        assertEquals("orders", field(receiver, "mTopic"));
        receiver.onReceive(activity, new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra("content", "clicked").putExtra("alias", "shop-7"));
        assertEquals("clicked", field(receiver, "mMessage"));
        assertEquals("shop-7", field(receiver, "mAlias"));
        // An accept-time result with code 0 stores its two arguments as the start and end time.
        receiver.onReceive(activity, new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra("command", "accept-time").putExtra("resultCode", 0L)
                .putStringArrayListExtra("arguments", new ArrayList<>(Arrays.asList("08:00", "22:00"))));
        assertEquals("08:00", field(receiver, "mStartTime"));
        assertEquals("22:00", field(receiver, "mEndTime"));
        // A set-alias result with a nonzero code leaves the alias set before.
        receiver.onReceive(activity, new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra("command", "set-alias").putExtra("resultCode", 22022L)
                .putStringArrayListExtra("arguments", new ArrayList<>(Arrays.asList("other"))));
        assertEquals("shop-7", field(receiver, "mAlias"));
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the receiver's own class, not its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void oppoDataMessagesAreHandedOnAndPrinted() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured with autoflush, so both services' prints are in the buffer before
        // it is restored.
        System.setOut(new PrintStream(printed, true));
        try {
            Intent message = new Intent().putExtra("messageId", "m1").putExtra("content", "新订单");
            Robolectric.buildService(AppPushMessageService.class, message).create().startCommand(0, 1);
            Robolectric.buildService(PushMessageService.class, message).create().startCommand(0, 1);
        } finally {
            System.setOut(out);
        }
        // Splitting on the expected line with limit -1 yields one more piece than there are
        // matches, so length − 1 counts them. Two means each service printed it once.
        assertEquals(2, printed.toString().split("Receive SptDataMessage:DataMessage\\{messageId=m1, content=新订单}", -1).length - 1);
    }

    @Test
    public void honorMsgServerLeavesTokenAndMessageUnhandled() {
        // The MESSAGING_EVENT action, limited to this package, must resolve to HonorMsgServer
        // through the manifest.
        Intent delivery = new Intent("com.hihonor.push.action.MESSAGING_EVENT").setPackage(activity.getPackageName());
        assertEquals(HonorMsgServer.class.getName(),
                activity.getPackageManager().resolveService(delivery, 0).serviceInfo.name);
        Robolectric.buildService(HonorMsgServer.class, delivery.putExtra("token", "t").putExtra("data", "{}"))
                .create().startCommand(0, 1);
        assertNull(storedId());
        // A token and data delivered to the service change neither the lzpf id nor anything in
        // hsps.
        assertTrue(prefs("hsps").getAll().isEmpty());
    }
}
