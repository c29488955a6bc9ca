/*
 * Broadcast entry point that keeps the notification alarm scheduled and, after an app update,
 * records the installed version code. Every received broadcast calls GService.scheduleAlarm, which
 * does nothing if the alarm already exists. Any failure is reported to analytics rather than
 * thrown.
 */
package com.torderen.plus2048free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torderen.plus2048free.state.AppState;
import com.torderen.tool.AnalyticsTools;

/**
 * Schedules the notification alarm and stores the game version after an update.
 */
@SuppressWarnings("unused")
public class GReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        try
        {
            GService.scheduleAlarm(context);
            if (intent != null && intent.getAction()
                .equals("android.intent.action.MY_PACKAGE_REPLACED"))
            {
                // Only the package-replaced broadcast records a version; other broadcasts just
                // ensure the alarm.
                saveVersionCode(context);
            }
        }
        catch (Exception exc)
        {
            AnalyticsTools.reportException(
                context, exc, true
            );
        }
    }

    /**
     * Writes the installed versionCode under GameVersion only when it differs from the stored
     * value, which defaults to 0.
     */
    private void saveVersionCode(final Context context)
        throws PackageManager.NameNotFoundException
    {
        final AppState appState = AppState.init(context);

        final int oldVersion =
            appState.getInt("GameVersion", 0);

        final PackageInfo pInfo = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);

        final int newVersion = pInfo.versionCode;
        if (oldVersion != newVersion)
        {
            appState.putInt("GameVersion", newVersion);
        }
    }
}
