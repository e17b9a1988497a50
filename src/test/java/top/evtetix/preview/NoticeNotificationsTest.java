/*
 * Checks NoticeNotifications.sync, which fetches the account and notices from TestServer and posts
 * system notifications for new ones. Each sync() call replaces the served account (its quiet
 * setting and server time iat) and notices, clears posted notifications, syncs, and returns the
 * count. Each number asserted is therefore what that one sync posted. Setup grants notification
 * permission, stores a session cookie and switches the feature on.
 */
package top.evtetix.preview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.net.Network;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeNotificationsTest {
    static final String USER = "ab".repeat(16);
    final TestServer server = NoticeInboxTest.newServer();
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager manager = app.getSystemService(NotificationManager.class);
    String quiet = "{\"enabled\":false}";

    @Before public void enable() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().setCookie(NoticeInboxTest.O, "mm_session=" + NoticeInboxTest.A);
        NoticeNotifications.setEnabled(app, true);
    }

    @After public void stop() { server.close(); }

    /**
     * Pads the id to 32 hex digits and uses the answer kind, which the rules allow by default.
     */
    static String n(int id, long created) {
        return "{\"id\":\"" + String.format("%032x", id) + "\",\"user_id\":\"" + USER
                + "\",\"kind\":\"answer\",\"data\":{},\"created\":" + created + ",\"seen\":0}";
    }

    /** Serves the account at server time iat with these notices, syncs, and counts alerts posted by it. */
    int sync(Network network, long iat, String... notices) {
        server.on("/pilot/api/me", 200, "{\"me\":{\"id\":\"" + USER + "\",\"prefs\":{\"notificationPreferences\":{\"quiet\":"
                + quiet + "}}},\"serverTime\":" + iat + ",\"unread\":" + notices.length + ",\"friends\":[],\"requests\":[]}");
        server.on("/pilot/api/notices", 200, "{\"items\":[" + String.join(",", notices) + "]}");
        manager.cancelAll();
        NoticeNotifications.sync(app, network);
        return shadowOf(manager).getAllNotifications().size();
    }

    int sync(long iat, String... notices) { return sync(null, iat, notices); }

    /**
     * The first sync posts nothing even for a notice created at iat, and later syncs don't alert
     * it either. Only n(2), newer than the baseline, alerts.
     */
    @Test public void firstSyncOnlySetsBaseline() {
        assertEquals(0, sync(1000, n(1, 1000)));
        assertEquals(0, sync(1000));
        assertEquals(0, sync(1000, n(1, 1000)));
        assertEquals(1, sync(1001, n(1, 1000), n(2, 1001)));
    }

    /**
     * n(1) and n(2) share the second 1001, yet n(1) never repeats and n(2) still alerts once, so
     * notices in one second are told apart.
     */
    @Test public void sameSecondNoticesAlertOnce() {
        sync(1000);
        assertEquals(1, sync(1001, n(1, 1001)));
        assertEquals(0, sync(1001));
        assertEquals(0, sync(1001, n(1, 1001)));
        assertEquals(1, sync(1001, n(1, 1001), n(2, 1001)));
        assertEquals(0, sync(1002, n(1, 1001), n(2, 1001)));
    }

    /**
     * 100000-13600 = 86400 s, a full day, is skipped. 200000-113601 = 86399 s alerts.
     */
    @Test public void noticesADayOldAreIgnored() {
        sync(1000);
        assertEquals(0, sync(100000, n(1, 13600)));
        assertEquals(1, sync(200000, n(2, 113601)));
    }

    /**
     * With the default window, iat 2000 is 00:33 UTC, 04:03 at UTC+3:30, so it is quiet and
     * nothing posts. After quiet is switched off, n(1) still alerts, showing the quiet sync did
     * not move past it.
     */
    @Test public void quietHoursKeepTheCursor() {
        quiet = "{}";
        sync(1000);
        assertEquals(0, sync(2000, n(1, 1500)));
        quiet = "{\"enabled\":false}";
        assertEquals(1, sync(3000, n(1, 1500)));
    }

    /**
     * The custom network switches notifications off and on during the first request. That sync
     * posts nothing. The next ordinary sync also posts nothing for a newer notice.
     */
    @Test public void syncStartedBeforeASwitchFlipWritesNothing() {
        sync(1000);
        AtomicBoolean flip = new AtomicBoolean(true);
        Network network = new Network(1) {
            @Override public URLConnection openConnection(URL url) throws IOException {
                if (flip.getAndSet(false)) {
                    NoticeNotifications.setEnabled(app, false);
                    NoticeNotifications.setEnabled(app, true);
                }
                // Still opens a plain connection, so the request reaches TestServer.
                return url.openConnection();
            }
        };
        assertEquals(0, sync(network, 2000, n(1, 1500)));
        assertEquals(0, sync(3000, n(2, 2500)));
    }
}
