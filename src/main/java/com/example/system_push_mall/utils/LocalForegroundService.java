/*
 * One of a pair of services that keep each other running. Each enters the foreground, binds to the
 * other and, when that binding drops, re-enters the foreground and binds again. onCreate creates
 * the binder and calls the private startService. Every onStartCommand rebinds to
 * RemoteForegroundService. On Android 8.0 and later, the notification is removed again unless
 * "workState" in "hsps" is "1". On older versions an empty notification is used, and from Android
 * 4.3 CancelNotificationService reuses ID 10.
 */
package com.example.system_push_mall.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lzpf.pick.IMyAidlInterface;

public class LocalForegroundService extends Service {
    private static String TAG = "LocalForegroundService";

    /**
     * The stub's only method is empty, so binding here only links the two services' lifetimes.
     */
    private MyBinder myBinder;
    /**
     * Holds the current binding to RemoteForegroundService. It stays null until the first
     * onStartCommand.
     */
    private Connection connection;

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        myBinder = new MyBinder();
        startService();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        if (connection != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * This no-argument overload is separate from Context.startService(Intent), which is used
     * inside it for CancelNotificationService.
     */
    private void startService() {
        Log.i("LocalForegroundService", "本地进程开启");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder;
            SharedPreferences sharedPreferences;
            if (KeepAliveModule.context != null) {
                builder = new NotificationCompat.Builder(KeepAliveModule.context, "service"); // 第二个参数是通道ID
                sharedPreferences = KeepAliveModule.context.getSharedPreferences("hsps", Context.MODE_PRIVATE);


            } else {
                builder = new NotificationCompat.Builder(this, "service"); // 第二个参数是通道ID
                sharedPreferences = getSharedPreferences("hsps", Context.MODE_PRIVATE);
            }
            // An absent key reads as "", so the service counts as not at work. "1" keeps the
            // notification; "0" or nothing removes it right after startForeground.
            String workState = sharedPreferences.getString("workState", "");
            Log.i("上班状态", workState);
            boolean work;
            if (workState.equals("1")) {
                work = true;
            } else {
                work = false;
            }
            // The channel id "service" must match the one the builder was given. Re-creating an
            // existing channel on every call is allowed by the platform.
            NotificationChannel notificationChannel = new NotificationChannel("service", "service", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);                // 设置通知LED提示
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); // 设置锁屏可见性
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification notification = builder.setOngoing(true)
                    .setContentTitle("运行状态")
                    .setContentText("后台运行中")
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build();
            // ID 10 is shared with CancelNotificationService, which relies on posting under the
            // same ID.
            startForeground(10, notification);
            if (!work) {
                // stopForeground(true) removes the notification and leaves the foreground state,
                // but the started service keeps running.
                stopForeground(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(10, new Notification());
            startService(new Intent(this, CancelNotificationService.class));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(10, new Notification());
        }
    }

    private void bindService() {
        // The last binding is released first, so the service holds one binding at a time.
        if (connection != null) {
            unbindService(connection);
        }
        connection = new Connection();
        Intent i = new Intent(LocalForegroundService.this, RemoteForegroundService.class);
        bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command drops the old binding and makes a new one, so repeated starts never
        // stack bindings.
        bindService();
        return super.onStartCommand(intent, flags, startId);
    }

    void init() {
        Log.e(TAG, "启动位置上传任务");

    }


    class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 连接
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected");
            // A drop means the other service's process went away. BIND_AUTO_CREATE in bindService
            // recreates it, and startService restores this service's foreground state.
            startService(); // 断开就重新启动并绑定
            bindService();
        }
    }

    class MyBinder extends IMyAidlInterface.Stub {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString)
            throws RemoteException {
        }
    }

    /**
     * 用同一通知ID发送一个空的前台通知后立即停止自身，
     * 以便在低版本系统上去掉前台服务的通知
     */
    public static class CancelNotificationService extends Service {

        /**
         * 只在服务创建时调用一次
         */
        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(10, new Notification());
            stopSelf();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
