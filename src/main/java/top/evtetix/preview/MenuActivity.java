/*
 * Shows one place's menu, lets the user build a cart with plus and minus buttons, and sends the
 * cart as a single order. load fetches and parses the menu on a background thread. On the UI
 * thread it then swaps in the new menu, trims the cart with retain and calls render, which
 * rebuilds every row and the order bar. submit works out a submission id from the cart fingerprint
 * and the values stored for this place, and saves both before posting. handle reads the reply and
 * either clears them, reloads the menu, or keeps them for a retry. The sending flag blocks a
 * second post while one is in flight.
 */
package top.evtetix.preview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A café's shoppable menu. The submission id and the cart fingerprint are persisted per place
 * and reused for every retry of the same cart, so a lost response does not lead to a second order.
 */
public final class MenuActivity extends Activity {

    /**
     * A single thread runs menu loads and order posts one at a time, in the order they were
     * queued. Every result comes back through runOnUiThread, so the mutable fields below are
     * written only on the UI thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private City city;
    private String place;
    private Shop.Menu menu;
    private Shop.Cart cart;
    /**
     * True from the moment a post is queued until its reply is handled. Both submit and updateBar
     * check it, so the button stays disabled and no second post is queued meanwhile.
     */
    private boolean sending;
    private LinearLayout list;
    private TextView status;
    private TextView total;
    private Button submit;

    /**
     * The extras carry the city id rather than the City object; onCreate turns it back with
     * City.fromId.
     */
    static void open(Context context, City city, String place, String title) {
        context.startActivity(new Intent(context, MenuActivity.class)
                .putExtra("city", city.id).putExtra("place", place).putExtra("title", title));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        city = City.fromId(getIntent().getStringExtra("city"));
        place = getIntent().getStringExtra("place");
        // place goes into the request query and prefixes the preference keys. Anything other than
        // 1 to 100 letters, digits, underscores or hyphens closes the screen before any view or
        // cart exists; for example "a b" fails on the space.
        if (place == null || !place.matches("[A-Za-z0-9_-]{1,100}")) {
            finish();
            return;
        }
        cart = new Shop.Cart(place);
        String title = getIntent().getStringExtra("title");

        LinearLayout root = Ui.root(this);
        root.addView(Ui.header(this, "منوی " + (title == null ? "" : title)));
        status = Ui.text(this, "در حال دریافت منو…", 14, Ui.MUTED, false);
        status.setPadding(dp(16), 0, dp(16), dp(8));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);

        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), 0, dp(16), dp(16));
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll view take all the space left between the status
        // line and the order bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // The sticky order bar: total + the one submit button.
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(16), dp(10), dp(16), dp(12));
        bar.setBackgroundColor(Ui.PANEL);
        total = Ui.text(this, "", 16, Ui.TEXT, true);
        bar.addView(total, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        submit = Ui.primary(this, "ثبت سفارش", this::submit);
        bar.addView(submit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        // A null notice means the first load shows only the banner or an error.
        load(null);
    }

    private void load(String notice) {
        io.execute(() -> {
            Shop.Menu loaded = null;
            // failure starts as the generic message and is cleared only on an ok reply. A non-ok
            // reply replaces it with the server's error, and an exception leaves the generic text.
            String failure = "منو دریافت نشد؛ اتصال را بررسی کن.";
            try {
                Api.Reply reply = Api.get(this, city, "ordering?place=" + place);
                if (reply.ok()) {
                    loaded = Shop.parseMenu(reply.body);
                    failure = null;
                } else {
                    failure = reply.error();
                }
            } catch (Exception ignored) {
                // The default failure message above stays.
            }
            // These are copied into effectively final locals so the UI-thread lambda can capture
            // them.
            Shop.Menu result = loaded;
            String error = failure;
            runOnUiThread(() -> {
                // The activity may have been destroyed while the request ran; in that case no view
                // is touched.
                if (isDestroyed()) {
                    return;
                }
                // A failed reload keeps the previous menu, so the old list stays with the error
                // above it. retain runs only against a freshly loaded menu.
                if (result != null) {
                    menu = result;
                    cart.retain(menu);
                }
                // An error overrides the caller's notice. A conflict message passed in by handle
                // therefore appears only if the reload itself succeeds.
                render(error == null ? notice : error);
            });
        });
    }

    private void render(String notice) {
        // The whole list is rebuilt from menu and cart each time. The row buttons call render
        // after every change rather than updating one row.
        list.removeAllViews();
        // Without a menu only a retry button is shown. The bar is still updated, so submit stays
        // disabled.
        if (menu == null) {
            status.setText(notice == null ? "منو در دسترس نیست." : notice);
            list.addView(Ui.button(this, "تلاش دوباره", () -> load(null)));
            updateBar();
            return;
        }
        String banner;
        // Checks run in order: when ordering is disabled, that banner wins even if the place is
        // also closed.
        if (!menu.enabled) {
            banner = "سفارش آنلاین برای این مکان فعال نیست؛ منو فقط برای دیدن است.";
        } else if (!menu.open) {
            banner = "این مکان الان بسته است؛ سفارش ثبت نمی‌شود.";
        } else {
            banner = "سفارش برای تحویل در کافه است؛ پرداخت در کافه انجام می‌شود.";
        }
        status.setText(notice == null ? banner : notice + "\n" + banner);

        if (menu.items.isEmpty()) {
            list.addView(Ui.text(this, "منو هنوز ثبت نشده است.", 15, Ui.MUTED, false));
        }
        String section = null;
        for (Shop.MenuItem item : menu.items) {
            // A heading is added whenever the category differs from the previous item's. Starting
            // with null gives the first item a heading. Items group under one heading only if the
            // list already arrives ordered by category; otherwise a category split across the list
            // gets two headings.
            if (!item.category.equals(section)) {
                section = item.category;
                TextView heading = Ui.text(this, section.isEmpty() ? "سایر" : section, 16, Ui.MUTED, true);
                heading.setPadding(0, dp(14), 0, dp(4));
                list.addView(heading);
            }
            list.addView(row(item));
        }
        updateBar();
    }

    private View row(Shop.MenuItem item) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setBackground(Ui.shape(this, Ui.PANEL, Ui.BORDER));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(Ui.text(this, item.name, 16, Ui.TEXT, true));
        // A null price shows a notice instead of an amount, and unavailable items get a suffix on
        // top of either text.
        String priceText = item.price == null ? "بدون قیمت؛ قابل سفارش نیست" : Shop.toman(item.price);
        texts.addView(Ui.text(this, item.available ? priceText : priceText + " · ناموجود", 13, Ui.MUTED, false));
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Quantity buttons appear only when the menu accepts orders and the item is orderable. The
        // minus button and count appear only once the cart holds at least one unit.
        if (menu.ordering() && item.orderable()) {
            int count = cart.qty(item.id);
            if (count > 0) {
                Button minus = Ui.button(this, "−", () -> {
                    cart.remove(item.id);
                    render(null);
                });
                minus.setContentDescription("یکی کمتر از " + item.name);
                row.addView(minus);
                TextView number = Ui.text(this, Shop.persianDigits(Integer.toString(count)), 16, Ui.TEXT, true);
                number.setPadding(dp(10), 0, dp(10), 0);
                number.setContentDescription(Shop.persianDigits(Integer.toString(count)) + " عدد " + item.name);
                row.addView(number);
            }
            Button plus = Ui.button(this, "+", () -> {
                cart.add(item);
                render(null);
            });
            plus.setContentDescription("افزودن " + item.name);
            row.addView(plus);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        row.setLayoutParams(params);
        return row;
    }

    private void updateBar() {
        // Submit is enabled only with a loaded menu that accepts orders, a non-empty cart, and no
        // post in flight.
        boolean canSubmit = menu != null && menu.ordering() && !cart.isEmpty() && !sending;
        total.setText(menu == null || cart.isEmpty() ? "سبد خالی است" : "جمع: " + Shop.toman(cart.total(menu)));
        submit.setEnabled(canSubmit);
        submit.setAlpha(canSubmit ? 1f : .5f);
        submit.setText(sending ? "در حال ارسال…" : "ثبت سفارش");
    }

    private SharedPreferences pending() {
        // Keys are place + ".fp" and place + ".id", so each place keeps at most one pending
        // submission.
        return getSharedPreferences("pending_orders", MODE_PRIVATE);
    }

    private void submit() {
        // This repeats the bar's checks because a click can arrive after the state has changed.
        if (menu == null || cart.isEmpty() || sending) {
            return;
        }
        if (!Api.signedIn(this, city)) {
            status.setText("برای ثبت سفارش اول از صفحه\u0654 نقشه وارد حسابت شو.");
            return;
        }
        // The stored submission id is handed to Shop.submissionId together with the cart fingerprint.
        String fingerprint = cart.fingerprint(menu);
        SharedPreferences store = pending();
        // The result is stored and also sent. If the stored fingerprint matches, a retry of an
        // unchanged cart can send the same id as an attempt whose response was lost.
        String remembered = Shop.submissionId(fingerprint,
                store.getString(place + ".fp", null), store.getString(place + ".id", null));
        // commit writes synchronously, so the pair is on disk before the post is queued and
        // survives if the process dies mid-request.
        store.edit().putString(place + ".fp", fingerprint).putString(place + ".id", remembered).commit();

        final JSONObject body;
        try {
            body = new JSONObject().put("place", place).put("submissionId", remembered).put("items", cart.lines(menu));
        } catch (Exception ignored) {
            // This returns before sending is set, so the bar stays as it was.
            return;
        }
        // sending is set and the bar redrawn on the UI thread before the task is queued, which
        // disables the button at once.
        sending = true;
        updateBar();
        io.execute(() -> {
            Api.Reply reply = null;
            try {
                // Only IOException is caught; a null reply then means the outcome is unknown.
                reply = Api.post(this, city, "order-create", body);
            } catch (IOException ignored) {
                // reply stays null — a network failure keeps the id for the retry
            }
            final Api.Reply result = reply;
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    return;
                }
                sending = false;
                handle(result);
            });
        });
    }

    private void handle(Api.Reply reply) {
        // With a null reply the stored id is kept, so pressing submit again with the same cart
        // reuses it.
        if (reply == null) {
            status.setText("سفارش ارسال نشد؛ اتصال را بررسی کن و دوباره «ثبت سفارش» را بزن. "
                    + "سفارش تکراری ثبت نمی‌شود.");
            updateBar();
            return;
        }
        if (reply.ok()) {
            try {
                Shop.Order order = Shop.parseOrder(reply.body.getJSONObject("order"));
                // The submission is committed: forget the id so the next checkout is a fresh order.
                pending().edit().remove(place + ".fp").remove(place + ".id").commit();
                OrderNotices.schedule(this);
                OrderActivity.open(this, city, order.id);
                // On success the order screen opens with the new order id and this screen closes.
                finish();
            } catch (Exception ignored) {
                // The request was accepted, but the reply could not be read. The stored pair is
                // untouched, so a retry of the same cart reuses the id.
                status.setText("پاسخ سرویس معتبر نبود؛ وضعیت را در «سفارش‌های من» ببین.");
                updateBar();
            }
            return;
        }
        // body may be null; optString returns an empty string for a missing key.
        String conflict = reply.body == null ? "" : reply.body.optString("conflict");
        // A "submission" conflict drops the stored pair, so the next press asks Shop.submissionId
        // without a remembered fingerprint or id.
        if ("submission".equals(conflict)) {
            pending().edit().remove(place + ".fp").remove(place + ".id").commit();
        }
        // A 401 clears this city's session, so the next submit stops at the signedIn check.
        if (reply.status == 401) {
            Api.clearSession(this, city);
        }
        // These three conflicts reload the menu. The server's error is passed as the notice and
        // shown with the new banner, and retain trims the cart against the fresh menu.
        if ("price".equals(conflict) || "unavailable".equals(conflict) || "closed".equals(conflict)) {
            // Prices/availability changed: reload the menu and show the server's error with it.
            load(reply.error());
            return;
        }
        // Any other failure shows the server's error and redraws the bar. The stored pair stays
        // unless a submission conflict cleared it above.
        status.setText(reply.error());
        updateBar();
    }

    private int dp(float value) {
        return Ui.dp(this, value);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued tasks finish; their UI callbacks return early because isDestroyed
        // is then true.
        io.shutdown();
        super.onDestroy();
    }
}
