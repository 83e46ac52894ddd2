/*
 * Checks the two keep-alive foreground services and the scheduled job. For each service, the
 * workState preference decides whether the foreground notification stays: empty removes it and "1"
 * keeps it. Each service binds the other service and replaces that binding when told of a
 * disconnect. The job test makes plain startService throw, as for a backgrounded app, and expects
 * the job to be pending again and only the service not listed as running to be started.
 */
package com.example.system_push_mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.example.system_push_mall.utils.KeepAliveJobService;
import com.example.system_push_mall.utils.LocalForegroundService;
import com.example.system_push_mall.utils.RemoteForegroundService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class KeepAliveServicesTest extends PluginTestBase {

    /**
     * Lists the connections bound so far across the whole application, in bind order. The test
     * indexes into this list using the count taken before each service is created.
     */
    private static List<ServiceConnection> bound() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
    }

    @Test
    public void eachForegroundServiceNotifiesOnChannelServiceAndBindsTheOther() {
        for (Class<? extends Service> type : Arrays.asList(LocalForegroundService.class, RemoteForegroundService.class)) {
            Class<?> peer = type == LocalForegroundService.class ? RemoteForegroundService.class : LocalForegroundService.class;
            // An empty workState, committed before create, makes the service stop being
            // foreground.
            prefs("hsps").edit().putString("workState", "").commit();
            int before = bound().size();
            // create followed by startCommand with flags 0 and start id 1 runs the service as the
            // system would after a start.
            Service service = Robolectric.buildService(type).create().startCommand(0, 1).get();
            ShadowService shadow = shadowOf(service);
            assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("service"));
            assertTrue(type + " removes its notification off work", shadow.isForegroundStopped());
            assertEquals(before + 1, bound().size());
            // The new connection is an inner class of the service under test, which ties the
            // binding to that service.
            assertEquals(type, bound().get(before).getClass().getEnclosingClass());

            prefs("hsps").edit().putString("workState", "1").commit();
            // With workState set to "1", calling onServiceDisconnected by hand with the peer's
            // component plays the peer dying. The count then staying at before + 1 shows the
            // binding was replaced, not added.
            bound().get(bound().size() - 1).onServiceDisconnected(new ComponentName(activity, peer));
            assertEquals(type + " binds again in place of the dropped binding", before + 1, bound().size());
            assertFalse(type + " keeps its notification at work", shadow.isForegroundStopped());
            assertEquals(10, shadow.getLastForegroundNotificationId());
            assertEquals("service", shadow.getLastForegroundNotification().getChannelId());
        }
    }

    @Test
    public void onStartJobSchedulesTheNextRunAndStartsTheServicesNotRunning() {
        ActivityManager.RunningServiceInfo local = new ActivityManager.RunningServiceInfo();
        local.service = new ComponentName(activity, LocalForegroundService.class);
        // Only the local service is reported as running.
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(local));
        KeepAliveJobService job = new KeepAliveJobService() {
            {
                // The anonymous subclass is not built by Robolectric, so it is attached to the
                // application by hand.
                attachBaseContext(RuntimeEnvironment.getApplication());
            }

            @Override
            public ComponentName startService(Intent service) {
                // What Android 8.0 and up answers a job of an app in the background.
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
        // false from onStartJob tells the scheduler no work is still running for this run, and job
        // 10 is pending again afterwards.
        assertFalse(job.onStartJob(null));
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(10));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RemoteForegroundService.class.getName(), started.getComponent().getClassName());
        // Exactly one start is recorded, so the local service, already running, is not started
        // again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
