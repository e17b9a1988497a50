/*
 * Handles the data side of ordering: cleaning up phone input, Persian labels and number
 * formatting, read-only menu and order records parsed from server JSON, and a cart that can
 * change, kept for one place. The parse methods turn JSON responses into Menu, Order and
 * OrderNotice objects. A Cart is always read against a current Menu, which supplies the prices for
 * totals, request lines and the fingerprint. Nothing here is static state that can change, so the
 * helpers can be called in any order.
 */
package top.evtetix.preview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Shop {
    private Shop() {}

    private static final Pattern PHONE_NOISE = Pattern.compile( // separators and direction marks stripped before matching
            "[\\s\\p{Z}\\x1c-\\x1f\\x85().\\-\\u2013\\u2014/\\u200c\\u200e\\u200f\\u202a-\\u202e]"
    );
    /**
     * Takes an optional +98, 0098 or 0 prefix and then exactly ten digits, the first of them not
     * zero. Group 1 captures those ten digits.
     */
    private static final Pattern PHONE = Pattern.compile("(?:\\+98|0098|0)?([1-9][0-9]{9})");
    private static final Pattern SUBMISSION = Pattern.compile("[A-Za-z0-9-]{8,64}");
    static final Pattern ORDER_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /**
     * Returns "" for null or for input that is not a whole number, so callers can test for a bad
     * number with isEmpty(). For example "۰۹۱۲ ۳۴۵-۶۷۸۹" loses its space and hyphen, becomes
     * "09123456789", matches with the 0 prefix and returns "+989123456789".
     */
    static String phone(String value) {
        if (value == null) return "";
        value = PHONE_NOISE.matcher(value).replaceAll("");
        StringBuilder buffer = new StringBuilder(value.length());
        for (char character : value.toCharArray()) {
            if (character >= '۰' && character <= '۹') buffer.append((char) (character - '۰' + '0')); // Persian digits to ASCII
            else if (character >= '٠' && character <= '٩') buffer.append((char) (character - '٠' + '0')); // Arabic-Indic digits to ASCII
            else buffer.append(character); // pass through other characters unchanged
        }
        // matches() needs the whole cleaned string to fit, so any leftover letters or extra digits
        // reject the input.
        Matcher matcher = PHONE.matcher(buffer);
        return matcher.matches() ? "+98" + matcher.group(1) : ""; // canonicalise to the +98 form
    }

    /**
     * Maps null to "" first, because a switch on a null String throws NullPointerException; null
     * and unknown statuses both get the default label.
     */
    static String statusLabel(String status) {
        switch (status == null ? "" : status) {
            case "submitted": return "ثبت شد؛ منتظر تأیید کافه";
            case "accepted": return "کافه سفارش را پذیرفت";
            case "preparing": return "در حال آماده\u200cسازی";
            case "ready": return "آماده است؛ برای تحویل بیا";
            case "completed": return "تحویل شد";
            case "rejected": return "کافه سفارش را نپذیرفت";
            case "cancelled": return "لغو شد";
            case "expired": return "کافه در مهلت پاسخ نداد؛ سفارش بسته شد";
            default: return "وضعیت نامشخص";
        }
    }

    /**
     * These four statuses are terminal; null and any other value return false.
     */
    static boolean isFinal(String status) {
        return "completed".equals(status) || "rejected".equals(status) || "cancelled".equals(status) || "expired".equals(status);
    }

    /**
     * Shifts only ASCII 0-9 by a fixed offset to the Persian digit block and leaves every other
     * character as it is; a null value throws.
     */
    static String persianDigits(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (char character : value.toCharArray()) {
            if (character >= '0' && character <= '9') character = (char) (character - '0' + '۰');
            result.append(character);
        }
        return result.toString();
    }

    /**
     * Values under 60, negatives included, give the "just now" label. Minutes and hours are cut
     * down by integer division, so 7199 gives 1 hour. There is no larger unit, so 90000 gives 25
     * hours.
     */
    static String ago(long seconds) {
        if (seconds < 60) return "همین الان";
        if (seconds < 3600) return persianDigits(Long.toString(seconds / 60)) + " دقیقه پیش";
        return persianDigits(Long.toString(seconds / 3600)) + " ساعت پیش";
    }

    /**
     * For example 1234567 is grouped as "1٬234٬567", its digits are converted and the currency
     * word is added after it; the sign goes in front only when the amount is negative.
     */
    static String toman(long amount) {
        // Group thousands with ASCII digits first, then convert to Persian digits.
        String digits = Long.toString(Math.abs(amount));
        StringBuilder grouped = new StringBuilder();
        for (int index = 0; index < digits.length(); index++) {
            // A separator goes before each index that leaves a multiple of three digits after it;
            // for seven digits these are indexes 1 and 4.
            if (index > 0 && (digits.length() - index) % 3 == 0) grouped.append('٬');
            grouped.append(digits.charAt(index));
        }
        return (amount < 0 ? "-" : "") + persianDigits(grouped.toString()) + " تومان";
    }

    /**
     * A null price marks an item as unpriced; it can be shown but orderable() rejects it.
     */
    static final class MenuItem {
        final String id;
        final String name;
        final String category;
        final Long price;
        final boolean available;

        MenuItem(String id, String name, String category, Long price, boolean available) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.price = price;
            this.available = available;
        }

        boolean orderable() {
            return price != null && available;
        }
    }

    static final class Menu {
        final String title;
        final boolean enabled;
        final boolean open;
        final List<MenuItem> items;

        Menu(String title, boolean enabled, boolean open, List<MenuItem> items) {
            this.title = title;
            this.enabled = enabled;
            this.open = open;
            this.items = items;
        }

        /**
         * Ordering needs both flags; a menu that is enabled but closed still shows its items.
         */
        boolean ordering() {
            return enabled && open;
        }

        /**
         * Linear search that returns the first matching id, or null when the id is absent.
         */
        MenuItem item(String id) {
            for (MenuItem item : items) if (item.id.equals(id)) return item;
            return null;
        }
    }

    /**
     * lineTotal comes from the server when present, otherwise parseOrder sets it to qty × price.
     */
    static final class Line {
        final String id;
        final String name;
        final int qty;
        final long price;
        final long lineTotal;

        Line(String id, String name, int qty, long price, long lineTotal) {
            this.id = id;
            this.name = name;
            this.qty = qty;
            this.price = price;
            this.lineTotal = lineTotal;
        }
    }

    static final class Order {
        final String id;
        final String number;
        final String place;
        final String placeTitle;
        final String status;
        final long total;
        final long created;
        final long updated;
        final long replyBy;
        final List<Line> items;

        Order(
                String id,
                String number,
                String place,
                String placeTitle,
                String status,
                long total,
                long created,
                long updated,
                long replyBy,
                List<Line> items
        ) {
            this.id = id;
            this.number = number;
            this.place = place;
            this.placeTitle = placeTitle;
            this.status = status;
            this.total = total;
            this.created = created;
            this.updated = updated;
            this.replyBy = replyBy;
            this.items = items;
        }

        String label() {
            return statusLabel(status);
        }
    }

    static final class OrderNotice {
        final String noticeId;
        final String order;
        final String status;
        final long created;

        OrderNotice(String noticeId, String order, String status, long created) {
            this.noticeId = noticeId;
            this.order = order;
            this.status = status;
            this.created = created;
        }
    }

    /**
     * The LinkedHashMap keeps insertion order, so lines() and fingerprint() list entries in the
     * order items were first added.
     */
    static final class Cart {
        final String place;
        private final Map<String, Integer> qty = new LinkedHashMap<>();

        Cart(String place) {
            this.place = place;
        }

        int qty(String id) {
            Integer value = qty.get(id);
            return value == null ? 0 : value;
        }

        boolean add(MenuItem item) {
            if (!item.orderable()) return false;
            int next = qty(item.id) + 1;
            // The 30-item limit applies only when a new id would be added (next == 1); items
            // already in the cart can still rise to 20 each. Limits are reported by returning
            // false, not by throwing.
            if (next > 20 || (next == 1 && qty.size() >= 30)) return false;
            qty.put(item.id, next); // at most 20 of one item and 30 distinct items
            return true;
        }

        /**
         * Removing an id that is not in the cart gives -1, which just calls remove again and
         * changes nothing.
         */
        void remove(String id) {
            int next = qty(id) - 1;
            if (next <= 0) qty.remove(id);
            else qty.put(id, next);
        }

        boolean isEmpty() {
            return qty.isEmpty();
        }

        /**
         * Uses the menu's current prices, not the prices at the time of adding; ids missing from
         * the menu or without a price count as zero.
         */
        long total(Menu menu) {
            long total = 0;
            for (Map.Entry<String, Integer> entry : qty.entrySet()) {
                MenuItem item = menu.item(entry.getKey());
                if (item != null && item.price != null) total += item.price * entry.getValue();
            }
            return total;
        }

        /**
         * Drops entries whose item is gone from the menu or is no longer orderable, for example
         * after the menu is fetched again.
         */
        void retain(Menu menu) {
            qty.keySet().removeIf(id -> menu.item(id) == null || !menu.item(id).orderable());
        }

        /**
         * Builds the {id, qty, price} request array. It skips only missing or unpriced items, so
         * an item that is priced but unavailable is still sent unless retain() has removed it.
         */
        JSONArray lines(Menu menu) throws JSONException {
            JSONArray result = new JSONArray();
            for (Map.Entry<String, Integer> entry : qty.entrySet()) {
                MenuItem item = menu.item(entry.getKey());
                if (item != null && item.price != null) {
                    result.put(new JSONObject()
                            .put("id", item.id)
                            .put("qty", entry.getValue().intValue())
                            .put("price", item.price.longValue()));
                }
            }
            return result;
        }

        /**
         * Produces the place, then "|id:qty:price" for each entry, for example "p1|a:2:5000". A
         * missing item shows "?", so any change to a quantity or a menu price changes the string.
         */
        String fingerprint(Menu menu) {
            StringBuilder builder = new StringBuilder(place);
            for (Map.Entry<String, Integer> entry : qty.entrySet()) {
                MenuItem item = menu.item(entry.getKey());
                builder.append('|').append(entry.getKey()).append(':').append(entry.getValue()).append(':').append(item == null ? "?" : item.price);
            }
            return builder.toString();
        }
    }

    /**
     * "items" and each row's "id" are required and throw JSONException when missing. Price is null
     * when absent or JSON null, available defaults to true, and enabled and open default to false.
     */
    static Menu parseMenu(JSONObject root) throws JSONException {
        JSONArray rows = root.getJSONArray("items");
        List<MenuItem> items = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            Long price = row.isNull("price") || !row.has("price") ? null : row.getLong("price");
            items.add(new MenuItem(row.getString("id"), row.optString("name", ""), row.optString("category", ""), price, row.optBoolean("available", true)));
        }
        return new Menu(root.optString("title", ""), root.optBoolean("enabled"), root.optBoolean("open"), Collections.unmodifiableList(items));
    }

    static Order parseOrder(JSONObject row) throws JSONException {
        String id = row.getString("id");
        // The id is checked against ORDER_ID before any other field is read, so a malformed id
        // rejects the whole order.
        if (!ORDER_ID.matcher(id).matches()) throw new JSONException("Invalid order id");
        JSONArray itemRows = row.optJSONArray("items");
        List<Line> items = new ArrayList<>();
        // "items" is optional; when it is missing the order gets an empty line list, but each line
        // that is present must have qty and price.
        for (int index = 0; itemRows != null && index < itemRows.length(); index++) {
            JSONObject item = itemRows.getJSONObject(index);
            int quantity = item.getInt("qty");
            long price = item.getLong("price");
            items.add(new Line(item.optString("id"), item.optString("name"), quantity, price, item.optLong("lineTotal", quantity * price)));
        }
        return new Order(
                id,
                row.optString("number", ""),
                row.optString("place", ""),
                row.optString("placeTitle", ""),
                row.getString("status"),
                row.optLong("total"),
                row.optLong("created"),
                row.optLong("updated"),
                row.optLong("replyBy"),
                Collections.unmodifiableList(items)
        );
    }

    /**
     * Any single malformed order throws for the whole response; no partial list is returned.
     */
    static List<Order> parseOrders(JSONObject root) throws JSONException {
        JSONArray rows = root.getJSONArray("items");
        List<Order> orders = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            orders.add(parseOrder(rows.getJSONObject(index)));
        }
        return orders;
    }

    /**
     * Keeps only rows of kind "order" that have a data object, a valid order id, a created value
     * strictly greater than since, and seen equal to 0; a missing seen also reads as 0. With since
     * = 100, a row created at 100 is skipped.
     */
    static List<OrderNotice> orderNotices(JSONObject root, long since) throws JSONException {
        JSONArray rows = root.getJSONArray("items");
        List<OrderNotice> notices = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            JSONObject data = row.optJSONObject("data");
            if (!"order".equals(row.optString("kind")) || data == null) continue;
            String id = data.optString("order");
            long created = row.optLong("created");
            if (ORDER_ID.matcher(id).matches() && created > since && row.optInt("seen") == 0) {
                notices.add(new OrderNotice(row.optString("id"), id, data.optString("status"), created));
            }
        }
        return notices;
    }

    /**
     * fingerprint must not be null. A restored id is reused only for the same cart fingerprint and
     * when it matches SUBMISSION; a random UUID string is 36 hex digits and hyphens, so it also
     * fits that pattern.
     */
    static String submissionId(String fingerprint, String restoredFingerprint, String restoredId) {
        if (fingerprint.equals(restoredFingerprint) && restoredId != null && SUBMISSION.matcher(restoredId).matches()) return restoredId;
        return UUID.randomUUID().toString(); // fresh id unless a valid one was restored for the same fingerprint
    }
}
