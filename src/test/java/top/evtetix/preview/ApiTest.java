/*
 * These tests run Api against a local TestServer under Robolectric. Going by the assertions, the
 * server records each request as method and path, the Cookie header, and the body, separated by
 * "|". They check that cookies from Set-Cookie are kept, joined into one header and removed; that
 * POST sends a JSON body, or "{}" for null; that the Meybod and Yazd cities map to different API
 * paths; which replies must parse as JSON; and that a reply body is capped at 8 MiB.
 */
package top.evtetix.preview;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    TestServer server;
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before public void start() throws IOException { server = new TestServer(); }
    @After public void stop() { server.close(); }

    /**
     * This is the most recent request the server received, in the "method path|cookie|body" form.
     */
    String last() { return server.requests.get(server.requests.size() - 1); }

    @Test public void cookiesAreKeptSentInOneHeaderAndRemoved() throws Exception {
        // A cookie named with a space is expected to be dropped. "t=x=y" keeps everything after
        // its first '=' as the value.
        server.on("/pilot/api/login", 200, "{}", "Set-Cookie: sid=abc; Path=/", "Set-Cookie: t=x=y; Max-Age=60", "Set-Cookie: bad name=1")
                .on("/pilot/api/me", 200, "{}")
                .on("/pilot/api/out", 401, "{}", "Set-Cookie: sid=; Path=/", "Set-Cookie: t=1; Max-Age = 0");
        assertFalse(Api.signedIn(ctx, City.MEYBOD));
        Api.post(ctx, City.MEYBOD, "login", null);
        Api.get(ctx, City.MEYBOD, "me");
        assertEquals(new HashSet<>(Arrays.asList("sid=abc", "t=x=y")), new HashSet<>(Arrays.asList(last().split("\\|")[1].split("; "))));
        // A null context sends no cookies and leaves the stored session in place.
        Api.get(null, City.MEYBOD, "out");
        assertEquals("GET /pilot/api/out|null|", last());
        assertTrue(Api.signedIn(ctx, City.MEYBOD));
        // After this reply empties sid and gives t a zero Max-Age, the city counts as signed out
        // and later requests carry no cookie.
        Api.get(ctx, City.MEYBOD, "out");
        assertFalse(Api.signedIn(ctx, City.MEYBOD));
        Api.get(ctx, City.MEYBOD, "me");
        assertEquals("GET /pilot/api/me|null|", last());
    }

    @Test public void postWritesItsBody() throws Exception {
        server.on("/pilot/city/yazd/api/login", 200, "{\"ok\":1}").on("/pilot/api/x", 200, "{}");
        assertEquals(1, Api.post(ctx, City.YAZD, "login", new JSONObject().put("u", "s")).body.getInt("ok"));
        assertEquals("POST /pilot/city/yazd/api/login|null|{\"u\":\"s\"}", last());
        Api.post(ctx, City.MEYBOD, "x", null);
        assertEquals("POST /pilot/api/x|null|{}", last());
        Api.get(ctx, City.MEYBOD, "x");
        assertEquals("GET /pilot/api/x|null|", last());
    }

    @Test public void onlyA200NeedsJson() throws Exception {
        // Only a 200 must be JSON, so "oops" under 200 throws. A 500 gives a null body and the
        // generic error text, and a 201 does not count as ok.
        server.on("/pilot/api/a", 200, "oops").on("/pilot/api/b", 500, "oops").on("/pilot/api/c", 201, "{}");
        assertThrows(IOException.class, () -> Api.get(ctx, City.MEYBOD, "a"));
        Api.Reply b = Api.get(ctx, City.MEYBOD, "b");
        assertEquals(500, b.status);
        assertNull(b.body);
        assertEquals("پاسخ سرویس شهر معتبر نبود؛ دوباره تلاش کن.", b.error());
        assertEquals("none", Api.get(ctx, City.MEYBOD, "none").error());
        assertFalse(Api.get(ctx, City.MEYBOD, "c").ok());
    }

    @Test public void bodyIsCappedAt8MiB() throws Exception {
        // The wrapper {"a":""} adds 8 characters, so this body is exactly 8,388,608 bytes, or 8
        // MiB, and is accepted. One more x goes past the cap and throws.
        String pad = "x".repeat(8388600);
        server.on("/pilot/api/a", 200, "{\"a\":\"" + pad + "\"}").on("/pilot/api/b", 200, "{\"a\":\"" + pad + "x\"}");
        assertEquals(8388600, Api.get(ctx, City.MEYBOD, "a").body.getString("a").length());
        assertThrows(IOException.class, () -> Api.get(ctx, City.MEYBOD, "b"));
    }
}
