/*
 * Tells the user when an order's status changes. schedule keeps job 6104 on NoticeJobService
 * while orders may be open; sync reads the "order" notices of every signed-in city from that
 * city's stored cursor second on, less the ids already alerted in that second, posts one
 * notification per order that opens OrderActivity, moves the cursor, and cancels the job once
 * every order of every signed-in city is final.
 */
package top.evtetix.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Build;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

final class OrderNotices {
	static final int JOB = 6104;
	static final String CHANNEL = "city-orders";
	private static final int NOTIFICATION_ID = 6105;

	private OrderNotices() {
	}

	/**
	 * The same three gates as NoticeNotifications.canPost, for the orders channel.
	 */
	static boolean canPost(Context context) {
		return NoticeNotifications.canPost(context, CHANNEL);
	}

	static void schedule(Context context) {
		if (!canPost(context)) return;
		NotificationManager manager = context.getSystemService(
				NotificationManager.class);
		if (Build.VERSION.SDK_INT >= 26
				&& manager.getNotificationChannel(CHANNEL) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					"سفارش‌ها", NotificationManager.IMPORTANCE_DEFAULT));
		}
		JobScheduler jobs = context.getSystemService(JobScheduler.class);
		// 15 minutes is the shortest period Android allows.
		if (jobs.getPendingJob(JOB) == null) {
			jobs.schedule(new JobInfo.Builder(JOB,
					new ComponentName(context, NoticeJobService.class))
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setPeriodic(TimeUnit.MINUTES.toMillis(15))
					.setPersisted(true).build());
		}
	}

	/** A failing city keeps its cursor and the job; the other cities go on. */
	static void sync(Context context, Network network) {
		boolean open = false;
		for (City city : City.values()) {
			if (Thread.currentThread().isInterrupted()) return;
			if (!Api.signedIn(context, city)) continue;
			try {
				open |= syncCity(context, city, network);
			} catch (IOException | JSONException unknown) {
				open = true;
			}
		}
		if (!open && !Thread.currentThread().isInterrupted()) {
			context.getSystemService(JobScheduler.class).cancel(JOB);
		}
	}

	/** Returns whether the city still has an order that is not final. */
	private static boolean syncCity(Context context, City city, Network network)
			throws IOException, JSONException {
		Api.Reply reply = Api.send(context, city, "notices", null, network);
		if (reply.status == 401) {
			Api.clearSession(context, city);
			return false;
		}
		if (!reply.ok()) throw new IOException("Notices unavailable");
		SharedPreferences preferences = context.getSharedPreferences(
				"order_notices", Context.MODE_PRIVATE);
		String key = city.id + ".since";
		long since = preferences.getLong(key, 0);
		long newest = since;
		// The ids of the notices of the cursor's second already alerted; a notice created later in
		// that same second is read again from one second earlier, and these ids are skipped.
		Set<String> alerted = preferences.getStringSet(city.id + ".boundary",
				Collections.emptySet());
		Set<String> boundary = new HashSet<>(alerted);
		// The newest notice of each order decides the status shown.
		Map<String, Shop.OrderNotice> latest = new LinkedHashMap<>();
		for (Shop.OrderNotice notice : Shop.orderNotices(reply.body, since - 1)) {
			if (alerted.contains(notice.noticeId)) continue;
			Shop.OrderNotice known = latest.get(notice.order);
			if (known == null || notice.created >= known.created) latest.put(notice.order, notice);
			if (notice.created > newest) boundary.clear();
			newest = Math.max(newest, notice.created);
			if (notice.created == newest) boundary.add(notice.noticeId);
		}
		for (Shop.OrderNotice notice : latest.values()) post(context, city, notice);
		if (!latest.isEmpty()) {
			preferences.edit().putLong(key, newest)
					.putStringSet(city.id + ".boundary", boundary).apply();
		}

		Api.Reply orders = Api.send(context, city, "orders", null, network);
		if (orders.status == 401) {
			Api.clearSession(context, city);
			return false;
		}
		if (!orders.ok()) throw new IOException("Orders unavailable");
		for (Shop.Order order : Shop.parseOrders(orders.body)) {
			if (!Shop.isFinal(order.status)) return true;
		}
		return false;
	}

	private static void post(Context context, City city, Shop.OrderNotice notice) {
		PendingIntent open = PendingIntent.getActivity(context,
				(city.id + "/" + notice.order).hashCode(),
				OrderActivity.intent(context, city, notice.order),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, CHANNEL)
				: new Notification.Builder(context);
		Notification notification = builder
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle("وضعیت سفارش")
				.setContentText(Shop.statusLabel(notice.status))
				.setAutoCancel(true)
				.setCategory(Notification.CATEGORY_STATUS)
				.setContentIntent(open).build();
		try {
			// Tagged with the order id, so a newer status replaces that order's alert.
			context.getSystemService(NotificationManager.class).notify(
					notice.order, NOTIFICATION_ID, notification);
		} catch (SecurityException ignored) {
			// Notification permission may be gone after canPost().
		}
	}
}
