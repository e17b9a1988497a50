/*
 * Checks how CityApi turns server JSON into feed records, people markers and a weather reading,
 * with no network involved. The feed helper wraps record snippets in a records array for
 * parseFeed, while weather and is build and check values from parseWeather. Each test feeds
 * crafted records and asserts which ones survive, in what order and with which derived fields. The
 * cases therefore read as a specification of the parser's filtering, ordering and fallback rules.
 */
package top.evtetix.preview;

import static org.junit.Assert.*;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.evtetix.preview.CityApi.Place;
import top.evtetix.preview.CityApi.Weather;

@RunWith(RobolectricTestRunner.class)
public class CityApiTest {
    /**
     * Joins the given comma-separated record objects inside {'records':[...]}; org.json accepts
     * the single-quoted keys used throughout these tests.
     */
    static CityApi.Feed feed(String records) throws JSONException {
        return CityApi.parseFeed(new JSONObject("{'records':[" + records + "]}"));
    }

    static Weather weather(String json) throws JSONException { return CityApi.parseWeather(new JSONObject(json)); }

    /**
     * Compares the temperature as a boxed Double, so the unavailable cases can assert a null
     * reading.
     */
    static void is(Weather w, Double t, String status) {
        assertEquals(t, w.temperature);
        assertEquals(status, w.status);
    }

    /**
     * Sample, archived, blank-titled and data-less news are dropped, and the event record lands in
     * neither list. The archived place is dropped too. Only ' N ' survives, trimmed to "N" and
     * given the default category. A feed with no weather leaves status "unavailable".
     */
    @Test public void feedDropsSampleArchivedAndUntitled() throws Exception {
        CityApi.Feed f = feed("{'kind':'news','data':{'title':'A','sample':true}},{'kind':'news','data':{'title':'B','archived':true}},"
                + "{'kind':'news','data':{'title':' '}},{'kind':'news'},{'kind':'event','data':{'title':'E'}},"
                + "{'kind':'place','data':{'title':'P','lat':1,'lng':2,'archived':true}},{'kind':'news','data':{'title':' N '}}");
        assertEquals(1, f.news.size());
        assertEquals("N", f.news.get(0).title);
        assertEquals("خبر شهر", f.news.get(0).category);
        assertTrue(f.places.isEmpty());
        assertEquals("unavailable", f.weather.status);
        // A body without a records key throws instead of giving an empty feed.
        assertThrows(JSONException.class, () -> CityApi.parseFeed(new JSONObject("{}")));
    }

    /**
     * Only A and B keep both coordinates in range: C has no longitude, D no latitude, E has
     * latitude 91 (over 90) and F longitude -181 (under -180). B carries both keys, and 54.3 shows
     * that lng wins over lon. The phone "0912 345 6789" loses its spaces and swaps the leading 0
     * for +98.
     */
    @Test public void placeTakesLngOrLon() throws Exception {
        List<Place> p = feed("{'id':'a','kind':'place','data':{'title':'A','lat':32.2,'lon':54.1,'phone':'0912 345 6789'}},"
                + "{'kind':'place','data':{'title':'B','lat':32.2,'lng':54.3,'lon':1}},{'kind':'place','data':{'title':'C','lat':32.2}},"
                + "{'kind':'place','data':{'title':'D','lng':54}},{'kind':'place','data':{'title':'E','lat':91,'lng':54}},"
                + "{'kind':'place','data':{'title':'F','lat':1,'lng':-181}}").places;
        assertEquals(2, p.size());
        assertEquals(54.1, p.get(0).longitude, 0);
        assertEquals("+989123456789", p.get(0).phone);
        assertEquals(54.3, p.get(1).longitude, 0);
    }

    @Test public void newsIsNewestFirstCappedAt120() throws Exception {
        StringBuilder b = new StringBuilder("{'kind':'news','data':{'title':'none'}}");
        // Because 7 and 150 share no factor, i*7%150 for i = 0..149 hits every value 0..149 once
        // in shuffled order. Keeping 149 down to 30 proves both the newest-first sort and the cut
        // at 120. The undated first record is not among them.
        for (int i = 0; i < 150; i++) b.append(",{'kind':'news','publishedAt':").append(i * 7 % 150).append(",'data':{'title':'t'}}");
        List<CityApi.News> n = feed(b.toString()).news;
        assertEquals(120, n.size());
        for (int i = 0; i < 120; i++) assertEquals(149 - i, n.get(i).publishedAt);
    }

    /**
     * Four markers come out of six people: a, b and the public f by their titles, plus one
     * nameless friend whose last position gives longitude 4. b's position is marked previous, so b
     * is not current, yet its latitude 1 comes from position rather than lastPosition. b has no
     * name, so its username is used. A nameless friend falls back to the generic label.
     */
    @Test public void peopleAreCurrentOrLastKnown() throws Exception {
        List<Place> p = CityApi.parsePeople(new JSONObject("{'serverTime':9000,'friends':["
                + "{'id':'a','name':'A','position':{'lat':1,'lon':2}},{'id':'b','username':'b','position':{'lat':1,'lon':2,'freshness':'previous'},'lastPosition':{'lat':7,'lon':7}},"
                + "{'id':'c','lastPosition':{'lat':3,'lon':4}},{'id':'d','position':{'lat':1},'lastPosition':{'lat':3,'lon':4}},{'id':'e'}],"
                + "'publicPeople':[{'id':'f','name':'F','position':{'lat':5,'lon':6,'freshness':'recent'}}]}"));
        assertEquals(4, p.size());
        assertTrue(p.get(0).current);
        assertEquals("person:a", p.get(0).id);
        assertEquals("A · الان", p.get(0).title);
        assertFalse(p.get(1).current);
        assertEquals("b · آخرین موقعیت", p.get(1).title);
        assertEquals(1, p.get(1).latitude, 0);
        assertFalse(p.get(2).current);
        assertEquals("دوست · آخرین موقعیت", p.get(2).title);
        assertEquals(4, p.get(2).longitude, 0);
        assertTrue(p.get(3).current);
        assertEquals("F · الان", p.get(3).title);
    }

    /**
     * The age is serverTime minus updated, in seconds. 9000-7800 = 1200 s reads as 20 minutes for
     * a current position. 9000-1800 = 7200 s reads as 2 hours, in the shorter last-position
     * wording. With no updated field the text says just now.
     */
    @Test public void personAgeIsFromServerTime() throws Exception {
        List<Place> p = CityApi.parsePeople(new JSONObject("{'serverTime':9000,'friends':[{'position':{'lat':1,'lon':2,'updated':7800}},"
                + "{'lastPosition':{'lat':1,'lon':2,'updated':1800}},{'position':{'lat':1,'lon':2}}]}"));
        assertTrue(p.get(0).address, p.get(0).address.endsWith("؛ به\u200cروز شده ۲۰ دقیقه پیش"));
        assertTrue(p.get(1).address, p.get(1).address.endsWith("؛ ۲ ساعت پیش"));
        assertTrue(p.get(2).address, p.get(2).address.endsWith("همین الان"));
    }

    /**
     * An observation beats the forecast. A top-level stale flag is overridden when the observation
     * itself says stale:false. A stale observation gives way to the forecast (30) while status
     * stays ready. A forecast alone gets the forecast label.
     */
    @Test public void weatherPrefersAFreshObservation() throws Exception {
        Weather w = weather("{'observation':{'temperatureC':21.5},'forecast':{'temperatureC':30}}");
        is(w, 21.5, "ready");
        assertEquals("دمای ایستگاه هواشناسی", w.label);
        is(weather("{'available':true,'stale':true,'observation':{'temperatureC':21.5,'stale':false}}"), 21.5, "ready");
        is(weather("{'available':true,'observation':{'temperatureC':21.5,'stale':true},'forecast':{'temperatureC':30}}"), 30.0, "ready");
        assertEquals("پیش‌بینی هوا", weather("{'available':true,'forecast':{'temperatureC':30}}").label);
    }

    @Test public void staleWeatherFallsBackToTheStoredForecast() throws Exception {
        // Top-level stale, offline, and a stale fetch age each force the stored forecast with
        // status "stale". For offline and fetch age this holds even though the observation says
        // stale:false.
        for (String s : new String[]{"'stale':true", "'offline':true", "'ages':{'fetch':{'stale':true}}"}) {
            Weather w = weather("{'available':true," + s + ",'observation':{'temperatureC':21.5" + (s.startsWith("'stale'") ? "" : ",'stale':false") + "},'forecast':{'temperatureC':30}}");
            is(w, 30.0, "stale");
            assertEquals("پیش‌بینی ذخیره‌شده", w.label);
        }
    }

    @Test public void weatherIsUnavailable() throws Exception {
        for (String s : new String[]{"'available':false", "'available':true,'status':'expired'", "'available':true,'status':'disabled'",
                "'available':true,'status':'unavailable'"}) {
            // Each case keeps both readings in the body: available false and the expired, disabled
            // and unavailable statuses all win over the data present.
            is(weather("{" + s + ",'observation':{'temperatureC':21.5},'forecast':{'temperatureC':30}}"), null, "unavailable");
        }
        // With no available key, a forecast alone is not enough, whereas an observation alone (the
        // first weather test) is. A non-numeric temperature also gives "unavailable".
        is(weather("{'forecast':{'temperatureC':30}}"), null, "unavailable");
        is(weather("{'available':true,'observation':{'temperatureC':'x'}}"), null, "unavailable");
    }
}
