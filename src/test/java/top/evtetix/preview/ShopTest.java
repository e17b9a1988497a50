/*
 * Unit tests of Shop's pure helpers: phone normalising, toman and relative-time formatting, Cart
 * limits and menu reconciliation, the menu, order and notice parsers, and submission-id reuse. The
 * item, menu and j helpers build fixtures; j relies on org.json accepting single-quoted JSON.
 */
package top.evtetix.preview;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.evtetix.preview.Shop.Cart;
import top.evtetix.preview.Shop.MenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * The id doubles as the name, the item is available, and the price may be null.
     */
    static MenuItem item(String id, Long price) { return new MenuItem(id, id, "", price, true); }

    /**
     * A menu with an empty title that is enabled and open.
     */
    static Shop.Menu menu(MenuItem... items) { return new Shop.Menu("", true, true, Arrays.asList(items)); }

    static JSONObject j(String s) throws JSONException { return new JSONObject(s); }

    /**
     * The valid forms include a leading 0, ten bare digits, +98 or 0098 with spaces, dashes, dots,
     * slashes or brackets, Persian or Arabic-Indic digits, and invisible direction marks or a
     * no-break space. All of them give +989123456789.
     */
    @Test public void phoneFormsBecomePlus98() {
        for (String s : new String[]{"09123456789", "9123456789", "+98 912 345 6789", "0098-912-345-6789", "(0912) 345.67/89",
                "۰۹۱۲ ۳۴۵-۶۷۸۹", "٠٩١٢٣٤٥٦٧٨٩", "\u200f0912\u00a0345\u200c6789\u202c"}) assertEquals(s, "+989123456789", Shop.phone(s));
        // Rejected inputs give "" rather than null: too few or too many digits, 00 not followed by
        // 98, +98 followed by a 0, a letter, and 98 without a plus.
        for (String s : new String[]{null, "", "0912345678", "091234567890", "00123456789", "+9809123456789", "0912345678x", "98912345678"})
            assertEquals(s, "", Shop.phone(s));
    }

    /**
     * Persian digits with the Arabic thousands separator; a negative keeps an ASCII minus before
     * the digits.
     */
    @Test public void tomanGroupsThousandsAndSign() {
        assertEquals("۱٬۲۳۴٬۵۶۷ تومان", Shop.toman(1234567));
        assertEquals("۱۰۰٬۰۰۰ تومان", Shop.toman(100000));
        assertEquals("۹۹۹ تومان", Shop.toman(999));
        assertEquals("۰ تومان", Shop.toman(0));
        assertEquals("-۱٬۰۰۰ تومان", Shop.toman(-1000));
    }

    /**
     * Values are in seconds and floor down: 3599 gives 59 minutes and 7199 gives 1 hour, not 2.
     * Anything under 60, negatives included, counts as now. 90000 stays in hours (25), with no day
     * unit.
     */
    @Test public void agoInMinutesThenHours() {
        assertEquals("همین الان", Shop.ago(59));
        assertEquals("همین الان", Shop.ago(-5));
        assertEquals("۱ دقیقه پیش", Shop.ago(60));
        assertEquals("۵۹ دقیقه پیش", Shop.ago(3599));
        assertEquals("۱ ساعت پیش", Shop.ago(7199));
        assertEquals("۲۵ ساعت پیش", Shop.ago(90000));
    }

    /**
     * One item reaches 20 and the 21st add fails. Items i1 to i29 bring the distinct count to 30,
     * so a 31st distinct item fails, but i1 can still grow. An item with a null price or that is
     * unavailable is refused.
     */
    @Test public void cartTakes20OfOneAnd30Items() {
        Cart c = new Cart("p");
        MenuItem a = item("a", 10L);
        for (int i = 0; i < 20; i++) assertTrue(c.add(a));
        assertFalse(c.add(a));
        assertEquals(20, c.qty("a"));
        for (int i = 1; i < 30; i++) assertTrue(c.add(item("i" + i, 1L)));
        assertFalse(c.add(item("x", 1L)));
        assertEquals(0, c.qty("x"));
        assertTrue(c.add(item("i1", 1L)));
        assertFalse(new Cart("p").add(item("n", null)));
        assertFalse(new Cart("p").add(new MenuItem("u", "u", "", 1L, false)));
    }

    @Test public void retainKeepsOnlyOrderableMenuItems() {
        Cart c = new Cart("p");
        for (String id : new String[]{"a", "b", "c", "d"}) c.add(item(id, 5L));
        c.add(item("a", 5L));
        // Keeps a at qty 2 despite its new price, and drops b (null price), c (unavailable) and d
        // (absent from the menu).
        c.retain(menu(item("a", 6L), item("b", null), new MenuItem("c", "c", "", 5L, false)));
        assertEquals(2, c.qty("a"));
        assertEquals(0, c.qty("b") + c.qty("c") + c.qty("d"));
    }

    @Test public void fingerprintFollowsQtyAndPrice() {
        Cart c = new Cart("p1");
        c.add(item("a", 5000L));
        c.add(item("a", 5000L));
        c.add(item("b", 7L));
        // Prices come from the given menu, not the cart, so a shows 4000 once the menu does. An
        // item missing from the menu shows "?".
        assertEquals("p1|a:2:5000|b:1:?", c.fingerprint(menu(item("a", 5000L))));
        assertEquals("p1|a:2:4000|b:1:7", c.fingerprint(menu(item("a", 4000L), item("b", 7L))));
    }

    @Test public void parseMenuDefaults() throws Exception {
        // enabled and open default to false, available defaults to true, and a missing or null
        // price stays null.
        Shop.Menu m = Shop.parseMenu(j("{'items':[{'id':'a','price':5000},{'id':'b','price':null,'available':false},{'id':'c'}]}"));
        assertFalse(m.enabled || m.open);
        assertEquals(Long.valueOf(5000), m.items.get(0).price);
        assertTrue(m.items.get(0).orderable());
        assertNull(m.items.get(1).price);
        assertFalse(m.items.get(1).available);
        assertNull(m.items.get(2).price);
        assertTrue(m.items.get(2).available);
        // A menu without items, or an item without an id, throws.
        assertThrows(JSONException.class, () -> Shop.parseMenu(j("{}")));
        assertThrows(JSONException.class, () -> Shop.parseMenu(j("{'items':[{'price':1}]}")));
    }

    @Test public void parseOrderChecksIdAndLines() throws Exception {
        Shop.Order o = Shop.parseOrder(j("{'id':'o_1','status':'ready','total':9,'items':[{'id':'a','qty':3,'price':1500},{'qty':2,'price':5,'lineTotal':8}]}"));
        // A missing lineTotal is computed as qty × price (3 × 1500 = 4500), while a given one is
        // kept as is (8, not 2 × 5 = 10).
        assertEquals(4500, o.items.get(0).lineTotal);
        assertEquals(8, o.items.get(1).lineTotal);
        assertEquals("ready", o.status);
        assertTrue(Shop.parseOrder(j("{'id':'o','status':'submitted'}")).items.isEmpty());
        // Each throws: an id with a slash, an empty id, a missing status or id, and a line with
        // only a qty.
        for (String s : new String[]{"{'id':'o/1','status':'ready'}", "{'id':'','status':'ready'}", "{'id':'o'}", "{'status':'ready'}",
                "{'id':'o','status':'ready','items':[{'qty':1}]}"}) assertThrows(s, JSONException.class, () -> Shop.parseOrder(j(s)));
    }

    @Test public void orderNoticesAreNewUnseenOrders() throws Exception {
        // With threshold 100, only n1 (created 101, no seen field) and n2 (created 102, seen 0)
        // pass. Created 100 is not newer, seen 1 is dropped, kind friend is dropped, missing data
        // is dropped, and an order id with a space is dropped. The results keep input order.
        List<Shop.OrderNotice> n = Shop.orderNotices(j("{'items':["
                + "{'id':'n1','kind':'order','created':101,'data':{'order':'o1','status':'ready'}},"
                + "{'id':'n2','kind':'order','created':102,'seen':0,'data':{'order':'o2'}},"
                + "{'kind':'order','created':100,'data':{'order':'o3'}},{'kind':'order','created':103,'seen':1,'data':{'order':'o4'}},"
                + "{'kind':'friend','created':103,'data':{'order':'o5'}},{'kind':'order','created':103},"
                + "{'kind':'order','created':103,'data':{'order':'o 6'}}]}"), 100);
        assertEquals(2, n.size());
        assertEquals("n1", n.get(0).noticeId);
        assertEquals("o1", n.get(0).order);
        assertEquals("ready", n.get(0).status);
        assertEquals("o2", n.get(1).order);
    }

    @Test public void submissionIdIsReusedOnlyForItsPlace() {
        String id = "abcd-1234";
        assertEquals(id, Shop.submissionId("p", "p", id));
        // A fresh id is made for another place, a null id, "short", or an id with a space; that
        // fresh id is then reused for its own place.
        for (String[] s : new String[][]{{"q", id}, {"p", null}, {"p", "short"}, {"p", "abcd 1234"}}) {
            String fresh = Shop.submissionId("p", s[0], s[1]);
            assertNotEquals(id, fresh);
            assertEquals(fresh, Shop.submissionId("p", "p", fresh));
        }
    }
}
