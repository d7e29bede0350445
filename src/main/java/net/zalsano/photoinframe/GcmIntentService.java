/*
 * Handles incoming Cloud Messaging intents handed over by GcmBroadcastReceiver and turns them into
 * a single status-bar notification. Send-error and deleted-message events post fixed text that
 * opens MainActivity. Regular messages not from "google.com/iid" read title, msg, url, is_forapp,
 * app_id and minutes from the extras. When is_forapp is "false", the notification links to
 * app_id's market details page and is suppressed if that package is already installed. The wake
 * lock taken by the receiver is released at the end of every call, even when extras are empty.
 */
package net.zalsano.photoinframe;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * All notifications share this id, so each new one replaces the one currently shown.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Fetched again on each sendNotification call instead of being cached at creation.
     */
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    private static final String TAG = "test";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the Intent's extras
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // With no extras, nothing is posted, but the wake lock below is still released.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
                String title = "No Title";
                String msg = "Send Error";
                String url = "";
                String is_forapp = "true";
                String app_id = "";
                // An is_forapp of "true" routes the tap to MainActivity, and an empty minutes
                // string only triggers the logged NumberFormatException in sendNotification.
                sendNotification(is_forapp, title, msg, url, app_id, "");
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                String title = "No Title";
                String msg = "Deleted messages on server";
                String url = "";
                String is_forapp = "true";
                String app_id = "";
                sendNotification(is_forapp, title, msg, url, app_id, "");
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                String from = extras.getString("from");

                // Messages from "google.com/iid" are skipped and produce no notification.
                if (!"google.com/iid".equals(from))
                {
                    String title = extras.getString("title");
                    String msg = extras.getString("msg");
                    String url = extras.getString("url");
                    String is_forapp = extras.getString("is_forapp");
                    String app_id = extras.getString("app_id");
                    String minutes = extras.getString("minutes");

                    // Example: is_forapp "false" with app_id "com.example.x" that is installed
                    // sets print to false, so nothing is posted. An empty app_id always posts.
                    if (is_forapp.equals("false")) {
                        boolean print = true;
                        if (!app_id.equals("")) {
                            if (Provider.isPackageInstalled(app_id, getApplicationContext()))
                                print = false;
                        }

                        if (print)
                            sendNotification(is_forapp, title, msg, url, app_id, minutes);
                    } else
                        sendNotification(is_forapp, title, msg, url, app_id, minutes);


                    // Logged even when the notification was suppressed.
                    Log.i(TAG, "Received: " + extras.toString());
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    // This is just one simple example of what you might choose to do with
    // a GCM message.
    private void sendNotification(String is_forapp, String title, String msg, String url, String app_id, String minutes) {

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent;

        // Only the exact string "false" picks the market link; any other value opens MainActivity.
        if (is_forapp.equals("false")){
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+app_id));
        }
        else{
            notificationIntent = new Intent(this, MainActivity.class);
        }

        // Request code 0 and no flags are used for both targets, so an equal pending intent
        // already held by the system is reused.
        PendingIntent intent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // The launcher icon is the default; market-link notifications use the heart drawable
        // instead.
        int icon = R.mipmap.ic_launcher;
        if (is_forapp.equals("false")){
            icon = R.drawable.ic_heart;
        }
        if (minutes!=null){

            try
            {
                // minutes such as "5" parses to 5. A non-numeric value is only logged, and the
                // notification is still built and posted below.
                int int_mins = Integer.parseInt(minutes);
                if (int_mins>0){
                    Handler handler= new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }

                    }, int_mins * 1000);

                }

            }
            catch(NumberFormatException e)
            {
                e.printStackTrace();
            }

        }
        // BigTextStyle shows the full msg when the notification is expanded, and setAutoCancel
        // removes it once tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setSound(alarmSound)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);


        mBuilder.setContentIntent(intent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }
}
