package fr.fenvara.tec.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.fenvara.tec.R;
import fr.fenvara.tec.TransportsEnCommun;

/**
 * Service appelé quand une notification est reçue
 */
public class GcmIntentService extends IntentService {
    
    /**
     * The name is used for the worker thread that runs onHandleIntent.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The wake lock id that GcmBroadcastReceiver adds is not part of the push.
        extras.remove("android.support.content.wakelockid");

        // Empty extras post nothing, but the wakeful intent below is still completed.
        if (!extras.isEmpty()) {
            // All three handled message types post a notification; any other type is ignored.
            switch (gcm.getMessageType(intent)) {
                case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
                    sendNotification(intent);
                    break;

                case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                    sendNotification(intent);
                    break;

                case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
                    sendNotification(intent);
                    break;
            }
        }
        // Always runs, whatever the branch, to release the wake lock taken when the receiver
        // started this service.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * @param intent Intent passé par le GCM à l'application
     */
    private void sendNotification(Intent intent) {
        String contentTitle = intent.getExtras().getString("title");
        String contentText = intent.getExtras().getString("text");
        // The "id" extra must be a decimal integer string; a non-numeric value throws
        // NumberFormatException. Send-error and deleted-messages notices carry none and use 0. A new
        // notification with the same id replaces the one already shown.
        int uid = Integer.parseInt(intent.getExtras().getString("id", "0"));
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and flags 0 mean every notification shares one PendingIntent, which opens
        // TransportsEnCommun.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, TransportsEnCommun.class), 0);

        NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(contentTitle)
                .bigText(contentText);

        // The vibration pattern is 0 ms wait, 300 ms on, 300 ms off, 300 ms on. The green light is
        // on for 1000 ms and off for 2000 ms.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setStyle(notificationStyle)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 300, 300, 300})
                .setLights(Color.GREEN, 1000, 2000)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(uid, mBuilder.build());
    }
}
