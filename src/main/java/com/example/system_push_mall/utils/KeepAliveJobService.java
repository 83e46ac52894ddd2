/*
 * Keeps two foreground services alive by running a scheduled job that starts each one again
 * whenever it is found not running. startJob registers job id 10 with JobScheduler, and stopJob
 * cancels that id. On Android 7.0 and later the job runs only once, so each onStartJob schedules
 * the next run, which makes a loop. Below 7.0 a periodic job repeats without that.
 */
package com.example.system_push_mall.utils;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * kill后本地服务后台启动方案
 * 使用JobService定时启动Service
 */

public class KeepAliveJobService extends JobService {

    /**
     * 该方法为抽象方法，继承JobService后必须实现
     * 定时任务开启的回调
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i("KeepAliveJobService", "JobService onStartJob 开启");
        // 使用循环来定时开启任务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The forced call schedules id 10 again even though it is already known, and
            // scheduling a job under an existing id replaces the old one, so the next run falls 5
            // to 10 seconds after this one.
            startJob(this, true);
        }

        // From Android 8.0 a job may not start a background service; both services go into the
        // foreground in onCreate, as a foreground start requires.
        boolean localServiceRunning = ServiceUtils.isServiceRunning(this, LocalForegroundService.class.getName());
        Log.i("KeepAliveJobService", "本地服务开启" + localServiceRunning);
        // Only a service that is not running is started, so a live service does not get a second
        // start command each cycle.
        if (!localServiceRunning) {
            Intent localService = new Intent(this, LocalForegroundService.class);
            ContextCompat.startForegroundService(this, localService);
        }

        boolean remoteServiceRunning = ServiceUtils.isServiceRunning(this, RemoteForegroundService.class.getName());
        Log.i("KeepAliveJobService", "远程服务开启" + remoteServiceRunning);
        if (!remoteServiceRunning) {
            Intent remoteService = new Intent(this, RemoteForegroundService.class);
            ContextCompat.startForegroundService(this, remoteService);
        }

        //如果你的任务是耗时的，要返回true；如果你的任务很快就做完了，那就是false
        return false;
    }

    /**
     * 停止定时任务的回调
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("KeepAliveJobService", "JobService onStopJob 关闭");
        // Returning false asks the system not to retry a stopped run, so the only rescheduling is
        // the startJob call in onStartJob.
        return false;
    }

    /**
     * 开启一个轮询任务，并执行，重复调用每隔一段时间就会调用一次onStartJob()
     */
    public static void startJob(Context context, boolean isForce) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobInfos = scheduler.getAllPendingJobs();
        boolean isHas = false;
        for (JobInfo jobInfo : jobInfos) {
            Log.i("KeepAliveJobService", jobInfo.toString());
            // Id 10 must match the ids in the builder and in stopJob, or the pending check and the
            // cancel miss this job.
            if (jobInfo.getId() == 10) {
                isHas = true;
                break;
            }
        }

        // If the job is pending and isForce is false, the method does nothing; with isForce true
        // it always schedules.
        if (!isHas || isForce) {
            Log.i("KeepAliveJobService", "创建新任务");
            // A persisted job is kept across a reboot, which needs the boot-completed permission.
            JobInfo.Builder builder = new JobInfo.Builder(10, new ComponentName(context.getPackageName(), KeepAliveJobService.class.getName())).setPersisted(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                builder.setPeriodic(5000);
            } else {
                // Android 7.0以上延迟5s来执行任务
                builder.setMinimumLatency(5000);
                // With no constraints set, the deadline limits the delay to 10 seconds after the
                // 5-second minimum.
                builder.setOverrideDeadline(10000);
            }
            scheduler.schedule(builder.build());
        }
    }

    /**
     * 关闭一个轮询任务
     */
    public static void stopJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Log.i("KeepAliveJobService", "关闭JOB任务");
        scheduler.cancel(10);
    }
}
