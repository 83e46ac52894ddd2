/*
 * Watches posted notifications and plays audio for this app's own ones. The notification text is
 * looked up in a map from pushContent to audioRoute, and the matched route is streamed with a
 * MediaPlayer. The map is built from the "audioListStr" JSON that saveConfig stores in "hsps". The
 * static map is built when the first own notification arrives while it is null or empty, and
 * reused afterwards. Notifications from other packages only reach super.
 */
package com.example.system_push_mall.utils;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationTask extends NotificationListenerService {

    String TAG = "NotificationTask";
    /**
     * Static, so a map built once is reused for the life of the process.
     */
    public static Map<String, String> audioMap = null;

    private Long notificationTime = null;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        Context context;
        if (KeepAliveModule.context != null) {
            context = KeepAliveModule.context;
        } else {
            context = this;
        }
        SharedPreferences workSharedPreferences = context.getSharedPreferences("hsps", Context.MODE_PRIVATE);
        // 获取接收消息APP的包名
        String notificationPkg = sbn.getPackageName();
        // Only notifications posted by this same package are handled.
        if (notificationPkg.equals(getPackageName()))
        {
            // 获取接收消息抬头
            String notificationTitle = extras.get(Notification.EXTRA_TITLE) == null ? "" : extras.getString(Notification.EXTRA_TITLE);
            // 获取接收消息正文
            String notificationText = extras.get(Notification.EXTRA_TEXT) == null ? "" : extras.getString(Notification.EXTRA_TEXT);
            Log.e("本应用通知", notificationTitle + "," + notificationText);
            String audioConfig = workSharedPreferences.getString("audioListStr", "");
            // With no list configured, a toast is shown for every own notification.
            if (audioConfig.equals("")) {
                //audioConfig没有配置
                Toast.makeText(context, "音频文件未配置", Toast.LENGTH_LONG).show();
            } else {
                
                //audioConfig配置了
                if (audioMap == null || audioMap.size() == 0) {
                    //首次，没有audioMap，audioMap需要初始化
                    audioMap = new HashMap<>();
                    // The JSON must be an array of objects with pushContent and audioRoute, for
                    // example [{"pushContent":"新订单","audioRoute":"a.mp3"}]. A duplicate
                    // pushContent keeps the later entry, because HashMap.put replaces.
                    List<Map> audioList = JSON.parseObject(audioConfig, new ArrayList<Map>().getClass());

                    for (Map entry : audioList) {
                        Log.i(TAG, "onNotificationPosted: pushContent: " + entry.get("pushContent").toString() + "audioRoute: " + entry.get("audioRoute").toString());
                        audioMap.put(entry.get("pushContent").toString(), entry.get("audioRoute").toString());
                    }
                }
                // Only a text that matches a configured pushContent has audio to play.
                if (audioMap.containsKey(notificationText)) {
                    final MediaPlayer player = new MediaPlayer(); // 初始化播放器（关键步骤！）
                    try {
                        Log.i(TAG, "onNotificationPosted: " + audioMap.get(notificationText));
                        // The route string is handed unchanged to the player as its source.
                        player.setDataSource(audioMap.get(notificationText)); // 传入网络音频URL

                        // 异步准备（推荐，避免阻塞主线程）
                        player.prepareAsync();

                        // 设置准备完成后的监听，准备好后自动播放
                        player.setOnPreparedListener(mp -> {
                            Log.d(TAG, "网络音频准备完成，开始播放");
                            mp.start(); // 准备好后自动播放
                        });

                        // 设置播放完成后的监听，释放资源
                        player.setOnCompletionListener(mp -> {
                            Log.d(TAG, "音频播放完成");
                            mp.release(); // 释放MediaPlayer资源
                        });

                        // 让处理程序延迟5秒执行，检查是否超时
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                if (player != null && !player.isPlaying()) {
                                    // 超时处理：释放资源并提示
                                    Log.e(TAG, "网络音频准备超时（5秒），可能是网络差或资源不可访问");
                                    player.release();
                                }
                            } catch (IllegalStateException e) {
                                // 播放已完成，播放器已释放
                            }
                        }, 5 * 1000);
                    } catch (IOException e) {
                        // When setDataSource fails, the player is released at once and no listener
                        // or timeout is left behind.
                        player.release();
                        e.printStackTrace();
                    }
                }


            }

        }
        // Every notification, own or not, is passed on to the superclass.
        super.onNotificationPosted(sbn);
    }

}
