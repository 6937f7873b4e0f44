/*
 * Covers the network map, the itinerary placeholder and push notifications. The map test turns
 * connectivity off and back on through the ConnectivityManager shadow. It then calls the WebView's
 * client by hand to check that the spinner and the map swap visibility. push() sends a Cloud
 * Messaging receive broadcast and takes the service the app's receiver starts. It runs
 * GcmIntentService on that intent by hand and reads back the notification posted under the given
 * id.
 */
package fr.fenvara.tec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.fenvara.tec.notifications.GcmIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 12, 14 and 15: the network map, the itinerary and push messages. */
public class OtherSectionsTest extends AppTest {

    @Test
    public void networkMap() {
        chosen(NetworksTest.ANGERS);
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that the same connection can be restored further
        // down.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Section 3 is the network map. Started offline, it shows the no-internet error.
        TransportsEnCommun main = TripsTest.start(TransportsEnCommun.class, new Intent().putExtra("section_number", 3));
        assertEquals(context().getString(R.string.error_nointernet), text(main, R.id.error_text_map));

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Tapping the error view retries, now that the connection is back.
        main.findViewById(R.id.error_map).performClick();
        WebView map = (WebView) main.findViewById(R.id.network_wv);
        // The plan PDF of ANGERS goes to Google's document viewer, with its URL appended as it
        // stands, not encoded.
        assertEquals("https://docs.google.com/gview?embedded=true&url=http://angers.example/plans/plan-reseau.pdf",
                shadowOf(map).getLastLoadedUrl());
        WebViewClient page = shadowOf(map).getWebViewClient();
        // No page actually loads under Robolectric, so the client's callbacks are called directly.
        // On start the spinner shows and the WebView hides; on finish the reverse happens.
        page.onPageStarted(map, shadowOf(map).getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_map).getVisibility());
        assertEquals(View.GONE, map.getVisibility());
        page.onPageFinished(map, shadowOf(map).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.loading_map).getVisibility());
        assertEquals(View.VISIBLE, map.getVisibility());
    }

    @Test
    public void itinerary() {
        chosen(NetworksTest.ANGERS);
        // Section 5 is the itinerary, which only shows a work-in-progress icon and message.
        TransportsEnCommun main = TripsTest.start(TransportsEnCommun.class, new Intent().putExtra("section_number", 5));
        assertEquals(context().getString(R.string.error_wip_icon), text(main, R.id.error_icon_itinerary));
        assertEquals(context().getString(R.string.error_wip), text(main, R.id.error_text_itinerary));
    }

    @Test
    public void pushMessagesPostNotifications() {
        // The id extra "3" must become notification id 3, which is where push looks.
        Notification posted = push(new Intent().putExtra("title", "Grève").putExtra("text", "Trafic perturbé").putExtra("id", "3"), 3);
        assertEquals("Grève", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Trafic perturbé", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TransportsEnCommun.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // A send_error message still posts a notification built from its title and text.
        posted = push(new Intent().putExtra("message_type", "send_error").putExtra("title", "Erreur")
                .putExtra("text", "Message non envoyé").putExtra("id", "4"), 4);
        assertEquals("Erreur", posted.extras.getString(Notification.EXTRA_TITLE));
        // A deleted-messages notice carries no title, text or id.
        assertNotNull(push(new Intent().putExtra("message_type", "deleted_messages"), 0));
    }

    @Test
    public void pushWithEmptyExtrasPostsNothing() {
        // Extras that are an empty Bundle must post nothing under id 0.
        assertNull(push(new Intent().putExtras(new Bundle()), 0));
    }

    /** Delivers the push to the app's receiver, runs the service that it starts, and returns notification id. */
    static Notification push(Intent push, int id) {
        // The Cloud Messaging receive action and the app's package category route the broadcast to
        // the app's receiver.
        context().sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("fr.fenvara.tec"));
        settle();
        // Robolectric records the started service without running it. The service is therefore
        // built here and its intent handled by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing was posted under that id, which pushWithEmptyExtrasPostsNothing relies
        // on.
        return shadowOf(notifications).getNotification(id);
    }
}
