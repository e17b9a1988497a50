/*
 * Fetches the signed-in account and its notice inbox as JSON from two endpoints of a city's API,
 * sending only the session cookies that the WebView cookie store holds for both. The constructor
 * snapshots those cookies once, and every request reuses that snapshot, so callers can compare it
 * against the live store with sessionIsCurrent before trusting results. The nested Rules class
 * then takes the account document, a friends document and the current time, and decides notice by
 * notice whether one may be shown, combining category switches, muted peers, relationships,
 * ownership and quiet hours.
 */
package top.evtetix.preview;

import android.net.Network;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NoticeInbox {
    private static final int MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
    /**
     * Session cookie values must be exactly 43 characters from the letters, digits, underscore and
     * hyphen; anything else voids the whole cookie set.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");
    private static final Pattern NOTICE_ID = Pattern.compile("[a-f0-9]{32}");
    private static final Pattern CLOCK_TIME = Pattern.compile("(?:[01][0-9]|2[0-3]):[0-5][0-9]");
    private static final String[] SESSION_COOKIES = {"__Host-mm_network", "mm_session"};

    private final URL accountUrl;
    private final URL inboxUrl;
    private final Network network;
    private final String session;

    /**
     * The session is kept only when both endpoints see an identical cookie string; if they differ,
     * or either is empty, session becomes "" and hasSession reports false.
     */
    NoticeInbox(City city, Network network) throws IOException {
        accountUrl = Api.url(city, "me");
        inboxUrl = Api.url(city, "notices");
        this.network = network;
        String account = sessionCookies(accountUrl);
        String inbox = sessionCookies(inboxUrl);
        session = account.equals(inbox) ? account : "";
    }

    boolean hasSession() {
        return !session.isEmpty();
    }

    /**
     * Re-reads the cookie store for both URLs, so a logout or account switch in the WebView after
     * construction makes this false even though the snapshot is unchanged.
     */
    boolean sessionIsCurrent() {
        return hasSession() && session.equals(sessionCookies(accountUrl))
                && session.equals(sessionCookies(inboxUrl));
    }

    JSONObject account() throws IOException, JSONException {
        return get(accountUrl);
    }

    /**
     * Returns null when get saw 401 or 403, meaning the session was rejected rather than the inbox
     * being empty.
     */
    JSONArray notices() throws IOException, JSONException {
        JSONObject object = get(inboxUrl);
        if (object == null) return null;
        JSONArray items = object.getJSONArray("items");
        // More than 100 items is treated as a malformed response instead of being truncated.
        if (items.length() > 100) throw new JSONException("Invalid inbox size");
        return items;
    }

    /**
     * Builds a canonical "name=value; name=value" string in the fixed SESSION_COOKIES order,
     * whatever order the store returns, so two URLs with the same cookies compare equal. For
     * example "mm_session=X; __Host-mm_network=Y" becomes "__Host-mm_network=Y; mm_session=X". A
     * listed cookie with no value, a value failing TOKEN, or the same name appearing twice makes
     * the result "", while unlisted cookies are dropped.
     */
    private static String sessionCookies(URL url) {
        String raw = CookieManager.getInstance().getCookie(url.toExternalForm());
        if (raw == null) return "";
        String[] values = new String[SESSION_COOKIES.length];
        for (String part : raw.split(";")) {
            String[] pair = part.trim().split("=", 2);
            for (int i = 0; i < SESSION_COOKIES.length; i++) {
                if (!SESSION_COOKIES[i].equals(pair[0])) continue;
                if (pair.length != 2 || !TOKEN.matcher(pair[1]).matches() || values[i] != null) return "";
                values[i] = pair[1];
            }
        }
        StringBuilder useable = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) continue;
            if (useable.length() > 0) useable.append("; ");
            useable.append(SESSION_COOKIES[i]).append('=').append(values[i]);
        }
        return useable.toString();
    }

    /**
     * Returns the parsed object for a 200 response with an application/json type, null for 401 or
     * 403, and throws IOException for every other status or type; the connection is always
     * disconnected in the finally block.
     */
    private JSONObject get(URL url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection)
                (network == null ? url.openConnection() : network.openConnection(url));
        try {
            // Redirects are not followed, so a 3xx answer fails the status check and throws
            // instead of carrying the cookie elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(6500);
            connection.setReadTimeout(8500);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent",
                    "MeybodNativeAndroid/Inbox (Android) Chrome/WebView");
            connection.setRequestProperty("Cookie", session);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
                    status == HttpURLConnection.HTTP_FORBIDDEN) return null;
            String type = connection.getContentType();
            if (status != HttpURLConnection.HTTP_OK || type == null ||
                    !"application/json".equals(type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unexpected inbox response");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (;;) {
                    int count = input.read(buffer);
                    if (count == -1) break;
                    // The size check happens before writing, so the buffered body never exceeds 2
                    // MiB; an interrupt from a cancelled job also stops the read between chunks.
                    if (Thread.currentThread().isInterrupted() || output.size() + count > MAX_RESPONSE_BYTES)
                        throw new IOException("Inbox response interrupted or too large");
                    output.write(buffer, 0, count);
                }
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }

    static boolean validNoticeId(String value) {
        return NOTICE_ID.matcher(value).matches();
    }

    /**
     * Built once per sync from fresh account and friends data; every set is filled in the
     * constructor and never changed afterwards.
     */
    static final class Rules {
        final boolean enabled;
        final boolean quiet;
        private final boolean admin;
        private final JSONObject categories;
        private final Set<String> muted;
        private final Set<String> friends;
        private final Set<String> requests;
        private final Set<String> businesses;

        Rules(JSONObject friends, JSONObject account, long nowSeconds) throws JSONException {
            JSONObject preferences = account.getJSONObject("prefs");
            JSONObject controls = preferences.optJSONObject("notificationPreferences");
            if (controls == null) controls = new JSONObject();
            // Notifications count as enabled unless the account explicitly turns them off.
            enabled = preferences.optBoolean("notifications", true);
            quiet = quietHours(controls.optJSONObject("quiet"), nowSeconds);
            admin = "owner".equals(account.optString("role"));
            categories = controls.optJSONObject("categories");
            muted = strings(controls.optJSONArray("mutedFriends"));
            businesses = strings(preferences.optJSONArray("businesses"));
            this.friends = people(friends.getJSONArray("friends"), false);
            requests = people(friends.getJSONArray("requests"), true);
        }

        /**
         * First maps the notice kind to a preference category, rejecting unknown kinds outright,
         * then applies the user's category switch and muted list, and finally a per-kind
         * relationship check. For example a "message" from a peer who is in the friends list, not
         * muted, and whose private_message category is absent from the categories object passes.
         */
        boolean permits(JSONObject notice) throws JSONException {
            String kind = notice.getString("kind");
            JSONObject data = notice.getJSONObject("data");
            String peer = data.optString("peer");
            String category;
            switch (kind) {
                case "answer": category = "question_reply"; break;
                case "message": category = "private_message"; break;
                case "location": category = "location_request"; break;
                case "plan": category = "meetup"; break;
                case "friend": category = "friend_request"; break;
                case "friend_accepted": category = "friend_accepted"; break;
                case "business": category = "business_update"; break;
                case "admin": category = "admin_review"; break;
                case "city_event": category = "event_reminder"; break;
                case "city_news": category = "city_news"; break;
                case "app_update": category = "app_update"; break;
                case "report": category = "report_update"; break;
                default: return false;
            }
            // Business updates and city news stay off unless their category is explicitly set
            // true; all other categories are on unless set false.
            boolean allowedByDefault = !("business".equals(kind) || "city_news".equals(kind));
            if (!(categories == null ? allowedByDefault
                    : categories.optBoolean(category, allowedByDefault)) ||
                    muted.contains(peer)) {
                return false;
            }
            switch (kind) {
                case "message":
                case "location":
                case "friend_accepted":
                    return friends.contains(peer);
                case "plan":
                    // A plan without a peer passes; one with a peer needs that peer to be a
                    // friend.
                    return peer.isEmpty() || friends.contains(peer);
                case "friend":
                    return requests.contains(peer);
                case "business":
                    return businesses.contains(data.optString("place"));
                case "admin":
                    return admin;
                case "app_update":
                    // Only a JSON boolean true counts; the string "true" does not.
                    return Boolean.TRUE.equals(data.opt("manual"));
                default:
                    return true;
            }
        }

        private static Set<String> strings(JSONArray values) {
            Set<String> set = new HashSet<>();
            if (values == null) return set;
            for (int i = 0; i < values.length(); i++) {
                Object value = values.opt(i);
                if (value instanceof String) set.add((String) value);
            }
            return set;
        }

        /**
         * Reads the "id" of every entry, or with incomingOnly only those whose "incoming" flag is
         * true; a missing id throws JSONException and fails the whole Rules construction.
         */
        private static Set<String> people(JSONArray values, boolean incomingOnly)
                throws JSONException {
            Set<String> set = new HashSet<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                if (!incomingOnly || value.optBoolean("incoming"))
                    set.add(value.getString("id"));
            }
            return set;
        }

        /**
         * Missing settings mean enabled with a 23:00 to 08:00 window, and a start or end not in
         * HH:MM 24-hour form makes the result quiet rather than not quiet.
         */
        private static boolean quietHours(JSONObject quiet, long nowSeconds) {
            if (quiet != null && !quiet.optBoolean("enabled", true)) return false;
            String start = quiet == null ? "23:00" : quiet.optString("start", "23:00");
            String end = quiet == null ? "08:00" : quiet.optString("end", "08:00");
            if (!CLOCK_TIME.matcher(start).matches() || !CLOCK_TIME.matcher(end).matches())
                return true;
            int from = minutes(start);
            int to = minutes(end);
            // minute of the day at UTC+3:30
            int now = (int) ((nowSeconds / 60L + 210L) % 1440L);
            // A window with start before end is half-open within one day; a start after end wraps
            // past midnight, and equal start and end is never quiet. For example nowSeconds 0
            // gives now 210 (03:30), and with 1380 to 480 the wrap test 210 < 480 makes it quiet.
            return from < to ? (from <= now && now < to)
                    : (from > to && (now >= from || now < to));
        }

        private static int minutes(String value) {
            return Integer.parseInt(value.substring(0, 2)) * 60 +
                    Integer.parseInt(value.substring(3));
        }
    }
}
