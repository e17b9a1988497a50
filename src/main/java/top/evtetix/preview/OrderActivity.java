/*
 * Lists the user's orders in one city: each order's number, place, status, lines and total, with
 * the order the screen was opened for first. The list is fetched again on a background thread
 * each time the screen comes to the front, so a status the café changed shows on return.
 */
package top.evtetix.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OrderActivity extends Activity {
    /**
     * Each load queues one orders request on this single thread. onDestroy shuts it down, and the
     * UI step checks isDestroyed.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private City city;
    /**
     * This is the id of the order to list first. It is null when the screen was opened from the
     * map.
     */
    private String orderId;
    private TextView status;
    private LinearLayout list;

    /** A null orderId opens the list alone. */
    static void open(Context context, City city, String orderId) {
        context.startActivity(intent(context, city, orderId));
    }

    /**
     * The notifications also use this intent, so tapping an order alert opens this screen with
     * that order on top.
     */
    static Intent intent(Context context, City city, String orderId) {
        return new Intent(context, OrderActivity.class)
                .putExtra("city", city.id).putExtra("order", orderId);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        city = City.fromId(getIntent().getStringExtra("city"));
        orderId = getIntent().getStringExtra("order");

        LinearLayout root = Ui.root(this);
        root.addView(Ui.header(this, "سفارش‌های من"));
        status = Ui.text(this, "", 14, Ui.MUTED, false);
        status.setPadding(dp(16), 0, dp(16), dp(8));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), 0, dp(16), dp(16));
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume is what refreshes statuses after returning from elsewhere,
        // including a notification.
        load();
    }

    private void load() {
        // Old cards are cleared before the sign-in check, so a signed-out user never sees a stale
        // list.
        list.removeAllViews();
        if (!Api.signedIn(this, city)) {
            status.setText("برای ثبت سفارش اول از صفحه\u0654 نقشه وارد حسابت شو.");
            return;
        }
        status.setText("در حال دریافت سفارش‌ها…");
        io.execute(() -> {
            List<Shop.Order> loaded = null;
            // The connection message stays for any exception, including a parse failure. A non-OK
            // reply replaces it with the server's error, and a 401 instead clears the session.
            String failure = "سفارش‌ها دریافت نشد؛ اتصال را بررسی کن.";
            boolean signedOut = false;
            try {
                Api.Reply reply = Api.get(this, city, "orders");
                if (reply.status == 401) {
                    Api.clearSession(this, city);
                    signedOut = true;
                } else if (reply.ok()) {
                    loaded = Shop.parseOrders(reply.body);
                } else {
                    failure = reply.error();
                }
            } catch (Exception ignored) {
                // The connection message above stays.
            }
            List<Shop.Order> result = loaded;
            String error = failure;
            boolean expired = signedOut;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // The list is cleared again because two quick resumes can queue two loads; without
                // this, both results would append their cards.
                list.removeAllViews();
                if (expired) {
                    status.setText("برای ثبت سفارش اول از صفحه\u0654 نقشه وارد حسابت شو.");
                } else if (result == null) {
                    status.setText(error);
                    // The retry button simply runs load again, which removes this button with the
                    // other views.
                    list.addView(Ui.button(this, "تلاش دوباره", this::load));
                } else {
                    render(result);
                }
            });
        });
    }

    private void render(List<Shop.Order> orders) {
        status.setText(orders.isEmpty() ? "هنوز سفارشی ثبت نکرده‌ای." : "");
        List<Shop.Order> sorted = new ArrayList<>();
        // The opened order moves to the front and the rest keep the server's order. For example,
        // [A, B, C] opened for C gives [C, A, B]. A null orderId never matches, so the order is
        // unchanged.
        for (Shop.Order order : orders) {
            if (order.id.equals(orderId)) sorted.add(0, order);
            else sorted.add(order);
        }
        for (Shop.Order order : sorted) list.addView(card(order));
    }

    private View card(Shop.Order order) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(Ui.shape(this, Ui.PANEL, Ui.BORDER));
        card.addView(Ui.text(this, "سفارش " + Shop.persianDigits(order.number)
                + " · " + order.placeTitle, 16, Ui.TEXT, true));
        card.addView(Ui.text(this, order.label(), 14, Ui.statusColor(order.status), true));
        for (Shop.Line line : order.items) {
            card.addView(Ui.text(this, line.name + " × " + Shop.persianDigits(Integer.toString(line.qty))
                    + " — " + Shop.toman(line.lineTotal), 14, Ui.MUTED, false));
        }
        card.addView(Ui.text(this, "جمع: " + Shop.toman(order.total), 15, Ui.TEXT, true));
        // Only orders whose status is not final show the café's reply deadline.
        if (!Shop.isFinal(order.status)) {
            SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.ROOT);
            // The time is formatted as HH:mm in Tehran time with Locale.ROOT, giving ASCII digits
            // that persianDigits then converts.
            clock.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
            card.addView(Ui.text(this, "مهلت پاسخ کافه: "
                    + Shop.persianDigits(clock.format(new Date(order.replyBy * 1000L))), 13, Ui.MUTED, false));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        card.setLayoutParams(params);
        return card;
    }

    private int dp(float value) {
        return Ui.dp(this, value);
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }
}
