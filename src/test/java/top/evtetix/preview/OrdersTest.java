/*
 * Robolectric tests of ordering from a menu. The first adds tea twice on MenuActivity and submits
 * the order. It then checks the posted lines, the pending order job, and the OrderActivity list
 * with its status change after a resume. The second calls OrderNotices.sync repeatedly and checks
 * that each status alerts once and that the job ends once the order is final. Before each test,
 * signIn grants the notification permission and logs in through a TestServer that sets the
 * mm_session cookie, so every later API call carries a session.
 */
package top.evtetix.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * A menu that is enabled and open, with one orderable item, tea at 45000.
     */
    static final String MENU = "{\"title\":\"کافه نارنج\",\"enabled\":true,\"open\":true,\"items\":["
            + "{\"id\":\"tea\",\"name\":\"چای\",\"category\":\"گرم\",\"price\":45000,\"available\":true}]}";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to check whether OrderNotices.JOB is pending or has been cancelled.
     */
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    TestServer server;

    /**
     * Every order has two teas at 45000 (total 90000 = 2 × 45000), created at 1000 with a reply
     * deadline of 1600; only the id, the number and the status vary.
     */
    static String order(String id, String number, String status) {
        return "{\"id\":\"" + id + "\",\"number\":\"" + number + "\",\"place\":\"cafe1\",\"placeTitle\":\"کافه نارنج\",\"status\":\""
                + status + "\",\"total\":90000,\"created\":1000,\"replyBy\":1600,\"items\":[{\"id\":\"tea\",\"name\":\"چای\","
                + "\"qty\":2,\"price\":45000,\"lineTotal\":90000}]}";
    }

    /**
     * Wraps the rows in an items array; with no rows it gives {"items":[]}.
     */
    static String orders(String... rows) { return "{\"items\":[" + String.join(",", rows) + "]}"; }

    @Before public void signIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The Set-Cookie header is written as "Name: value" because TestServer splits header
        // strings on ": ".
        server = new TestServer().on("/pilot/api/login", 200, "{}", "Set-Cookie: mm_session=abc; Path=/");
        Api.post(app, City.MEYBOD, "login", null);
    }

    @After public void stop() { server.close(); }

    /**
     * Clicks the first TextView, in tree order, whose text or content description equals text
     * exactly. If none matches it throws, so a missing control fails at once.
     */
    static void press(View root, String text) {
        for (TextView view : MapScreenTest.views(root, TextView.class)) {
            if (text.equals(view.getText().toString()) || text.equals(view.getContentDescription())) { view.performClick(); return; }
        }
        throw new AssertionError("no " + text);
    }

    @Test public void anOrderOpensMyOrdersWithItFirstAndItsStatusFollows() {
        // The menu key includes its query string because TestServer matches on the full request
        // URI.
        server.on("/pilot/api/ordering?place=cafe1", 200, MENU)
                .on("/pilot/api/order-create", 200, "{\"order\":" + order("o1", "1001", "submitted") + "}")
                .on("/pilot/api/orders", 200, orders(order("o0", "1000", "completed"), order("o1", "1001", "submitted")));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)
                .putExtra("city", "meybod").putExtra("place", "cafe1").putExtra("title", "کافه نارنج")).setup().get();
        View root = menu.getWindow().getDecorView();
        // Waits for the background menu fetch to reach the screen.
        TestServer.await(() -> MapScreenTest.screen(root).contains("چای"));
        // Two presses give qty 2, which the request-body check below expects.
        press(root, "افزودن چای");
        press(root, "افزودن چای");
        press(root, "ثبت سفارش");
        // Waits until submitting has started the next activity after the create reply arrives.
        TestServer.await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals("o1", next.getStringExtra("order"));
        // The recorded create request must send only id, qty and price per line.
        assertTrue(server.requests.toString().contains("\"items\":[{\"id\":\"tea\",\"qty\":2,\"price\":45000}]"));
        assertNotNull(jobs.getPendingJob(OrderNotices.JOB));

        ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class, next).setup();
        View list = controller.get().getWindow().getDecorView();
        TestServer.await(() -> MapScreenTest.screen(list).contains("ثبت شد؛ منتظر تأیید کافه"));
        String shown = MapScreenTest.screen(list);
        // The list reply puts 1000 first, yet 1001 must be shown above it in Persian digits.
        assertTrue(shown, shown.indexOf("سفارش ۱۰۰۱") < shown.indexOf("سفارش ۱۰۰۰"));
        // Each line, the total and the reply deadline appear in this order, with Persian digits
        // and grouping.
        assertTrue(shown, shown.contains("چای × ۲ — ۹۰٬۰۰۰ تومان\nجمع: ۹۰٬۰۰۰ تومان\nمهلت پاسخ کافه"));

        // The new reply is picked up on the pause and resume cycle, and the screen follows the
        // accepted status.
        server.on("/pilot/api/orders", 200, orders(order("o1", "1001", "accepted")));
        controller.pause().resume();
        TestServer.await(() -> MapScreenTest.screen(list).contains("کافه سفارش را پذیرفت"));
    }

    @Test public void orderJobPostsEachStatusOnceAndEndsWhenAllAreFinal() throws Exception {
        // The job is scheduled first so that the final check can see it removed.
        OrderNotices.schedule(app);
        // onAll registers the same reply under every city's path, so the sync matches whichever
        // city it calls.
        server.onAll("notices", 200, "{\"items\":[{\"id\":\"0123456789abcdef0123456789abcdef\",\"kind\":\"order\","
                        + "\"data\":{\"order\":\"o1\",\"status\":\"accepted\"},\"created\":2000,\"seen\":0}]}")
                .onAll("orders", 200, orders(order("o1", "1001", "accepted")));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        OrderNotices.sync(app, null);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("کافه سفارش را پذیرفت", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(OrderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("o1", open.getStringExtra("order"));
        // The job stays pending while o1 is not final.
        assertNotNull(jobs.getPendingJob(OrderNotices.JOB));

        // After cancelling, a sync with the same notice posts nothing, so a notice that was
        // already alerted is not posted again.
        manager.cancelAll();
        OrderNotices.sync(app, null);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // A later status in the same second as the one already alerted: alerted once, then no more.
        server.onAll("notices", 200, "{\"items\":[{\"id\":\"0123456789abcdef0123456789abcdef\",\"kind\":\"order\","
                + "\"data\":{\"order\":\"o1\",\"status\":\"accepted\"},\"created\":2000,\"seen\":0},"
                + "{\"id\":\"fedcba9876543210fedcba9876543210\",\"kind\":\"order\","
                + "\"data\":{\"order\":\"o1\",\"status\":\"ready\"},\"created\":2000,\"seen\":0}]}");
        // The new notice has the same created time, 2000, but a different id and the status ready.
        // It alone is posted, so a shared timestamp does not suppress it.
        OrderNotices.sync(app, null);
        posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("آماده است؛ برای تحویل بیا", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        manager.cancelAll();
        OrderNotices.sync(app, null);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // Once the only order is completed, the sync cancels the job.
        server.onAll("orders", 200, orders(order("o1", "1001", "completed")));
        OrderNotices.sync(app, null);
        assertNull(jobs.getPendingJob(OrderNotices.JOB));
    }
}
