/*
 * The start screen: the chosen city's offline map with its places and friends, and a news page
 * with the city's weather. Buttons above them choose the city, switch between map and news, sign
 * in, show the device's position, switch the inbox alerts and open the orders and web services.
 * The feed, weather, people and sign-in requests run one at a time on a single background thread;
 * each result comes back on the UI thread and is dropped when its city is no longer shown or the
 * screen is gone.
 */
package top.evtetix.preview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class OfflineMapActivity extends Activity {
    private static final int LOCATION_REQUEST = 1;
    private static final int NOTICE_REQUEST = 2;

    /**
     * One background thread runs the feed, weather, people and sign-in tasks strictly in the order
     * they were queued, so a weather fetch always finishes before the next feed load starts.
     * onDestroy shuts it down, and each result checks isDestroyed before it touches the views.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * This is the city on screen. Every background task captures it as its target and compares by
     * identity on return, so switching cities makes every pending result drop itself.
     */
    private City city;
    /** The feed shown for city, or null before its first successful load. */
    private CityApi.Feed feed;
    /**
     * This is true when the latest load for this city failed while an earlier feed is still shown.
     * loadFeed then re-shows that kept feed with both flags set while it retries.
     */
    private boolean refreshFailed;
    /**
     * These are the positions from the "people" endpoint. The list is empty while the city has no
     * session, and showPlaces adds it after the feed's places.
     */
    private List<CityApi.Place> people = Collections.emptyList();
    /**
     * This is the running position request, or null. It is cleared by its own fix callback and by
     * stopLocation, so at most one request is live.
     */
    private DeviceLocation location;
    private CityMapView map;
    private AroundView news;
    private TextView mapStatus;
    private Button cityButton;
    private Button signIn;
    private Button notices;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        city = City.lastUsed(this);

        LinearLayout root = Ui.root(this);
        cityButton = Ui.button(this, "", this::chooseCity);
        signIn = Ui.button(this, "", this::signIn);
        notices = Ui.button(this, "", this::toggleNotices);
        root.addView(row(cityButton, Ui.button(this, "نقشه", () -> showMap(true)),
                Ui.button(this, "خبرها", () -> showMap(false)), signIn));
        root.addView(row(Ui.button(this, "موقعیت من", this::locate), notices,
                Ui.button(this, "سفارش‌های من", () -> OrderActivity.open(this, city, null)),
                Ui.button(this, "خدمات شهر", () -> startActivity(
                        new Intent(this, ServicesActivity.class).putExtra("city", city.id)))));
        mapStatus = Ui.text(this, "", 14, Ui.MUTED, false);
        mapStatus.setPadding(dp(16), dp(4), dp(16), dp(4));
        // A polite live region makes screen readers announce the loading and error texts when they
        // change.
        mapStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(mapStatus);

        FrameLayout pages = new FrameLayout(this);
        map = new CityMapView(this);
        map.setOnLoadStateChanged(this::showMapState);
        map.setOnPlaceClick(this::showPlace);
        pages.addView(map);
        news = new AroundView(this);
        news.setOnRetry(this::loadFeed);
        news.setVisibility(View.GONE);
        pages.addView(news);
        // A height of 0 with weight 1 makes the map and news pages fill all the height left below
        // the button rows and status line.
        root.addView(pages, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        showCity();
        map.setCity(city);
        // The saved camera is restored only after setCity has given the map its city.
        map.restoreCameraState(state);
        showMapState();
        // Both loads go onto the single io thread, so the feed and its weather are fetched before
        // the people.
        loadFeed();
        loadPeople();
    }

    /**
     * The buttons are wrapped in a scroller without a bar, so a row wider than the screen scrolls
     * sideways instead of clipping its last buttons.
     */
    private View row(View... buttons) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(8), dp(4), dp(8), dp(4));
        for (View button : buttons) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(dp(6));
            row.addView(button, params);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        return scroll;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The alert state and sign-in label are read again on every return, since another screen
        // or a 401 reply may have changed them meanwhile.
        NoticeNotifications.refresh(this);
        showNotices();
        showSignIn();
    }

    @Override
    protected void onStop() {
        // The position request stops whenever the screen is hidden, so no fix arrives while it is
        // off screen; the user must press the button again.
        stopLocation();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        map.saveCameraState(state);
    }

    @Override
    protected void onDestroy() {
        // Tasks already queued still run after shutdown, and their UI steps return early through
        // the isDestroyed checks.
        io.shutdown();
        super.onDestroy();
    }

    private void showCity() {
        cityButton.setText(city.title);
        cityButton.setCompoundDrawablesRelativeWithIntrinsicBounds(city.brandIcon, 0, 0, 0);
        cityButton.setCompoundDrawablePadding(dp(6));
    }

    private void chooseCity() {
        City[] cities = City.values();
        String[] labels = new String[cities.length];
        for (int i = 0; i < cities.length; i++) labels[i] = cities[i].label;
        Ui.show(new AlertDialog.Builder(this).setTitle("انتخاب شهر")
                .setItems(labels, (dialog, which) -> switchCity(cities[which])).create());
    }

    private void switchCity(City next) {
        // The choice is saved even when it is the current city; only a real change resets the
        // screen.
        next.remember(this);
        if (next == city) return;
        // A fix requested for the old city would otherwise land on the new city's map.
        stopLocation();
        city = next;
        // Clearing the feed, the failure flag and people makes loadFeed show the loading page, and
        // keeps the old city's markers off the new map.
        feed = null;
        refreshFailed = false;
        people = Collections.emptyList();
        showCity();
        map.setCity(next);
        loadFeed();
        loadPeople();
    }

    private void showMap(boolean visible) {
        map.setVisibility(visible ? View.VISIBLE : View.GONE);
        news.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void showMapState() {
        // There are three states: a load error asks for a tap, a map not yet ready shows loading,
        // and a ready map hides the line.
        mapStatus.setText(map.hasLoadError() ? "نقشه بارگیری نشد؛ برای تلاش دوباره روی نقشه بزن."
                : map.isReady() ? "" : "در حال بارگیری نقشه…");
        mapStatus.setVisibility(map.isReady() ? View.GONE : View.VISIBLE);
    }

    private void showPlace(CityApi.Place place) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(place.title).setMessage(place.address)
                .setNegativeButton("بستن", null);
        // People markers only show title and address. Places also get a menu button, and a dial
        // button when they have a phone number.
        if (!place.person) {
            builder.setPositiveButton("منو و سفارش",
                    (dialog, which) -> MenuActivity.open(this, city, place.id, place.title));
            if (!place.phone.isEmpty()) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user places the
                // call.
                builder.setNeutralButton("تماس", (dialog, which) -> startActivity(
                        new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + place.phone))));
            }
        }
        Ui.show(builder.create());
    }

    private void showPlaces() {
        // A new list is built so feed.places is never changed. For example, 3 feed places and 2
        // people give the map 5 markers, places first.
        List<CityApi.Place> places = new ArrayList<>(feed == null
                ? Collections.emptyList() : feed.places);
        places.addAll(people);
        map.setPlaces(places);
    }

    private void loadFeed() {
        City target = city;
        // The first load shows a spinner, and a retry after a failure re-shows the kept feed. Any
        // other refresh leaves the current content in place until the result arrives.
        if (feed == null) news.showLoading(target, null);
        else if (refreshFailed) news.showContent(target, feed, true, true);
        io.execute(() -> {
            CityApi.Feed loaded = null;
            try {
                loaded = CityApi.loadFeed(target);
            } catch (Exception failed) {
                // A null feed shows the error, or keeps the feed already shown.
            }
            CityApi.Feed result = loaded;
            runOnUiThread(() -> {
                // A result for a destroyed screen, or for a city no longer shown, is thrown away.
                if (isDestroyed() || target != city) return;
                refreshFailed = result == null;
                // No result and no earlier feed gives the error page. No result with an earlier
                // feed keeps that feed. A new feed replaces it and refreshes the map markers.
                if (result == null && feed == null) news.showError(target, null);
                else if (result == null) news.showContent(target, feed, true, false);
                else {
                    feed = result;
                    news.showContent(target, feed, false, false);
                    showPlaces();
                }
            });
            // Weather is only fetched after a feed loaded. A weather failure leaves the shown feed
            // without weather.
            if (result == null) return;
            CityApi.Weather weather;
            try {
                weather = CityApi.loadWeather(target);
            } catch (Exception failed) {
                // The feed keeps its unavailable weather.
                return;
            }
            runOnUiThread(() -> {
                // The weather is dropped unless the shown feed is still the very object it was
                // fetched for. For example, after a switch away and back to the same city, feed
                // was reset to null, so the check fails.
                if (isDestroyed() || target != city || feed != result) return;
                feed = result.withWeather(weather);
                news.showContent(target, feed, false, false);
            });
        });
    }

    /** Friends' and public people's positions, while the city has a session. */
    private void loadPeople() {
        City target = city;
        // Without a session no request is made, and any people already on the map are removed.
        if (!Api.signedIn(this, target)) {
            people = Collections.emptyList();
            showPlaces();
            return;
        }
        io.execute(() -> {
            List<CityApi.Place> found = null;
            boolean expired = false;
            try {
                Api.Reply reply = Api.get(this, target, "people");
                // A 401 clears the stored session and yields an empty list, which removes the
                // people shown. Any other failure leaves found null, and the people already shown
                // stay.
                if (reply.status == 401) {
                    Api.clearSession(this, target);
                    expired = true;
                } else if (reply.ok()) {
                    found = CityApi.parsePeople(reply.body);
                }
            } catch (IOException failed) {
                // The people already shown stay.
            }
            List<CityApi.Place> result = expired ? Collections.emptyList() : found;
            runOnUiThread(() -> {
                // A null result means the call failed, so nothing on screen changes.
                if (isDestroyed() || target != city || result == null) return;
                people = result;
                showPlaces();
                // This label refresh matters after a 401, where the session was just cleared and
                // the button must show signed out.
                showSignIn();
            });
        });
    }

    private void showSignIn() {
        signIn.setText(Api.signedIn(this, city) ? "وارد شده‌ای" : "ورود");
    }

    private void signIn() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        EditText username = new EditText(this);
        username.setHint("نام کاربری");
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        EditText password = new EditText(this);
        password.setHint("رمز عبور");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView message = new TextView(this);
        form.addView(username);
        form.addView(password);
        form.addView(message);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("ورود به حساب")
                .setView(form).setPositiveButton("ورود", null)
                .setNegativeButton("بستن", null).create();
        Ui.show(dialog);
        // Set after show, so a failed sign-in keeps the dialog open with its message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The city is captured at the tap, so the sign-in goes to the city shown then, even if
            // the user switches before the reply.
            City target = city;
            JSONObject body = new JSONObject();
            try {
                body.put("username", username.getText().toString().trim())
                        .put("password", password.getText().toString());
            } catch (Exception impossible) {
                return;
            }
            message.setText("در حال ورود…");
            io.execute(() -> {
                String failure = null;
                try {
                    Api.Reply reply = Api.post(this, target, "login", body);
                    // A non-OK reply shows the reply's own error text in the dialog. A network
                    // failure shows the connection message.
                    if (!reply.ok()) failure = reply.error();
                } catch (IOException ignored) {
                    failure = "ورود انجام نشد؛ اتصال را بررسی کن.";
                }
                String error = failure;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if (error != null) {
                        message.setText(error);
                        return;
                    }
                    // Only success closes the dialog. It then relabels the button and loads people
                    // for the city shown at that moment.
                    dialog.dismiss();
                    showSignIn();
                    loadPeople();
                });
            });
        });
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void locate() {
        // Fine accuracy is asked of DeviceLocation only when it is granted; coarse permission
        // alone still lets a request run.
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (!fine && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Both permissions are requested, and onRequestPermissionsResult calls locate again if
            // either is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
            return;
        }
        stopLocation();
        // The marker already shown is marked stale until the new fix arrives. A fix outside the
        // city map or no fix leaves it stale.
        map.setDeviceLocationStale(true);
        DeviceLocation request = new DeviceLocation(getSystemService(LocationManager.class), fine, fix -> {
            // The request has ended once its callback runs, so the field no longer refers to it.
            location = null;
            if (fix == null) toast("موقعیتی پیدا نشد؛ دوباره تلاش کن.");
            else if (!map.showDeviceLocation(fix, true)) toast("موقعیت تو بیرون از نقشه\u0654 این شهر است.");
            else map.setDeviceLocationStale(false);
        });
        // When start fails the old marker is removed and the locator is reported as off; location
        // stays null.
        if (request.start()) {
            location = request;
        } else {
            map.clearDeviceLocation();
            toast("موقعیت\u200cیاب گوشی خاموش است.");
        }
    }

    private void stopLocation() {
        if (location != null) location.cancel();
        location = null;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void showNotices() {
        notices.setText(NoticeNotifications.isEnabled(this) ? "اعلان‌ها: روشن" : "اعلان‌ها: خاموش");
    }

    private void toggleNotices() {
        if (NoticeNotifications.isEnabled(this)) {
            NoticeNotifications.setEnabled(this, false);
        } else if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTICE_REQUEST);
            return;
        } else {
            NoticeNotifications.setEnabled(this, true);
        }
        showNotices();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        boolean any = false;
        // The handler proceeds if any permission was granted. For example, coarse granted and fine
        // denied still runs locate, using coarse. An empty results array, as from a cancelled
        // request, does nothing.
        for (int result : results) any |= result == PackageManager.PERMISSION_GRANTED;
        if (!any) return;
        if (request == LOCATION_REQUEST) {
            locate();
        } else if (request == NOTICE_REQUEST) {
            NoticeNotifications.setEnabled(this, true);
            showNotices();
        }
    }

    private int dp(float value) {
        return Ui.dp(this, value);
    }
}
