/*
 * Checks how push messages become notifications. handle creates GcmIntentService under
 * Robolectric, calls onHandleIntent directly and returns every notification the shadow
 * NotificationManager has recorded so far, so later calls in one test also see earlier
 * notifications. message builds the receive intent with a title, a text, and the is_forapp and
 * app_id extras that choose between an app notice and a promotion.
 */
package net.zalsano.photoinframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class PushTest extends AppTest {

    private static List<Notification> handle(Intent message) {
        GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
        service.onHandleIntent(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent message(String isForApp, String appId) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234")
                .putExtra("title", "New frames").putExtra("msg", "Ten new frames are in")
                .putExtra("is_forapp", isForApp).putExtra("app_id", appId);
    }

    @Test
    public void aMessageReachesTheServiceAndOpensTheAppFromItsNotification() throws Exception {
        Intent message = message("true", "");
        // The broadcast path is followed only as far as the service start: the started intent must
        // name GcmIntentService and carry the title, and it is then handled directly.
        RuntimeEnvironment.getApplication().sendBroadcast(message);
        settle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("New frames", started.getStringExtra("title"));

        Notification notification = handle(started).get(0);
        assertEquals("New frames", shadowOf(notification).getContentTitle().toString());
        assertEquals("Ten new frames are in", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aPromotionIsPostedOnlyWhenItsAppIsNotInstalled() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        assertTrue(handle(message("false", "com.example.installed")).isEmpty());

        // The first message posted nothing, so index 0 here is the notification for the second
        // message.
        Notification notification = handle(message("false", "com.example.other")).get(0);
        // A promotion for an app that is not installed opens the store page through an ACTION_VIEW
        // market uri built from app_id.
        assertEquals(R.drawable.ic_heart, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.other"), opens.getData());
    }

    @Test
    public void aDeletedMessagesNoticePostsItsText() throws Exception {
        // This notice carries only message_type, with no title or text extras, and must still post
        // a notification.
        Intent notice = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages");
        Notification notification = handle(notice).get(0);
        assertEquals("Deleted messages on server", shadowOf(notification).getContentText().toString());
    }
}
