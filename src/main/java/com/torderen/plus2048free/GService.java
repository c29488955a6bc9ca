/*
 * A service that posts a short fixed series of re-engagement notifications, run by a repeating
 * alarm. scheduleAlarm registers the alarm once. Each firing starts the service with the alarm
 * extra, and showNotificationIfDue posts the next message in the series only in the evening window
 * and only when 45 hours have passed since the last one. Progress is kept in AppState, so the
 * series continues across restarts and stops for good after the last entry.
 */
package com.torderen.plus2048free;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.torderen.plus2048free.state.AppState;
import com.torderen.tool.AnalyticsTools;

import java.util.Calendar;

@SuppressWarnings("unused")
public class GService extends Service
{
    public static class NotificationText
    {
        public final String title;
        public final String text;

        public NotificationText(final String title, final String text)
        {
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Indexed by notification ID. IDs start at 1 because the stored last ID begins at 0 and is
     * incremented before use, so entry 0 is never shown.
     */
    public static final NotificationText[] notifications = {
        new NotificationText("", ""),
        new NotificationText("2048 Plus", "Your tiles are waiting. Can you reach 2048 today?"),
        new NotificationText("2048 Plus", "Try a hexagon board for a fresh challenge."),
        new NotificationText("2048 Plus", "Come back and beat your best score!")
    };

    /**
     * Prefix joined with an ID, for example haveShownNotificationWithId:2, to give one flag per
     * message.
     */
    private static final String haveShownNotificationWithId = "haveShownNotificationWithId:";
    private static final String currentlyShownNotificationId = "currentlyShownNotificationId";
    private static final String prefsLastNotificationId = "prefsLastNotificationId";
    private static final String prefsLastNotificationTime = "prefsLastNotificationTime";
    private static final String intentExtraIsAlarm = "intentExtraIsAlarm";
    private static final String intentExtraNotificationId = "intentExtraNotificationId";

    /**
     * Only intents that carry the alarm extra post a notification. The service stops itself after
     * each command, and START_NOT_STICKY keeps it from being restarted on its own.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        try
        {
            if (intent != null && intent.getBooleanExtra(intentExtraIsAlarm, false))
            {
                showNotificationIfDue();
            }
            stopSelf();
        }
        catch (Exception exc)
        {
            AnalyticsTools.reportException(this, exc, true);
        }

        return Service.START_NOT_STICKY;
    }

    public void showNotificationIfDue()
    {
        // notify only in the evening
        final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 17 to 22 pass, so a firing at 22:59 still notifies but one at 23:00 does not.
        if (hour < 17 || hour > 22)
        {
            return;
        }

        final AppState appState = AppState.init(this);
        int lastNotificationId = appState.getInt(prefsLastNotificationId, 0);
        ++lastNotificationId;

        // Once the last entry has been shown, the incremented ID equals the array length and
        // nothing more is posted. For example, a stored 3 becomes 4, which is not less than 4.
        if (lastNotificationId < notifications.length)
        {
            final long lastNotificationTime = appState.getLong(prefsLastNotificationTime, 0L);
            final long currentTimeMillis = System.currentTimeMillis();
            // At least 45 hours between notifications. With the first check at 0 (never shown),
            // the first message passes as soon as the hour window allows.
            if ((currentTimeMillis - lastNotificationTime) >= 45L * 60 * 60 * 1000)
            {
                final NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                int previouslyShownNotificationId =
                    appState.getInt(currentlyShownNotificationId, -1);

                // The message still on screen is cancelled so that only one series notification is
                // shown at a time.
                if (previouslyShownNotificationId != -1)
                {
                    notificationManager.cancel(previouslyShownNotificationId);
                    appState.putInt(currentlyShownNotificationId, -1);
                }

                // Progress is stored before the notify call, so a failure there still advances the
                // series.
                appState.putInt(currentlyShownNotificationId, lastNotificationId);
                appState.putInt(prefsLastNotificationId, lastNotificationId);
                appState.putLong(prefsLastNotificationTime, System.currentTimeMillis());
                appState.putBoolean(haveShownNotificationWithId + lastNotificationId, true);

                final Intent launchAppIntent = new Intent(this, GActivity.class);
                launchAppIntent.putExtra(intentExtraNotificationId, lastNotificationId);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
                // replaces its extras with the newest notification ID.
                final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The series ID doubles as the system notification ID, which lets the next run
                // cancel it.
                notificationManager.notify(lastNotificationId,
                    new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(
                        getResources(), R.drawable.notification_icon_big))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(notifications[lastNotificationId].title)
                    .setContentText(notifications[lastNotificationId].text)
                    .setContentIntent(contentIntent).build());

                // Analytics failures are swallowed so they cannot undo a notification that is
                // already posted.
                try
                {
                    AnalyticsTools.initialize(this);
                    AnalyticsTools.sendEvent("Notification: showing for ID = " + lastNotificationId + ".");
                }
                catch (Exception ignored) { }
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    /**
     * PendingIntent matching ignores extras. The FLAG_NO_CREATE lookup therefore finds an existing
     * alarm intent with the same action and request code, and in that case the alarm is not set
     * again.
     */
    public static void scheduleAlarm(final Context context)
    {
        final Intent notificationIntent = new Intent(GService.class.getCanonicalName() + ".ACTION");
        notificationIntent.putExtra(intentExtraIsAlarm, true);

        if (PendingIntent.getService(
            context, 0, notificationIntent,
            PendingIntent.FLAG_NO_CREATE) == null)
        {
            final AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            PendingIntent pendingIntent = PendingIntent
                .getService(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The first run is one hour from now, then every three hours.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR * 3,
                pendingIntent
            );
        }
    }
}
