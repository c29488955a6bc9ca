/*
 * Static helpers for the game: spacing a text prefix from its trailing number, a day count since
 * 2000 cached for a minute, a checksummed number code and its decoder, a string hash,
 * rating-prompt gating and the store link, and package-name checks that report to AnalyticsTools
 * and schedule deliberate crashes. The day cache and hackDetected are static state shared by all
 * callers, and isHackDetected turns true only after reportTamperedApp finds a mismatch.
 */
package com.torderen.tool;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.torderen.GameHost;
import com.torderen.plus2048free.GameResources;
import com.torderen.plus2048free.state.AppState;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class AppUtils {

    private static int cachedDay = -1;
    private static long cachedTimeMillis = -1;
    private static boolean hackDetected;

    /**
     * Inserts one space between a non-digit prefix and a trailing run of digits, dots and commas,
     * so "abc12" becomes "abc 12". Input is returned unchanged if it starts with a digit, has no
     * digit, already has a space before the number, or has anything after that run. Null and empty
     * input give an empty string.
     */
    public static String formatWithSpace(String input) {
        if (input == null || input.length() == 0) {
            return "";
        }

        char firstChar = input.charAt(0);
        if (firstChar >= '0' && firstChar <= '9') {
            return input;
        }

        int i = 1;
        while (i < input.length() && (input.charAt(i) < '0' || input.charAt(i) > '9')) {
            i++;
        }

        if (i == input.length() || input.charAt(i - 1) == ' ') {
            //no digits or already formatted
            return input;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(input.substring(0, i))
                .append(' ');

        while (i < input.length() && ((input.charAt(i) >= '0' && input.charAt(i) <= '9') || input.charAt(i) == '.' || input.charAt(i) == ',')) {
            sb.append(input.charAt(i));
            i++;
        }

        //not numeric
        if (i != input.length()) {
            return input;
        }

        return sb.toString();
    }

    /**
     * Recomputes when nothing is cached or the cached value is more than 60,000 ms old, so a
     * change of date shows up within about a minute.
     */
    public static int getDaysSince2000() {
        long currentTimeMillis = System.currentTimeMillis();
        if (cachedDay == -1 || cachedTimeMillis < currentTimeMillis - 60_000) {
            cachedDay = computeDaysSince2000();
            cachedTimeMillis = currentTimeMillis;
        }

        return cachedDay;
    }

    /**
     * Adds 365 days for each elapsed year since 2000, one more for each leap year, then the days
     * already passed this year. On 1 Jan 2001 the loop sees only i = 0, which is year 2000 and a
     * leap year, so the result is 366 + 0.
     */
    private static int computeDaysSince2000() {
        int day = 0;
        Calendar c = Calendar.getInstance();
        int countYears = c.get(Calendar.YEAR) - 2000;
        int countDaysInYear = c.get(Calendar.DAY_OF_YEAR) - 1;

        for (int i = 0; i < countYears; i++) {
            day += 365;
            boolean isLeapYear = (i % 4 == 0 && i % 100 != 0) || (i % 400 == 0);
            if (isLeapYear) {
                day++;
            }
        }

        day += countDaysInYear;
        return day;
    }

    /**
     * Multiplies by 53, shifts left two decimal places and stores a digit-sum check in those
     * places: 12 gives 63600 + 13 * 3 % 100 = 63639.
     */
    public static long encodeWithChecksum(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Value has to be positive");
        }

        return value * 53 * 100 + (13 * digitSum(value)) % 100;
    }

    /**
     * Returns null when either check fails. For 63639 the leading part is 636 = 12 * 53, and 12's
     * check of 39 matches the last two digits, so 12 is returned.
     */
    public static Integer decodeWithChecksum(long secretCode) {
        if (secretCode < 0) {
            throw new IllegalArgumentException("Value has to be positive " + secretCode);
        }

        //the part before the last two digits must be a multiple of 53 and the last two digits must match its digit-sum checksum
        if ((secretCode / 100) % 53 == 0 && ((13 * digitSum((int) (secretCode / 100 / 53))) % 100 == secretCode % 100))
            return (int) ((secretCode / 53 / 100));
        else return null;
    }

    private static int digitSum(long init) {
        long sum = 0;
        while (init > 0) {
            sum += init % 10;
            init /= 10;
        }
        return (int) sum;
    }

    /**
     * Starts from 1337 and folds in each signed UTF-8 byte as 31 * result + byte, letting long
     * overflow wrap. It then adds 9123 and returns the sum in decimal.
     */
    public static String hashToString(String name) {
        int defaultPrime = 1337;
        byte[] values = new byte[0];
        try {
            values = name.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        long result = defaultPrime;

        for (int i = 0; i < values.length; i++) {
            result = 31 * result + values[i];
        }
        return result + 9123 + "";
    }

    /**
     * Runs the callback only while the rating preference is still false and GameResources reports
     * isMidAspect.
     */
    public static void runIfNotRated(final GameHost.Callback callback) {
        final boolean isRated = AppState.getInstance().getBoolean("prefRATING_hasRatedGame", false);

        //respect the choice. Run only if NOT rated yet
        if (!isRated && GameResources.getInstance().isMidAspect) {
            callback.run();
        }
    }

    public static void openRatingPage(GameHost host) {
        // The preference is set before launching, so runIfNotRated stops firing even if no intent
        // can be started.
        AppState.getInstance().putBoolean("prefRATING_hasRatedGame", true);
        Uri link = Uri.parse("market://details?id=" + host.getActivity().getPackageName());
        Intent openMarketIntent = new Intent(Intent.ACTION_VIEW, link);
        openMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        // If nothing handles the market: scheme, ActivityNotFoundException switches to the web
        // store page. A failure from that second start reaches the caller.
        try {
            host.getActivity().startActivity(openMarketIntent);
        } catch (ActivityNotFoundException e) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + host.getActivity().getPackageName()));

            host.getActivity().startActivity(myIntent);
        }
    }

    /**
     * If the package name lacks the expected fragment, this sends an event and an exception and
     * sets hackDetected. It then schedules a runnable that throws, after a random delay of 0 to
     * 4999 ms.
     */
    public static void reportTamperedApp(final GameHost host) {
        final String packageName = host.getActivity().getPackageName();
        // fragment expected in the package name
        final String target = "tlebe" + "arga";
        if (!packageName.contains(target)) {
            AnalyticsTools.sendEvent("HACKING ATTEMPT: " + packageName);
            final Exception e = new NullPointerException("HACKING ATTEMPT: " + packageName);
            AnalyticsTools.reportException(host.getActivity(), e, true);

            hackDetected = true;

            final int delay = (int) (Math.random() * 5_000);

            ScreenTools.runDelayedIfActive(new Runnable() {
                @Override
                public void run() {
                    // The index is 0 to 4, so every value hits a case; both 0 and 1 give
                    // NullPointerException.
                    switch ((int) (Math.random() * 5)) {
                        case 0:
                        case 1:
                            throw new NullPointerException();
                        case 2:
                            throw new IndexOutOfBoundsException();
                        case 3:
                            throw new OutOfMemoryError();
                        case 4:
                            throw new IllegalThreadStateException();
                    }
                    if (Math.random() > 0.9) {
                        ScreenTools.showToast(host.getActivity(), "HACKING DETECTED! REPORT SENT!");
                    }
                }
            }, delay, false, host);
        }
    }

    public static boolean isHackDetected() {
        return hackDetected;
    }

    /**
     * Hashes the package name's chars with the String.hashCode formula, letting int overflow wrap.
     * Any result other than the fixed value is reported and returns true.
     */
    public static boolean isPackageTampered(final GameHost host) {
        String name = host.getActivity().getPackageName();

        char[] values = name.toCharArray();

        int result = 0;

        for (int i = 0; i < values.length; i++) {
            result = 31 * result + values[i];
        }

        // compare against the hash of the expected package name
        if (result != 667592396) {
            // Failures while reporting are swallowed so that true is still returned.
            try {
                AnalyticsTools.sendEventInCategory("Hacked version running with package = " + name, "HACKING DETECTED");
                AnalyticsTools.reportException(host.getActivity(), new IllegalStateException("Hacked version running with package = " + name), true);
            } catch (Exception e) {
            }
            return true;
        }

        return false;
    }

    /**
     * Sends an event, then has ScreenTools run a runnable that throws NullPointerException after
     * 2,000 ms.
     */
    public static void crashTamperedApp(GameHost host) {
        AnalyticsTools.sendEventInCategory("Crashing hacked version of app (pack=" + host.getActivity().getPackageName() + ")", "HACKING DETECTED");

        ScreenTools.runDelayedIfActive(new Runnable() {
            @Override
            public void run() {
                throw new NullPointerException();
            }
        }, 2_000, false, host);
    }
}
