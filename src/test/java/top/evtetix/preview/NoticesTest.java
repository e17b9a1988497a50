/*
 * Robolectric tests of the notice alerts. The first turns notifications on from the map screen,
 * grants the notification permission and checks that both inbox jobs are pending, that the switch
 * shows as on, and that the services shortcut opens the city's web root. The second runs
 * NoticeNotifications.sync twice against the TestServer, first with nothing unread and then with
 * one newer notice. It checks that exactly one notification results and that tapping it opens the
 * notices page. Each test gets a fresh server from serve, and stop releases the port so the next
 * test can bind it again.
 */
package top.evtetix.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * Fixed 32-character ids for the signed-in user and the friend; the second test's notice
     * reuses FRIEND as both its own id and its peer.
     */
    static final String ME = "0123456789abcdef0123456789abcdef";
    static final String FRIEND = "fedcba9876543210fedcba9876543210";

    final Application app = RuntimeEnvironment.getApplication();
    TestServer server;

    @Before public void serve() throws Exception { server = new TestServer(); }

    @After public void stop() { server.close(); }

    /**
     * Builds the /pilot/api/me reply with notifications on and quiet hours off; only serverTime
     * and the unread count change between the two syncs.
     */
    static String account(long serverTime, int unread) {
        return "{\"me\":{\"id\":\"" + ME + "\",\"name\":\"سارا\",\"role\":\"user\",\"prefs\":{\"notifications\":true,"
                + "\"notificationPreferences\":{\"quiet\":{\"enabled\":false}},\"businesses\":[]}},\"serverTime\":"
                + serverTime + ",\"unread\":" + unread + ",\"friends\":[{\"id\":\"" + FRIEND + "\"}],\"requests\":[]}";
    }

    /**
     * Builds ServicesActivity from the intent and returns the last URL loaded by the first WebView
     * under its decor view; get(0) throws if the screen has no WebView.
     */
    static String loaded(Intent intent) {
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class, intent).setup().get();
        return shadowOf(MapScreenTest.views(services.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
    }

    @Test public void theSwitchSchedulesTheInboxJobsAfterThePermission() {
        OfflineMapActivity activity = MapScreenTest.start();
        MapScreenTest.click(activity, "اعلان‌ها");
        // The activity must ask for POST_NOTIFICATIONS as the first requested permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded in the shadow before the callback, so any permission check the
        // activity makes inside it sees the permission as granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result is delivered by calling the callback directly with request code 2.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(NoticeNotifications.PERIODIC_JOB));
        assertNotNull(jobs.getPendingJob(NoticeNotifications.IMMEDIATE_JOB));
        assertTrue(MapScreenTest.screen(activity.getWindow().getDecorView()).contains("اعلان‌ها: روشن"));

        // The activity started by the services click is passed to loaded, which expects the bare
        // web root with no path after it.
        MapScreenTest.click(activity, "خدمات شهر");
        assertEquals(Api.webRoot(City.MEYBOD), loaded(shadowOf(activity).getNextStartedActivity()));
    }

    @Test public void aNewerNoticeIsAlertedAndOpensTheInbox() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Sets a 43-character session cookie on the web root so the sync's requests carry a
        // session.
        CookieManager.getInstance().setCookie(Api.webRoot(City.MEYBOD), "mm_session=" + "a".repeat(43));
        NoticeNotifications.setEnabled(app, true);
        // Baseline sync: serverTime 5000, nothing unread and no items, so nothing is posted.
        server.on("/pilot/api/me", 200, account(5000, 0)).on("/pilot/api/notices", 200, "{\"items\":[]}");
        NoticeNotifications.sync(app, null);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // Second sync: serverTime 5010, one unread item, and an unseen message notice created at
        // 5005, which is later than the first sync's 5000.
        server.on("/pilot/api/me", 200, account(5010, 1)).on("/pilot/api/notices", 200, "{\"items\":[{\"id\":\"" + FRIEND
                + "\",\"user_id\":\"" + ME + "\",\"kind\":\"message\",\"data\":{\"peer\":\"" + FRIEND + "\"},\"created\":5005,\"seen\":0}]}");
        NoticeNotifications.sync(app, null);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("اعلان تازه", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent recovers the Intent wrapped in the notification's PendingIntent.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("NOTICES", open.getStringExtra("section"));
        // Opening that intent lands on the web root plus "notices".
        assertEquals(Api.webRoot(City.MEYBOD) + "notices", loaded(open));
    }
}
