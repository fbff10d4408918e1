/*
 * Handles a scheduled broadcast by posting a notification. Its text comes from the intent's
 * RxDaysManager.NOTIFICATION_TEXT_KEY extra, and tapping it opens SplashScreenActivity with
 * LOCAL_NOTIFICATION_KEY set to true. A screen-dim wake lock that also turns the screen on is held
 * from the start of onReceive until the notification has been posted.
 */
package com.velberix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private final String LOG_TAG = LocalNotificationReceiver.class.getSimpleName();

    public static final String LOCAL_NOTIFICATION_KEY = "local_notification_key";

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "WakeLock Tag");
        wl.acquire();
        Log.i(LOG_TAG, "Broadcast Recieved");

        Intent splashScreenIntent = new Intent(context, SplashScreenActivity.class);
        splashScreenIntent.putExtra(LOCAL_NOTIFICATION_KEY, true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                splashScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notifText = intent.getStringExtra(RxDaysManager.NOTIFICATION_TEXT_KEY);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(notifText)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id means each new notification replaces any earlier one that is still shown.
        notificationManager.notify(456, builder.build());
        wl.release();
    }

    private int getNotificationIcon() {
        // From Lollipop on, the small icon is the tab_rx drawable; on earlier versions it is the
        // launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.tab_rx : R.mipmap.ic_launcher;
    }
}
