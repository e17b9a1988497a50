/*
 * Turns city-service JSON into immutable feed, people and weather values. loadFeed and loadWeather
 * fetch a path through get() and hand the body to parseFeed or parseWeather, while parsePeople
 * only parses a body its caller supplies. A freshly parsed Feed always carries unavailable
 * weather, and withWeather makes a copy holding a loaded Weather. Parsers skip malformed entries
 * instead of failing, except that parseFeed requires a "records" array.
 */
package top.evtetix.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CityApi {
    public static final class Feed {
        public final List<News> news;
        public final List<Place> places;
        public final Weather weather;

        Feed(List<News> news, List<Place> places, Weather weather) {
            this.news = Collections.unmodifiableList(news);
            this.places = Collections.unmodifiableList(places);
            this.weather = weather;
        }

        Feed withWeather(Weather weather) { return new Feed(news, places, weather); }
    }

    public static final class News {
        public final String title, summary, category, sourceName, sourceUrl;
        public final long publishedAt;

        News(String title, String summary, String category, String sourceName, String sourceUrl, long publishedAt) {
            this.title = title; this.summary = summary; this.category = category;
            this.sourceName = sourceName; this.sourceUrl = sourceUrl; this.publishedAt = publishedAt;
        }
    }

    public static final class Place {
        public final String id, phone, title, address, category;
        public final boolean person, current;
        public final double latitude, longitude;

        /**
         * Short form for entries with no id or phone, never a person and never current.
         */
        Place(String title, String address, String category, double latitude, double longitude) {
            this("", "", false, false, title, address, category, latitude, longitude);
        }

        Place(String id, String phone, boolean person, boolean current, String title, String address,
              String category, double latitude, double longitude) {
            this.id = id; this.phone = phone; this.person = person; this.current = current;
            this.title = title; this.address = address; this.category = category;
            this.latitude = latitude; this.longitude = longitude;
        }
    }

    public static final class Weather {
        /**
         * Boxed so a missing reading can be null, as unavailableWeather returns.
         */
        public final Double temperature;
        public final String status, label;

        Weather(Double temperature, String status, String label) {
            this.temperature = temperature; this.status = status; this.label = label;
        }
    }

    static Feed loadFeed(City city) throws IOException, JSONException { return parseFeed(get(city, "public")); }

    static Weather loadWeather(City city) throws IOException, JSONException { return parseWeather(get(city, "weather")); }

    static Feed parseFeed(JSONObject root) throws JSONException {
        // getJSONArray throws JSONException when records is absent or not an array, so the whole
        // load fails rather than yielding an empty feed.
        final JSONArray records = root.getJSONArray("records");
        final List<News> news = new ArrayList<>();
        final List<Place> places = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            final JSONObject wrapper = records.optJSONObject(i);
            final JSONObject data = wrapper == null ? null : wrapper.optJSONObject("data");
            // Entries without a data object, or flagged sample or archived, are dropped;
            // optBoolean treats missing flags as false.
            if (data == null || data.optBoolean("sample") || data.optBoolean("archived")) continue;
            final String title = data.optString("title", "").trim();
            if (title.isEmpty()) continue;
            // Kinds other than news and place are ignored; wrapper is non-null here because data
            // was found inside it.
            switch (wrapper.optString("kind")) {
                case "news" -> news.add(new News(title, data.optString("body", ""),
                        data.optString("category", "خبر شهر"), data.optString("sourceName", ""),
                        data.optString("source", ""), wrapper.optLong("publishedAt")));
                case "place" -> {
                    final double latitude = data.optDouble("lat");
                    // optDouble gives NaN for missing or non-numeric fields, so lng falls back to
                    // lon, and a place lacking lat or both longitudes fails the isFinite check.
                    // For example, lat 32.26 with only lon 54.02 is kept.
                    final double longitude = data.optDouble("lng", data.optDouble("lon"));
                    if (Double.isFinite(latitude) && Double.isFinite(longitude)
                            && Math.abs(latitude) <= 90D && Math.abs(longitude) <= 180D)
                        places.add(new Place(wrapper.optString("id"), Shop.phone(data.optString("phone", "")), false, false,
                                title, data.optString("address", ""), data.optString("type", "مکان"), latitude, longitude));
                }
            }
        }
        // Sorts newest first by publishedAt; a missing publishedAt counts as 0 and sorts last. The
        // trim keeps 120 items, so of 150 the 30 oldest go.
        news.sort(Comparator.comparingLong((News value) -> value.publishedAt).reversed());
        if (news.size() > 120) news.subList(120, news.size()).clear();
        return new Feed(news, places, unavailableWeather());
    }

    static List<Place> parsePeople(JSONObject root) {
        final List<Place> places = new ArrayList<>();
        // serverTime is the reference for ages, and a missing updated counts as now, giving an age
        // of 0.
        final long now = root.optLong("serverTime");
        for (String field : new String[]{"friends", "publicPeople"}) {
            final JSONArray values = root.optJSONArray(field);
            for (int i = 0; values != null && i < values.length(); i++) {
                final JSONObject person = values.optJSONObject(i);
                if (person == null) continue;
                final JSONObject position = person.optJSONObject("position");
                // A position counts as current unless its freshness is "previous", and a missing
                // freshness defaults to "recent". Without a position, lastPosition is used and
                // current stays false.
                final boolean current = position != null && !"previous".equals(position.optString("freshness", "recent"));
                final JSONObject location = position == null ? person.optJSONObject("lastPosition") : position;
                if (location == null) continue;
                final double latitude = location.optDouble("lat");
                final double longitude = location.optDouble("lon");
                if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) continue;
                final String name = person.optString("name", person.optString("username", "دوست"));
                // Example: serverTime 5000 and updated 3800 give an age of 1200, which is passed
                // to Shop.ago.
                final long age = now - location.optLong("updated", now);
                places.add(new Place("person:" + person.optString("id"), "", true, current, name + (current ? " · الان" : " · آخرین موقعیت"),
                        (current ? "موقعیت الان؛ به‌روز شده " : "آخرین موقعیت معلوم، نه موقعیت الان؛ ") + Shop.ago(age), "person", latitude, longitude));
            }
        }
        return places;
    }

    static Weather parseWeather(JSONObject root) {
        // Prefer a fresh station observation, then fall back to the forecast.
        final JSONObject current = root.optJSONObject("observation");
        final JSONObject forecast = root.optJSONObject("forecast");
        final JSONObject ages = root.optJSONObject("ages");
        final JSONObject fetchAge = ages == null ? null : ages.optJSONObject("fetch");
        final boolean leaseExpired = root.optBoolean("offline");
        final boolean recordStale = fetchAge != null && fetchAge.optBoolean("stale");
        // Any of the three staleness signals marks the reply as expired, which changes the
        // forecast's status and label.
        final boolean freshnessExpired = root.optBoolean("stale") || leaseExpired || recordStale;
        final String state = root.optString("status");
        final double observation = current == null ? Double.NaN : current.optDouble("temperatureC");
        final double nextHour = forecast == null ? Double.NaN : forecast.optDouble("temperatureC");

        // available defaults to true when the key is absent here, but the forecast branch below
        // also needs it explicitly true.
        final boolean available = root.optBoolean("available", true)
                && !"expired".equals(state) && !"disabled".equals(state) && !"unavailable".equals(state);
        // current is non-null whenever observation is finite. The last clause means that in a
        // stale reply the observation must carry stale explicitly false. For example, root stale
        // true with no stale key on the observation skips to the forecast.
        if (available && Double.isFinite(observation) && !leaseExpired && !recordStale && !current.optBoolean("stale") &&
                (!freshnessExpired || !current.optBoolean("stale", true)))
            return new Weather(observation, "ready", "دمای ایستگاه هواشناسی");
        // The forecast temperature is still used when stale, with status "stale" and the
        // stored-forecast label.
        if (available && Double.isFinite(nextHour) && root.optBoolean("available"))
            return new Weather(nextHour, freshnessExpired ? "stale" : "ready", freshnessExpired
                    ? "پیش‌بینی ذخیره‌شده" : "پیش‌بینی هوا");
        return unavailableWeather();
    }

    static Weather unavailableWeather() { return new Weather(null, "unavailable", "هواشناسی فعلاً در دسترس نیست"); }

    private static JSONObject get(City city, String path) throws IOException {
        final Api.Reply reply = Api.get(null, city, path);
        // Any non-ok reply becomes an IOException, so callers never parse an error body.
        if (!reply.ok()) throw new IOException("City service is unavailable");
        return reply.body;
    }
}
