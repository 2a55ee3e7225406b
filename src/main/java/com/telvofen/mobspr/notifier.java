/*
 * Posts a local notification through one lazily created shared instance. sendMessage logs the text
 * and hands it to createNotification, which takes an embedded title out of the body and wraps the
 * caller's intent into an activity PendingIntent. It then makes sure the high-importance
 * "mpr_lotto" channel exists on Android O and later, and posts the result.
 */
package com.telvofen.mobspr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class notifier {

    /**
     * Created on the first call to instance() and shared by all later callers.
     */
    private static  notifier m_instance;
   public static notifier instance(){
       if(m_instance==null)
           m_instance = new notifier();
       return m_instance;
   }
   notifier(){}
   public void sendMessage(String title, String body,Context context,Intent intent,PendingIntent pendingIntent){
      
       Log.d(title,body);
       createNotification(title,body,context,intent,pendingIntent);
       
       
   }
    
    public void createNotification(String title,String body,Context context,Intent intent,PendingIntent pendingIntent){

        // A body of the form "title!!@@text" carries its own title
        if(body.indexOf("!!@@")>-1){
            // For "Win!!@@You won" the title becomes "Win" and the body "You won"; text after a
            // second separator is dropped.
            String heading[] = body.split("!!@@");
            title = heading[0];
            body = heading[1];
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,"mpr_lotto");
        // Sets flags on the caller's own Intent; together they bring an existing copy of the
        // target activity to the top instead of starting another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent _pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(_pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker(body)
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; older versions use the builder's defaults and
        // vibration pattern directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel defaultChannel = notificationManager.getNotificationChannel("mpr_lotto");
            if(defaultChannel==null) {
                defaultChannel = new NotificationChannel("mpr_lotto", "Default Channel for MPR", NotificationManager.IMPORTANCE_HIGH);
                defaultChannel.setLightColor(Color.GREEN);
                defaultChannel.enableVibration(true);
                notificationManager.createNotificationChannel(defaultChannel);
            }
        }
        
            
        // Fixed id 1 makes each new notification replace the one currently shown.
        notificationManager.notify(1,notificationBuilder.build());
    }
}
