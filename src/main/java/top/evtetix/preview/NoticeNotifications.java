/*
 * Keeps a per-city cursor in private preferences and posts at most one alert per city when the
 * signed-in inbox holds unseen notices newer than that cursor. setEnabled and refresh store the
 * switch and schedule a periodic and a one-off job on NoticeJobService. sync walks every city
 * through syncCity, which reads the account, rules and notices via NoticeInbox. update then stores
 * the hashed account, server time, same-second ids and displayed ids before posting or cancelling.
 * A static generation counter, bumped whenever the switch flips, makes reset and update drop
 * writes from a sync that began before the flip.
 */
package top.evtetix.preview;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Network;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optional native Android alerts for unseen city-inbox notices.
 *
 * <p>The authenticated inbox snapshot of each city is turned into at most one
 * notification per city. Notice texts are never shown in the notification.
 */
final class NoticeNotifications {
	/**
	 * JobScheduler ids that refresh uses both to cancel these jobs and to check whether they are
	 * already pending.
	 */
	static final int PERIODIC_JOB = 6101;
	static final int IMMEDIATE_JOB = 6102;
	static final String CHANNEL = "city-inbox";
	private static final int NOTIFICATION_ID = 6103;
	private static final long QUICK_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);
	private static final long MAX_AGE_SECONDS = TimeUnit.HOURS.toSeconds(24);
	private static final String ENABLED = "enabled";
	/**
	 * Incremented only by setEnabled on a real change; reset and update compare it with the value
	 * sync captured at its start.
	 */
	private static int generation;
	/**
	 * Starts one interval in the past so the first refresh qualifies: with elapsedRealtime 0, 0 -
	 * (-60000) = 60000, which meets the 60000 ms limit.
	 */
	private static long lastQuickRequest = -QUICK_INTERVAL_MS;

	private NoticeNotifications() {
	}

	static boolean isEnabled(Context context) {
		return preferences(context).getBoolean(ENABLED, false);
	}

	/**
	 * Checks three gates: the runtime permission on API 33 and later, the app-wide notification
	 * toggle, and a channel the user set to importance NONE on API 26 and later. A channel that
	 * does not exist yet passes, because refresh creates it.
	 */
	static boolean canPost(Context context) {
		return canPost(context, CHANNEL);
	}

	/** The same gates for any of the app's channels; OrderNotices uses its own. */
	static boolean canPost(Context context, String channelId) {
		if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
				Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED) return false;
		NotificationManager manager = context.getSystemService(
				NotificationManager.class);
		if (!manager.areNotificationsEnabled()) return false;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = manager.getNotificationChannel(channelId);
			if (channel != null
					&& channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Turning on while posting is blocked returns early, so neither the setting nor the jobs
	 * change. A real change clears every city's cursor, so after re-enabling the first sync only
	 * sets a baseline. It also resets the throttle so refresh can request an immediate run.
	 */
	static synchronized void setEnabled(Context context, boolean enabled) {
		if (enabled && !canPost(context)) return;
		SharedPreferences preferences = preferences(context);
		if (preferences.getBoolean(ENABLED, false) != enabled) {
			generation++;
			preferences.edit().clear().putBoolean(ENABLED, enabled).apply();
			lastQuickRequest = -QUICK_INTERVAL_MS;
		}
		refresh(context);
	}

	/**
	 * When disabled or unable to post, this cancels both jobs and wipes every city's cursor and
	 * alert.
	 */
	static synchronized void refresh(Context context) {
		JobScheduler jobs = context.getSystemService(JobScheduler.class);
		if (!isEnabled(context) || !canPost(context)) {
			jobs.cancel(PERIODIC_JOB);
			jobs.cancel(IMMEDIATE_JOB);
			for (City city : City.values()) {
				Cursor.clear(preferences(context), city);
				cancelNotification(context, city);
			}
			return;
		}
		NotificationManager manager = context.getSystemService(
				NotificationManager.class);
		if (Build.VERSION.SDK_INT >= 26
				&& manager.getNotificationChannel(CHANNEL) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					"اعلان‌های شهر", NotificationManager.IMPORTANCE_DEFAULT));
		}
		ComponentName component = new ComponentName(context, NoticeJobService.class);
		// The periodic job runs every 30 minutes with a 10-minute flex, persists across reboots,
		// and is scheduled only when none is pending.
		if (jobs.getPendingJob(PERIODIC_JOB) == null) {
			jobs.schedule(new JobInfo.Builder(PERIODIC_JOB, component)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setPeriodic(TimeUnit.MINUTES.toMillis(30),
							TimeUnit.MINUTES.toMillis(10))
					.setPersisted(true).build());
		}
		long now = SystemClock.elapsedRealtime();
		// A one-off run is requested at most once a minute. lastQuickRequest advances only when
		// scheduling succeeds, so a failed request can be retried on the next call.
		if (now - lastQuickRequest >= QUICK_INTERVAL_MS
				&& jobs.getPendingJob(IMMEDIATE_JOB) == null
				&& jobs.schedule(new JobInfo.Builder(IMMEDIATE_JOB, component)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build())
				== JobScheduler.RESULT_SUCCESS) {
			lastQuickRequest = now;
		}
	}

	/** Synchronizes the inbox state of every city; a failing city does not stop the others. */
	static void sync(Context context, Network network) {
		// The generation is read under the class lock, but the network work runs outside it, so
		// setEnabled is not blocked during a sync.
		int observedGeneration;
		synchronized (NoticeNotifications.class) {
			if (!isEnabled(context) || !canPost(context)) return;
			observedGeneration = generation;
		}
		for (City city : City.values()) {
			if (Thread.currentThread().isInterrupted()) break;
			try {
				syncCity(context, city, network, observedGeneration);
			} catch (IOException ignored) {
				// Keep the stored cursor; the next run retries.
			} catch (JSONException ignored) {
				// Invalid responses leave the stored cursor untouched.
			}
		}
	}

	private static void syncCity(
			Context context,
			City city,
			Network network,
			int observedGeneration
	) throws IOException, JSONException {
		// A missing session, no signed-in user, an invalid viewer id, a non-positive server time
		// or a session that changed mid-request all clear this city through reset.
		NoticeInbox inbox = new NoticeInbox(city, network);
		if (!inbox.hasSession()) {
			reset(context, city, observedGeneration);
			return;
		}
		JSONObject login = inbox.account();
		if (login == null || login.isNull("me")) {
			reset(context, city, observedGeneration);
			return;
		}
		JSONObject me = login.getJSONObject("me");
		String viewerId = me.getString("id");
		long serverTime = login.getLong("serverTime");
		if (!NoticeInbox.validNoticeId(viewerId) || serverTime <= 0
				|| !inbox.sessionIsCurrent()) {
			reset(context, city, observedGeneration);
			return;
		}
		// The cursor is keyed by a hash of city and viewer, so switching accounts in a city starts
		// a new baseline.
		String identity = accountKey(city, viewerId);
		Cursor state = new Cursor(preferences(context), city);
		// The first run for an account, an empty cursor, or a server clock more than a second
		// behind the cursor stores serverTime + 1 and never alerts. For example, with a stored
		// time of 1000 and a serverTime of 998, 998 < 999 gives a new baseline of 999, so
		// existing notices stay silent.
		if (!identity.equals(state.account) || state.time == 0
				|| serverTime < state.time - 1) {
			update(context, city, observedGeneration, identity, serverTime + 1,
					Collections.emptySet(), Collections.emptySet(), false);
			return;
		}
		NoticeInbox.Rules rules = new NoticeInbox.Rules(login, me, serverTime);
		if (!rules.enabled) {
			update(context, city, observedGeneration, identity, serverTime + 1,
					Collections.emptySet(), Collections.emptySet(), false);
			return;
		}
		// During quiet rules the cursor is left as is, so notices that arrive meanwhile can alert
		// once the quiet period ends.
		if (rules.quiet) return;
		// An unread count of zero skips the notice request and is treated as an empty list.
		JSONArray notices = login.getInt("unread") == 0
				? new JSONArray() : inbox.notices();
		if (notices == null || !inbox.sessionIsCurrent()) {
			reset(context, city, observedGeneration);
			return;
		}
		// This handles a serverTime one second before the cursor, such as the run right after a
		// baseline of serverTime + 1. The fetch still ran for its session check, but the cursor is
		// not moved backwards.
		if (serverTime < state.time) return;
		Set<String> boundary = new HashSet<>();
		Set<String> displayed = new HashSet<>();
		boolean notify = false;
		for (int index = 0; index < notices.length(); index++) {
			JSONObject notice = notices.getJSONObject(index);
			String noticeId = notice.getString("id");
			if (!viewerId.equals(notice.getString("user_id"))
					|| !NoticeInbox.validNoticeId(noticeId)) {
				throw new JSONException(
						"Inbox ownership or notice identifier is invalid");
			}
			long created = notice.getLong("created");
			// Notices newer than the server time are skipped; those created in
			// the same second form the boundary for the next run.
			int order = Long.compare(created, serverTime);
			if (order == 0) boundary.add(noticeId);
			// The age check drops notices 24 hours old or older. For example, with a serverTime of
			// 100000, anything created at or before 13600 is ignored.
			if (notice.getInt("seen") != 0 || order > 0
					|| created <= serverTime - MAX_AGE_SECONDS
					|| !rules.permits(notice)) {
				continue;
			}
			// Only notices past the stored cursor raise an alert; notices already
			// displayed stay in the displayed set while unseen.
			boolean freshCursor = created > state.time
					|| (created == state.time
					&& !state.sameSecond.contains(noticeId));
			if (freshCursor || state.displayed.contains(noticeId)) {
				displayed.add(noticeId);
			}
			notify |= freshCursor;
		}
		// When the server second has not advanced, the earlier boundary ids are kept so they
		// remain excluded next time.
		if (serverTime == state.time) boundary.addAll(state.sameSecond);
		update(context, city, observedGeneration, identity, serverTime, boundary,
				displayed, notify);
	}

	private static synchronized void reset(
			Context context,
			City city,
			int observedGeneration
	) {
		// Skipped if the switch flipped after the sync began, so a stale sync cannot erase a newer
		// baseline.
		if (observedGeneration != generation || Thread.currentThread().isInterrupted())
			return;
		Cursor.clear(preferences(context), city);
		cancelNotification(context, city);
	}

	private static synchronized void update(
			Context context,
			City city,
			int observedGeneration,
			String account,
			long time,
			Set<String> sameSecond,
			Set<String> displayed,
			boolean notify
	) {
		// The guard repeats the generation and permission checks because the network work ran
		// without the lock.
		if (observedGeneration != generation || Thread.currentThread().isInterrupted()
				|| !isEnabled(context) || !canPost(context)) return;
		String prefix = city.id + ".";
		SharedPreferences preferences = preferences(context);
		// commit is synchronous, so an alert is posted only after the cursor is stored. If the
		// write fails, the notification is left as it was.
		if (!preferences.edit()
				.putString(prefix + "account", account)
				.putLong(prefix + "time", time)
				.putStringSet(prefix + "boundary", sameSecond)
				.putStringSet(prefix + "displayed", displayed).commit()) {
			return;
		}
		// Without a new notice, the alert is cancelled only when no displayed notice is still
		// unseen, so an existing alert survives runs that add nothing.
		if (notify) postNotification(context, city);
		else if (displayed.isEmpty()) cancelNotification(context, city);
	}

	/**
	 * Yields the Base64 form, without line breaks, of a SHA-256 digest over the city id, "/" and
	 * the viewer id. SHA-256 is required on every Java platform, so the catch is treated as
	 * impossible.
	 */
	private static String accountKey(City city, String viewerId) {
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
					.digest((city.id + "/" + viewerId).getBytes(
							StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}

	private static void postNotification(Context context, City city) {
		Intent intent = new Intent(context,
				ServicesActivity.class)
				.putExtra("city", city.id)
				.putExtra("section", ServicesActivity.Section.NOTICES.name());
		// Using the city ordinal as the request code gives each city its own PendingIntent, and
		// FLAG_UPDATE_CURRENT replaces its extras.
		PendingIntent open = PendingIntent.getActivity(context, city.ordinal(),
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26
				? new Notification.Builder(context, CHANNEL)
						// Drop the alert after six hours.
						.setTimeoutAfter(TimeUnit.HOURS.toMillis(6))
				: new Notification.Builder(context);
		Notification notification = builder
				.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle("اعلان تازه")
				.setContentText("برای دیدن اعلان‌ها، صندوق پیام برنامه را باز کن.")
				// Keep message contents off the lock screen.
				.setVisibility(Notification.VISIBILITY_PRIVATE)
				.setShowWhen(false)
				.setAutoCancel(true)
				.setCategory(Notification.CATEGORY_EVENT)
				.setContentIntent(open).build();
		try {
			// Tagging with the city id under one shared id makes a repost replace that city's
			// earlier alert.
			context.getSystemService(NotificationManager.class).notify(
					city.id, NOTIFICATION_ID, notification);
		} catch (SecurityException ignored) {
			// Notification permission may be gone after canPost().
		}
	}

	private static void cancelNotification(Context context, City city) {
		context.getSystemService(NotificationManager.class).cancel(
				city.id, NOTIFICATION_ID);
	}

	/**
	 * One preferences file holds the global "enabled" flag and every city's keys, each prefixed
	 * with the city id and a dot.
	 */
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("native_inbox_notifications",
				Context.MODE_PRIVATE);
	}

	/**
	 * Read-only snapshot of one city's stored cursor. Missing keys read as an empty account, time
	 * 0 and empty sets, which syncCity treats as needing a baseline.
	 */
	private static final class Cursor {
		final String account;
		final long time;
		final Set<String> sameSecond;
		final Set<String> displayed;

		Cursor(SharedPreferences preferences, City city) {
			String prefix = city.id + ".";
			account = preferences.getString(prefix + "account", "");
			time = preferences.getLong(prefix + "time", 0);
			sameSecond = preferences.getStringSet(prefix + "boundary",
					Collections.emptySet());
			displayed = preferences.getStringSet(prefix + "displayed",
					Collections.emptySet());
		}

		/**
		 * The keys are removed only when an account key exists, which avoids an empty edit for
		 * cities that were never synced.
		 */
		static void clear(SharedPreferences preferences, City city) {
			String prefix = city.id + ".";
			if (preferences.contains(prefix + "account")) {
				preferences.edit().remove(prefix + "account")
						.remove(prefix + "time").remove(prefix + "boundary")
						.remove(prefix + "displayed").apply();
			}
		}
	}
}
