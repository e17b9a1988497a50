/*
 * Exercises NoticeInbox: reading the session cookie for the server origin, fetching the account
 * and notices, and the Rules that decide whether a notice may alert. Rules is built from a people
 * list, an account object and a time in seconds, and permits() takes a notice with kind and data.
 * Cookies are set through the WebView CookieManager, and TestServer records each request as method
 * and path, cookie header and body.
 */
package top.evtetix.preview;

import static org.junit.Assert.*;

import android.webkit.CookieManager;

import java.net.URI;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticeInboxTest {
    /**
     * A and B are both 43 characters long; B uses letters, digits, '-' and '_'.
     */
    static final String O = BuildConfig.SERVER_ORIGIN + "/", A = "a".repeat(43), B = "B-_9".repeat(10) + "xyz";
    /**
     * Friend f, request r marked incoming, and request o without the incoming flag.
     */
    static final String PEOPLE = "{\"friends\":[{\"id\":\"f\"}],\"requests\":[{\"id\":\"r\",\"incoming\":true},{\"id\":\"o\"}]}";
    final TestServer server = newServer();

    static TestServer newServer() { try { return new TestServer(); } catch (Exception e) { throw new AssertionError(e); } }

    @After public void stop() { server.close(); }

    static void cookie(String url, String value) { CookieManager.getInstance().setCookie(url, value); }

    static NoticeInbox inbox() throws Exception { return new NoticeInbox(City.MEYBOD, null); }

    static NoticeInbox.Rules rules(String account, long now) throws JSONException {
        return new NoticeInbox.Rules(new JSONObject(PEOPLE), new JSONObject(account), now);
    }

    static boolean ok(NoticeInbox.Rules r, String kind, String data) throws JSONException {
        return r.permits(new JSONObject("{\"kind\":\"" + kind + "\",\"data\":" + data + "}"));
    }

    /** Seconds at which the UTC+3:30 clock reads hh:mm. */
    static long at(int hh, int mm) { return 864000L + ((hh * 60 + mm - 210 + 1440) % 1440) * 60L; }

    static boolean quiet(String q, int hh, int mm) throws JSONException {
        return rules("{\"prefs\":{\"notificationPreferences\":{\"quiet\":" + q + "}}}", at(hh, mm)).quiet;
    }

    /**
     * The header sends __Host-mm_network before mm_session and drops the unrelated cookie. A
     * 42-character token, or one ending in '!', gives no session, and the open inbox notices the
     * change. A second mm_session set for a subdomain host also leaves no session.
     */
    @Test public void sessionCookiesAreCanonicalAndRejectBadOrRepeatedTokens() throws Exception {
        cookie(O, "mm_session=" + A);
        cookie(O, "other=1");
        cookie(O, "__Host-mm_network=" + B);
        server.on("/pilot/api/me", 200, "{\"me\":null}");
        NoticeInbox inbox = inbox();
        assertTrue(inbox.sessionIsCurrent());
        inbox.account();
        assertEquals("GET /pilot/api/me|__Host-mm_network=" + B + "; mm_session=" + A + "|", server.requests.get(0));
        cookie(O, "mm_session=" + A.substring(1));
        assertFalse(inbox.sessionIsCurrent());
        assertFalse(inbox().hasSession());
        cookie(O, "mm_session=" + A.substring(1) + "!");
        assertFalse(inbox().hasSession());
        cookie(O, "mm_session=" + A);
        assertTrue(inbox().hasSession());
        cookie("http://x." + URI.create(O).getHost() + "/", "mm_session=" + B);
        assertFalse(inbox().hasSession());
    }

    /**
     * At noon nothing is quiet. Message, location and friend_accepted need the peer to be a
     * friend. A plan needs no peer or a friend. A friend notice needs an incoming request.
     * app_update needs manual to be boolean true. Admin is allowed only for the owner role, and
     * news is refused.
     */
    @Test public void permitsFollowsEachKindsRelationship() throws Exception {
        NoticeInbox.Rules r = rules("{\"prefs\":{}}", at(12, 0));
        assertTrue(r.enabled);
        for (String kind : new String[] {"message", "location", "friend_accepted"}) {
            assertTrue(kind, ok(r, kind, "{\"peer\":\"f\"}"));
            assertFalse(kind, ok(r, kind, "{\"peer\":\"r\"}"));
        }
        assertTrue(ok(r, "plan", "{}"));
        assertTrue(ok(r, "plan", "{\"peer\":\"f\"}"));
        assertFalse(ok(r, "plan", "{\"peer\":\"x\"}"));
        assertTrue(ok(r, "friend", "{\"peer\":\"r\"}"));
        assertFalse(ok(r, "friend", "{\"peer\":\"o\"}"));
        assertFalse(ok(r, "friend", "{\"peer\":\"f\"}"));
        assertFalse(ok(r, "admin", "{}"));
        assertTrue(ok(r, "app_update", "{\"manual\":true}"));
        assertFalse(ok(r, "app_update", "{\"manual\":\"true\"}"));
        for (String kind : new String[] {"answer", "city_event", "report"}) assertTrue(kind, ok(r, kind, "{}"));
        assertFalse(ok(r, "news", "{}"));
        assertTrue(rules("{\"role\":\"owner\",\"prefs\":{}}", 0).permits(new JSONObject("{\"kind\":\"admin\",\"data\":{}}")));
    }

    /**
     * Business and city news are off by default, even for a followed place. Once enabled, business
     * is allowed only for places in businesses. question_reply false blocks answer. A muted friend
     * blocks even a city_event naming them, and the non-string 3 in the list does not break
     * parsing. notifications false turns enabled off.
     */
    @Test public void categoriesDefaultOnExceptBusinessAndNewsAndMutedPeersBlock() throws Exception {
        NoticeInbox.Rules plain = rules("{\"prefs\":{\"businesses\":[\"p\"],\"notificationPreferences\":{}}}", 0);
        assertFalse(ok(plain, "business", "{\"place\":\"p\"}"));
        assertFalse(ok(plain, "city_news", "{}"));
        NoticeInbox.Rules set = rules("{\"prefs\":{\"notifications\":false,\"businesses\":[\"p\"],\"notificationPreferences\":"
                + "{\"mutedFriends\":[\"f\",3],\"categories\":{\"business_update\":true,\"city_news\":true,\"question_reply\":false}}}}", 0);
        assertFalse(set.enabled);
        assertTrue(ok(set, "business", "{\"place\":\"p\"}"));
        assertFalse(ok(set, "business", "{\"place\":\"q\"}"));
        assertTrue(ok(set, "city_news", "{}"));
        assertFalse(ok(set, "answer", "{}"));
        assertTrue(ok(set, "city_event", "{}"));
        assertFalse(ok(set, "message", "{\"peer\":\"f\"}"));
        assertFalse(ok(set, "city_event", "{\"peer\":\"f\"}"));
    }

    /**
     * By default quiet runs from 23:00 up to, not including, 08:00, wrapping past midnight.
     * enabled false turns it off. A custom 09:00–17:00 window includes its start and excludes its
     * end. Equal start and end are never quiet. A one-digit hour or an end of 24:00 still leaves
     * noon quiet.
     */
    @Test public void quietHoursWrapPastMidnightAndFailClosed() throws Exception {
        NoticeInbox.Rules none = rules("{\"prefs\":{}}", at(3, 30));
        assertTrue(none.quiet);
        assertTrue(quiet("{}", 23, 0));
        assertTrue(quiet("{}", 7, 59));
        assertFalse(quiet("{}", 8, 0));
        assertFalse(quiet("{}", 22, 59));
        assertFalse(quiet("{\"enabled\":false}", 3, 30));
        assertTrue(quiet("{\"start\":\"09:00\",\"end\":\"17:00\"}", 9, 0));
        assertFalse(quiet("{\"start\":\"09:00\",\"end\":\"17:00\"}", 17, 0));
        assertFalse(quiet("{\"start\":\"09:00\",\"end\":\"17:00\"}", 3, 30));
        assertFalse(quiet("{\"start\":\"10:00\",\"end\":\"10:00\"}", 10, 0));
        assertFalse(quiet("{\"start\":\"10:00\",\"end\":\"10:00\"}", 3, 0));
        assertTrue(quiet("{\"start\":\"9:00\",\"end\":\"17:00\"}", 12, 0));
        assertTrue(quiet("{\"start\":\"09:00\",\"end\":\"24:00\"}", 12, 0));
    }

    /**
     * 100 items are accepted and 101 throw JSONException.
     */
    @Test public void inboxOfMoreThanHundredNoticesIsRejected() throws Exception {
        cookie(O, "mm_session=" + A);
        String hundred = String.join(",", Collections.nCopies(100, "{}"));
        server.on("/pilot/api/notices", 200, "{\"items\":[" + hundred + "]}");
        NoticeInbox inbox = inbox();
        assertEquals(100, inbox.notices().length());
        server.on("/pilot/api/notices", 200, "{\"items\":[" + hundred + ",{}]}");
        assertThrows(JSONException.class, inbox::notices);
    }
}
