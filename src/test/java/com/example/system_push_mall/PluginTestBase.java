package com.example.system_push_mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import appserver.AppServer;

import com.alibaba.fastjson.JSONObject;
import com.example.system_push_mall.push.PushUtils;
import com.example.system_push_mall.utils.HttpUtil;
import com.example.system_push_mall.utils.KeepAliveModule;
import com.example.system_push_mall.utils.NotificationTask;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the tests share: the app-server stand-in, an Activity as uni-app hands the modules, the
 * answers the modules give, and the plug-in's statics cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected AppServer server;
    protected Activity activity;
    protected final List<JSONObject> answers = new ArrayList<>();
    protected final UniJSCallback callback = data -> answers.add((JSONObject) data);

    @Before
    public void startHost() throws Exception {
        // Statics outlive a test, so a context, token, URL or audio map set by one test is cleared
        // before the next.
        KeepAliveModule.context = null;
        PushUtils.hmsContext = null;
        NotificationTask.audioMap = null;
        HttpUtil.authorization = null;
        HttpUtil.getAudioListUrl = null;
        // A fresh server for each test, answering the audio list from the stub file.
        server = new AppServer(0, Paths.get("stubs/appserver/audio-list.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As on Android, unbinding does not call the connection's onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The module's SDK instance gets the Activity, the context uni-app gives modules.
     */
    protected <T extends UniModule> T module(T module) {
        module.mUniSDKInstance = new UniSDKInstance(activity);
        return module;
    }

    protected SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The latest report for user key "u1" from the given rom, waited for at most 5 s. */
    protected Map<String, String> awaitReport(String rom) throws InterruptedException {
        // 100 tries, 50 ms apart, about 5 s, with the main looper run each time so posted work
        // happens.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Map<String, String> report = server.latestReport("u1");
            if (report != null && rom.equals(report.get("deviceRomName"))) {
                return report;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Lets a registration's threads and broadcasts run when nothing will arrive to wait for. */
    protected void settle() throws InterruptedException {
        // About 0.5 s in all: 10 rounds of running the main looper, then 50 ms of sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
