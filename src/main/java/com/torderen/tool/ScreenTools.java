package com.torderen.tool;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.opengl.GLES10;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torderen.AbGActivity;
import com.torderen.GameHost;
import com.torderen.plus2048free.R;

/**
 * Class for utilities functions on screen and layouts
 */
public class ScreenTools {

    public static int screenWidth;
    public static int screenHeight;

    private static int usableHeight;
    private static int bottomBarHeight;
    private static long toastStartTime;

    public static int maxTextureSize = 2048;
    public static boolean textureLimitKnown = false;
    public enum ScreenType { ADS_SHOWN, ADS_NOT_SHOWN, ADS_NEVER_SHOWN}
    private static Toast currentToast = null;

    public static void setScreenSize(GameHost host, int width, int height) {
        float scale = host.getScale(false);
        // Height in scale-independent units; e.g. 1920 px at scale 2.0 gives 960, so the bar is 90
        // units, 180 px.
        int logicHeight = (int)((height + 0.5)/ scale);
        // Bar units: 32 up to 400, 50 above 400 up to 720, 90 above 720.
        int BOTTOM_BAR_DP = (400 < logicHeight && logicHeight <= 720) ? 50 : 
            (720 < logicHeight) ? 90 : 32;
        bottomBarHeight = (int)(BOTTOM_BAR_DP*scale);
        ScreenTools.screenWidth = width;
        ScreenTools.screenHeight = height;
        usableHeight = ScreenTools.screenHeight - bottomBarHeight;
    }

    public static boolean initTextureLimit() {
        if (!textureLimitKnown) {
            ScreenTools.assertUiThread(); // because gl call is executed
            // Doubles from 2048 until the texture size covers both screen dimensions.
            while (ScreenTools.screenHeight > maxTextureSize || ScreenTools.screenWidth > maxTextureSize) {
                maxTextureSize *= 2;
            }
            int[] textureLimit = new int[1];
            try {
                GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, textureLimit, 0);
            } catch (Exception ignored) {}
            // Device limit replaces the computed size only when it is above 2048.
            if (textureLimit[0] > 2048) {
                maxTextureSize = textureLimit[0];
            }
            // A zero result means the GL query failed, so the check is retried on the next call.
            if (textureLimit[0] != 0) {
                textureLimitKnown = true;
            }
            if (textureLimitKnown) {
            }
        }
        return textureLimitKnown;
    }

    public static void runOnUiThread(Runnable runnable) {
        // Posts from other threads; on the main thread the runnable runs immediately and
        // synchronously.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Runs code on the main thread after a delay, if the host is still the active one.
     * @param runnable The code to run
     * @param delay The delay in milliseconds
     * @param onlyOnSameScreen If true the code is run only if the host's screen hasn't changed since posted.
     *                 If set to false - the screen is not checked.
     * @param host game host on which to apply the delayed action and check for a screen change
     */
    public static void runDelayedIfActive(final Runnable runnable, int delay, final boolean onlyOnSameScreen, final GameHost host) {
        Handler handler = new Handler(Looper.getMainLooper());
        final int screenChangeCountAtPost = host.getScreenChangeCount();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs only while this host is still the current activity instance; otherwise it
                // is dropped silently.
                if (host == AbGActivity.getInstance()) {
                    // host didn't change since runnable was posted, so we are good to run it
                    if (onlyOnSameScreen && (screenChangeCountAtPost != host.getScreenChangeCount())) {
                        return;
                    }
                    // This branch lets exceptions propagate; the other reports them as fatal and
                    // swallows them.
                    if (AppUtils.isHackDetected()) {
                        runnable.run();
                    } else {
                        try {
                            runnable.run();
                        } catch (Exception exception) {
                            AnalyticsTools.reportException(host.getActivity(), exception, true);
                        }
                    }
                }
            }
        }, delay);
    }

    /**
     * Throws if not called on the main thread
     */
    public static void assertUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Asserted that I'm on UI thread!");
        }
    }

    public static void fadeInLayout(Activity activity, int layoutId) {
        RelativeLayout rootLayout = activity.findViewById(R.id.rootLayout);
        if (rootLayout != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutView = inflater.inflate(layoutId, rootLayout, false);
            layoutView.setAlpha(0);
            // Index 1 inserts above the first child of the root layout rather than on top.
            rootLayout.addView(layoutView, 1);
            layoutView.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setDuration(200).start();
        }
    }

    /**
     * Utility method to remove Android view from layout by id
     * @param activity activity to find the view in
     * @param viewId id of the view to hide
     */
    public static void removeViewById(Activity activity, int viewId) {
        View viewToHide = activity.findViewById(viewId);
        if (viewToHide != null) { // might not be shown
            ((ViewGroup) viewToHide.getParent()).removeView(viewToHide);
        }
    }

    /**
     * Fades in/out the screen layout and runs the callback after that
     * @param fadeIn true to fade in, false to fade out
     * @param host the screen host
     * @param callback Runnable to call right after fading finished (faded in/out)
     */
    public static void fadeScreenLayout(final boolean fadeIn, final GameHost host, final GameHost.Callback callback) {
        // run this on main thread since updating Android view
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LinearLayout layout = host.getActivity().findViewById(R.id.layoutForScreenTransformations);
                if (fadeIn) {
                    // Made visible before the fade-in starts so the alpha animation is seen;
                    // fade-out hides it only at the end.
                    layout.setVisibility(View.VISIBLE);
                }
                final ObjectAnimator animator = ObjectAnimator.ofFloat(layout, "alpha", fadeIn ? 0f : 1f, fadeIn ? 1f : 0f);
                animator.setDuration(fadeIn ? 150 : 250);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!fadeIn) {
                            layout.setVisibility(View.GONE);
                        }
                        if (callback != null) {
                            // Callback goes through the host check, so it is skipped if the
                            // activity was replaced meanwhile.
                            ScreenTools.runDelayedIfActive(callback, 5, false, host);
                        }
                    }
                });
                animator.setInterpolator(fadeIn ? new AccelerateInterpolator() : new DecelerateInterpolator());
                animator.start();
            }
        });
    }

    public static float getScale(ScreenType screenType) {
        int noBarHeight = (screenType == ScreenType.ADS_NEVER_SHOWN) ? screenHeight : usableHeight;
        // Fits by height at 720 units when the screen is wider than 2:3 of the usable height, else
        // by width at 480.
        return (1.5f*screenWidth > noBarHeight) ? noBarHeight/ 720f : screenWidth/ 480f;
    }

    /**
     * @return the height in pixels of the bottom bar area
     */
    public static int getBottomBarHeight() {
        return bottomBarHeight;
    }

    public static void showToast(final Activity activity, final CharSequence message) {
        showToastCustom(activity, message, false);
    }

    public static void showToastCustom(final Activity activity, final CharSequence message, final boolean quick) {
        // Custom duration in milliseconds; quick uses 1 ms so the next toast replaces it at once.
        final int toastLength = quick ? 1 : 1500;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // New toast only after the previous one's duration has elapsed; otherwise the
                // shown one is extended and retitled.
                if (currentToast == null || toastStartTime + currentToast.getDuration() - 1 < currentTime) {
                    // if toast has finished its duration, then show a new one
                    currentToast = Toast.makeText(activity, message, toastLength);
                    toastStartTime = currentTime;
                    currentToast.show();
                } else {
                    // extend the toast still shown
                    currentToast.setDuration((int)((currentTime - toastStartTime) + toastLength));
                    currentToast.setText(message);
                    currentToast.show();
                }
            }
        });
    }
}
