/*
 * Drives the notification path under Robolectric and checks what it leaves in the notification and
 * alarm shadows and in the stored prefs. A boot or package-replaced broadcast to GReceiver
 * schedules a repeating wake-up alarm. Firing that alarm's saved intent starts GService, which
 * posts at most one notification depending on the local hour, the hours since the last one and the
 * stored entry ids. Launching the app cancels it. Each test starts from TestApp.freshProcess, and
 * the default time zone is put back afterwards because setHour replaces it for the whole JVM.
 */
package com.torderen.plus2048free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.torderen.start.DisplayShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.TimeZone;

/**
 * The notification alarm (GReceiver) and the evening notification (GService). The local hour is
 * set through the default time zone, half past the hour, as Calendar reads the real clock.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * One hour in milliseconds; offsets, alarm intervals and stored times are all expressed in it.
	 */
	static final long HOUR = 3_600_000L;
	/**
	 * Captured when each test instance is built so restoreZone can undo the process-wide change
	 * made by setHour.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		TestApp.freshProcess();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Local time becomes HH:30 today. */
	static void setHour(int hour) {
		long now = System.currentTimeMillis();
		// now % day is the UTC time of day; the offset is the distance from it to hour:30, reduced
		// twice because Java's % keeps the sign. Example: UTC 22:00 and hour 20 give 20.5h-22h =
		// -1.5h, then -1.5h+24h = 22.5h, so local time is 22:00+22:30 = 20:30 next day mod 24. The
		// result is always in [0, 24h) and so fits an int.
		long offset = ((hour * HOUR + HOUR / 2 - now % (24 * HOUR)) % (24 * HOUR) + 24 * HOUR) % (24 * HOUR);
		// A SimpleTimeZone with only a raw offset has no daylight saving, so the service's
		// Calendar reads exactly HH:30.
		TimeZone.setDefault(new java.util.SimpleTimeZone((int) offset, "test"));
	}

	/** The state a start left: all entries up to lastShown seen, the last one shown hoursAgo. */
	static void stored(int lastShown, long hoursAgo) {
		ServicesTest.prefs().putInt("prefsLastNotificationId", lastShown);
		// The last notification time is set hoursAgo hours before now.
		ServicesTest.prefs().putLong("prefsLastNotificationTime", System.currentTimeMillis() - hoursAgo * HOUR);
	}

	List<Notification> notifications() {
		// The shadow lists what was posted; cancelAll on the real manager empties it between
		// cases.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Fires the scheduled alarm: its service intent starts GService. */
	void fireAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// After a fresh process nothing may be scheduled, so the app's own scheduling is used to
		// get the real alarm intent.
		if (alarms.peekNextScheduledAlarm() == null)
			GService.scheduleAlarm(context);
		// The alarm's operation is a PendingIntent; its saved intent is what the system would
		// deliver when it fires.
		Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		// Flags 0 and start id 1 deliver the intent through onStartCommand as a real start would.
		Robolectric.buildService(GService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void receiverSchedulesTheAlarmOnceAndStoresTheVersionAfterAnUpdate() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		new GReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The alarm repeats every three hours, and its first trigger is about one hour ahead,
		// within a minute.
		assertEquals(3 * HOUR, alarm.interval);
		assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - HOUR) < 60_000);
		// A boot alone does not write GameVersion, so the default 0 is read back.
		assertEquals(0, ServicesTest.prefs().getInt("GameVersion", 0));

		// A package update stores version 1 but still leaves a single scheduled alarm, not a
		// second one.
		new GReceiver().onReceive(context, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(1, ServicesTest.prefs().getInt("GameVersion", 0));
	}

	@Test
	public void theAlarmShowsTheNextEntryInTheEveningAndOpeningItIsTracked() {
		setHour(20);
		stored(1, 46); // entry 1 shown and seen; an update brought entries 2 and 3
		ServicesTest.prefs().putInt("currentlyShownNotificationId", 1);
		fireAlarm();
		assertEquals(1, notifications().size());
		Notification shown = notifications().get(0);
		// Entry 2 follows the last shown entry 1.
		assertEquals(GService.notifications[2].title, shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(GService.notifications[2].text, shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, ServicesTest.prefs().getInt("currentlyShownNotificationId", -1));

		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(GActivity.class.getName(), open.getComponent().getClassName());
		// A screen bitmap of the test size is provided before the activity is set up from the
		// notification's intent.
		DisplayShadow.screen = Bitmap.createBitmap(TestApp.WIDTH, TestApp.HEIGHT, Bitmap.Config.ARGB_8888);
		Robolectric.buildActivity(GActivity.class, open).setup();
		// Opening from the notification records an analytics hit carrying the shown entry's id.
		assertNotNull(ServicesTest.hit("&ea", "Notification: App opened from notif ID = 2."));
	}

	@Test
	public void aNotificationNeedsTheEveningFortyFiveHoursAndAnUnseenEntry() {
		// The cases place the window so that 17:30 and 22:30 notify but 16:30 and 23:30 do not.
		// The age limit lies between 44 and 45 hours, and lastShown 3 leaves no unseen entry.
		int[][] cases = { // hour, last shown entry, hours since it, notifications then
				{16, 0, 46, 0}, {23, 0, 46, 0}, {17, 0, 44, 0}, {22, 3, 46, 0}, {17, 0, 45, 1}, {22, 1, 46, 1}};
		for (int[] c : cases) {
			setHour(c[0]);
			stored(c[1], c[2]);
			fireAlarm();
			// The message names the failing case, e.g. "17:30 0 44h".
			assertEquals(c[0] + ":30 " + c[1] + " " + c[2] + "h", c[3], notifications().size());
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
		// a start that is not the alarm's shows nothing
		stored(0, 46);
		// An intent without the alarm's content starts the service but posts nothing, even when
		// hour and age are otherwise eligible.
		Robolectric.buildService(GService.class, new Intent()).create().startCommand(0, 1);
		assertEquals(0, notifications().size());
	}

	@Test
	public void aStartCancelsTheShownNotificationAndCountsEveryEntryAsSeen() {
		setHour(20);
		stored(0, 46);
		fireAlarm();
		assertEquals(1, notifications().size());
		TestApp.launch();
		assertEquals(0, notifications().size());
		// A launch also resets the shown id to -1.
		assertEquals(-1, ServicesTest.prefs().getInt("currentlyShownNotificationId", 0));
		// The age is reset to 46 hours so only the counted-as-seen entries can keep the second
		// alarm from notifying.
		ServicesTest.prefs().putLong("prefsLastNotificationTime", System.currentTimeMillis() - 46 * HOUR);
		fireAlarm();
		assertEquals(0, notifications().size());
	}
}
