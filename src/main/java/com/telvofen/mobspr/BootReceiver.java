/*
 * On each broadcast it receives, logs it and schedules WebSocketMessagingService with the system
 * JobScheduler. The job repeats every fifteen minutes, is kept across reboots and needs some
 * network connection.
 */
package com.telvofen.mobspr;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvofen.mobspr.services.WebSocketMessagingService;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Built once per receiver instance and reused afterwards.
     */
    private JobInfo jobInfo = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("service:receiver","boot broadcast received ");
        scheduleJob(context);
    }
    
    private JobInfo getJobInfo(Context context){
        if(jobInfo==null){
            // Job id 10: scheduling again with the same id replaces the earlier job rather than
            // adding another, and 1000 * 60 * 15 ms is fifteen minutes.
            jobInfo = new JobInfo.Builder(10,new ComponentName(context.getApplicationContext().getPackageName(), WebSocketMessagingService.class.getName()))
                    .setPersisted(true)
                    .setPeriodic(1000 * 60 * 15)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
        }
        
        return jobInfo;
    }
   
   
    private void scheduleJob(Context context){
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(getJobInfo(context));
    }
    
}
