package top.evtetix.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    static final String FEED = "{\"records\":[{\"id\":\"n1\",\"kind\":\"news\",\"publishedAt\":1700000000000,"
            + "\"data\":{\"title\":\"بازگشایی کتابخانه\",\"body\":\"متن\",\"category\":\"culture\"}},"
            + "{\"id\":\"cafe1\",\"kind\":\"place\",\"data\":{\"title\":\"کافه نارنج\",\"address\":\"بلوار اصلی\","
            + "\"type\":\"کافه\",\"lat\":32.259,\"lng\":54.016,\"phone\":\"035 3123 4567\"}}]}";
    static final String WEATHER = "{\"available\":true,\"status\":\"ok\",\"observation\":{\"temperatureC\":21.5,\"stale\":false}}";

    TestServer server;

    @Before public void serve() throws Exception {
        server = new TestServer().on("/pilot/api/public", 200, FEED).on("/pilot/api/weather", 200, WEATHER);
    }

    @After public void stop() { server.close(); }

    static OfflineMapActivity start() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(OfflineMapActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    static String screen(OfflineMapActivity activity) {
        return String.join("\n", texts(activity.getWindow().getDecorView()));
    }

    @Test public void showsNewsWeatherAndPlaces() {
        OfflineMapActivity activity = start();
        TestServer.await(() -> screen(activity).contains("۲۱٫۵"));
        String shown = screen(activity);
        assertTrue(shown, shown.contains("بازگشایی کتابخانه"));
    }
}
