/*
 * Checks the notification listener that plays order audio. A notification from another package is
 * ignored. One from this app whose text matches a pushContent in the saved audioListStr creates a
 * MediaPlayer on that entry's audioRoute. With no list saved, a toast is shown instead. Each test
 * registers the media source and a create listener, then builds a fresh NotificationTask.
 */
package com.example.system_push_mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.example.system_push_mall.utils.NotificationTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class NotificationTaskTest extends PluginTestBase {
    private static final String ROUTE = "http://127.0.0.1:8765/audio/new-order.mp3";
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private NotificationTask task;

    @Before
    public void listen() {
        // ShadowMediaPlayer must know the route, here with 1000 ms duration and no preparation
        // delay, or using it as a data source fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ROUTE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        task = Robolectric.buildService(NotificationTask.class).create().get();
    }

    private StatusBarNotification posted(String packageName, String text) {
        // The channel and title stay fixed; only the package and the text vary between the test's
        // notifications.
        Notification notification = new Notification.Builder(activity, "orderChangeNotify")
                .setContentTitle("订单").setContentText(text).build();
        // The notification has id 1, no tag, this process's uid and user, and the current time as
        // post time.
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void playsTheAudioListedForTheAppsOwnNotification() {
        // The list uses the JSON shape that saveConfig stores: a pushContent to match and an
        // audioRoute to play.
        prefs("hsps").edit().putString("audioListStr", "[{\"pushContent\":\"您有新的订单\",\"audioRoute\":\"" + ROUTE + "\"}]").commit();
        task.onNotificationPosted(posted("com.other.app", "您有新的订单"));
        assertTrue("another app's notification plays nothing", players.isEmpty());
        task.onNotificationPosted(posted(activity.getPackageName(), "您有新的订单"));
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(ROUTE), players.get(0).getDataSource());
        // A text with no entry creates no further player, so the count stays at one.
        task.onNotificationPosted(posted(activity.getPackageName(), "后台运行中"));
        assertEquals("a text with no audio listed plays nothing", 1, players.size());
    }

    @Test
    public void showsAToastWhenNoListIsSaved() {
        // With no audioListStr saved, the posted notification yields the toast and no player.
        task.onNotificationPosted(posted(activity.getPackageName(), "您有新的订单"));
        assertEquals("音频文件未配置", ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
    }
}
