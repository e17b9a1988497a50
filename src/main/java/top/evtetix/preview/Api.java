/*
 * Sends JSON requests to a city's service under its /pilot/ web root and keeps that city's session
 * cookies in private SharedPreferences. Each request goes through send, which attaches the stored
 * cookies for the city and writes a JSON body when one is given. It then reads a size-capped
 * response, saves any Set-Cookie headers and wraps the status and parsed JSON in a Reply. Cookies
 * are stored as preference keys of the form origin, a bar, then the cookie name, so each city's
 * session stays separate and can be cleared on its own. Methods that touch the cookie store are
 * synchronized on the class.
 */
package top.evtetix.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    private static final String AGENT = "MeybodNativeAndroid/0.3.3 (Android)";
    /**
     * Upper bound on a response body: 8388608 bytes, which is 8 × 1024 × 1024.
     */
    private static final int MAX_BYTES = 8388608;

    static boolean staging() {
        return !BuildConfig.SERVER_ORIGIN.isEmpty();
    }

    static String origin(City c) {
        return staging() ? BuildConfig.SERVER_ORIGIN : "https://" + c.host;
    }

    static String publicOrigin(City c) {
        return staging() ? BuildConfig.PUBLIC_ORIGIN : "https://" + c.host;
    }

    static String webRoot(City c) {
        return origin(c) + ((!staging() || c == City.MEYBOD) ? "/pilot/" : "/pilot/city/" + c.id + "/");
    }

    /**
     * With the /pilot/ root, the path "me" resolves to origin + "/pilot/api/me".
     */
    static URL url(City c, String path) throws IOException {
        return new URL(webRoot(c) + "api/" + path);
    }

    static Reply get(Context context, City city, String path) throws IOException {
        return send(context, city, path, null, null);
    }

    /**
     * A null body becomes an empty object, so send still makes a POST and writes "{}".
     */
    static Reply post(Context context, City city, String path, JSONObject body) throws IOException {
        return send(context, city, path, body == null ? new JSONObject() : body, null);
    }

    /**
     * The request is a POST exactly when body is non-null, and a GET otherwise. A non-null network
     * routes the connection through that Network instead of the default one.
     */
    static Reply send(Context context, City city, String path, JSONObject body, Network network) throws IOException {
        URL u = url(city, path);
        HttpURLConnection c = network == null
            ? (HttpURLConnection) u.openConnection()
            : (HttpURLConnection) network.openConnection(u);
        // Redirects are not followed, so a 3xx reply comes back as its own status code rather than
        // the target's.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setConnectTimeout(6500); c.setReadTimeout(8500);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", AGENT);
        // A null context skips both sending and storing cookies.
        String cookie = context == null ? "" : cookieHeader(context, city);
        if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
        try {
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Origin", publicOrigin(city));
                try (OutputStream o = c.getOutputStream()) { o.write(payload); }
            }
            int code = c.getResponseCode();
            // Cookies are saved for every status, errors included, before the body is read.
            if (context != null) storeCookies(context, city, c.getHeaderFields());
            // The error stream can be null, in which case the body stays null.
            InputStream stream = code >= 400 ? c.getErrorStream() : c.getInputStream();
            JSONObject json = null;
            // An unparsable body leaves json null; only a 200 reply treats that as an error.
            if (stream != null) try (stream; ByteArrayOutputStream b = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192]; int n;
                // The size check runs before each write, so the buffer never exceeds MAX_BYTES. A
                // thread interrupted mid-read also aborts the request.
                while ((n = stream.read(chunk)) != -1) { if (Thread.currentThread().isInterrupted() || b.size() + n > MAX_BYTES) throw new IOException("Response interrupted or too large"); b.write(chunk, 0, n); }
                json = new JSONObject(b.toString(StandardCharsets.UTF_8.name()));
            } catch (JSONException ignored) {
            }
            // Only a 200 reply needs JSON. Other statuses may return a null body, and Reply.error
            // falls back to its fixed message.
            if (code == 200 && json == null) throw new IOException("Invalid JSON response");
            return new Reply(code, json);
        } finally {
            c.disconnect();
        }
    }

    private static SharedPreferences jar(Context c) {
        return c.getApplicationContext().getSharedPreferences("native_session", Context.MODE_PRIVATE);
    }

    private static String jarKey(City c) {
        return origin(c) + "|";
    }

    /**
     * For example, the stored entries origin|sid=abc and origin|t=1 produce "sid=abc; t=1". Their
     * order follows the map's iteration order.
     */
    static synchronized String cookieHeader(Context context, City city) {
        StringBuilder out = new StringBuilder(); String prefix = jarKey(city);
        for (Map.Entry<String, ?> e : jar(context).getAll().entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getValue() instanceof String) {
                if (out.length() > 0) out.append("; ");
                out.append(e.getKey().substring(prefix.length())).append('=').append(e.getValue());
            }
        }
        return out.toString();
    }

    /**
     * Counts as signed in when at least one cookie is stored for the city.
     */
    static synchronized boolean signedIn(Context context, City city) { return !cookieHeader(context, city).isEmpty(); }

    static synchronized void clearSession(Context context, City city) {
        SharedPreferences.Editor e = jar(context).edit(); String prefix = jarKey(city);
        // commit writes synchronously, so a signedIn call made right after this returns false.
        for (String key : jar(context).getAll().keySet()) if (key.startsWith(prefix)) e.remove(key);
        e.commit();
    }

    private static synchronized void storeCookies(Context context, City city, Map<String, List<String>> headers) {
        SharedPreferences.Editor editor = null;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null || !"set-cookie".equals(header.getKey().toLowerCase(Locale.ROOT))) continue;
            for (String raw : header.getValue()) {
                // Only the leading name=value pair is used. Attributes such as Path, Domain and
                // Expires are ignored, and the value is split at the first '=' only.
                String[] parts = raw.split(";"); String[] nv = parts[0].trim().split("=", 2);
                if (nv.length != 2 || !nv[0].matches("[A-Za-z0-9_-]{1,64}")) continue;
                boolean expired = nv[1].isEmpty();
                // "sid=; Path=/" and "sid=abc; Max-Age = 0" both delete sid. Any other Max-Age
                // value keeps it.
                for (int i = 1; i < parts.length; i++) if (parts[i].trim().toLowerCase(Locale.ROOT).replace(" ", "").equals("max-age=0")) expired = true;
                // The editor is created lazily, so a reply without cookies commits nothing.
                if (editor == null) editor = jar(context).edit();
                if (expired) editor.remove(jarKey(city) + nv[0]); else editor.putString(jarKey(city) + nv[0], nv[1]);
            }
        }
        if (editor != null) editor.commit();
    }

    static final class Reply {
        final int status;
        final JSONObject body;
        Reply(int status, JSONObject body) { this.status = status; this.body = body; }
        /**
         * Only exactly 200 counts as success, so 201 or 204 do not.
         */
        boolean ok() { return status == 200; }
        String error() {
            String value = body == null ? "" : body.optString("error", "");
            return value.isEmpty() ? "پاسخ سرویس شهر معتبر نبود؛ دوباره تلاش کن." : value;
        }
    }

    private Api() {}
}
