/*
 * Shows a loading backdrop and layout while host.loadResources() runs on a background thread, then
 * switches to the main menu once at least minDuration ms have passed since onEnter(). onEnter()
 * adds the layout and requests one draw, and update() does not start loading until draw() has
 * painted that frame. The state then moves from NOT_STARTED to STARTED, then FINISHED when the
 * worker succeeds, then WAITING once the switch has been issued. state and drawPending are
 * volatile because the worker thread and the rendering calls change them outside the update lock.
 */
package com.torderen.screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.TypedValue;
import android.widget.TextView;

import com.torderen.GameHost;
import com.torderen.plus2048free.R;
import com.torderen.plus2048free.ScreenFactory;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.CanvasHelper;
import com.torderen.tool.ScreenTools;

/**
 * Screen that is shown while the game loads, before the main menu.
 * Loading runs in a separate thread.
 */
public class LoadingScreen extends AbGameScreen {
    /**
     * Set in onEnter() when the loading layout contains the corner flag view.
     */
    public static boolean hasCornerFlag = false;
    private final GameHost host;
    private long startTime;
    /**
     * Minimum time on screen in ms; onEnter() adds 3000 when the corner flag exists, for example
     * turning 1500 into 4500.
     */
    private long minDuration = 1500;
    private volatile LoadingState state = LoadingState.NOT_STARTED;
    private volatile boolean drawPending;

    public LoadingScreen(GameHost host) {
        this.host = host;
        drawPending = false;
    }

    @Override
    public synchronized void update(double dt) {
        // Loading waits until the backdrop has been drawn, so it appears before the worker starts.
        if (drawPending) {
            return;
        }
        if (state == LoadingState.NOT_STARTED) {
            startLoading();
        } else if (state != LoadingState.STARTED && state == LoadingState.FINISHED) {
            // For example, with 600 ms elapsed and a minimum of 1500, the switch is posted 900 ms
            // later and runs only if the screen has not changed in the meantime.
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < minDuration) {
                ScreenTools.runDelayedIfActive(new Runnable() {
                    @Override
                    public void run() {
                        host.setScreen(ScreenFactory.ScreenName.MAIN_MENU);
                    }
                }, (int)(minDuration - elapsed), true, host);
            } else {
                host.setScreen(ScreenFactory.ScreenName.MAIN_MENU);
            }
            // Set on both paths so that later ticks do not issue the switch again.
            state = LoadingState.WAITING;
        }
    }

    @Override
    public boolean draw(double dt, Bitmap frameBuffer) {
        // The backdrop is painted only once; later calls return false and leave the frame buffer
        // as it is.
        if (drawPending) {
            drawLoadingScene(host.getActivity(), host.getScale(true), frameBuffer);
            drawPending = false;
            return true;
        }
        return false;
    }

    /**
     * Static so it can be called with only an activity; it decodes and scales both images on each
     * call.
     */
    public static void drawLoadingScene(Activity activity, float scale, Bitmap frameBuffer) {
        Canvas canvas = new Canvas(frameBuffer);
        // Loading background
        Bitmap background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_white_pattern_loading);
        // The tile is 70*scale wide and keeps its aspect ratio: scale 2 with a 200x100 source
        // gives a 140x70 tile.
        final int scaledWidth = (int) (70*scale);
        Bitmap bg = Bitmap.createScaledBitmap(background, scaledWidth, background.getHeight()*scaledWidth/background.getWidth(), true);
        // createScaledBitmap can return the source unchanged when no resize is needed, so the
        // source is recycled only when a new bitmap was made.
        if (bg != background) {
            background.recycle();
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // REPEAT on both axes tiles the pattern across the whole canvas.
        paint.setShader(new BitmapShader(bg, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        CanvasHelper.fillCanvas(canvas, paint);
        // Centered loading image
        background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.littlebear_loading);
        final int withWidth = (int) (140*scale);
        bg = Bitmap.createScaledBitmap(background, withWidth, background.getHeight()*withWidth/background.getWidth(), true);
        if (bg != background) {
            background.recycle();
        }
        // Centered on the stored screen size rather than on the buffer's own size.
        CanvasHelper.drawBitmapCentered(canvas, bg, ScreenTools.screenWidth/2f, ScreenTools.screenHeight/2f, null);
    }

    @Override
    public void onEnter() {
        drawPending = true;
        ScreenTools.fadeInLayout(host.getActivity(), R.layout.loading);
        if (host.getActivity().findViewById(R.id.corner_flag_cro)!= null) {
            hasCornerFlag = true;
            minDuration += 3000L;
        }
        TextView tv = host.getActivity().findViewById(R.id.loading_text);
        float sc = host.getScale(true);
        // Text size and top padding follow the host scale: with a scale of 1.5 the text is 20.25
        // px and the padding is 180 px.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13.5f * sc);
        tv.setPadding(0, (int)(120*sc), 0, 0);
        // Elapsed time is measured from entry, so time spent waiting for the first draw counts
        // toward the minimum.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onHide(boolean finishing) {
        if (host.getActivity().findViewById(R.id.loading_root)!= null) {
            ScreenTools.removeViewById(host.getActivity(), R.id.loading_root);
        }
    }

    private void startLoading() {
        // Set before the thread starts so the next tick does not start a second loader.
        state = LoadingState.STARTED;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    host.loadResources();
                    // data ready, closing this screen
                    state = LoadingState.FINISHED;
                } catch (final Exception exception) {
                    // On failure the state stays STARTED, so no switch happens. The exception is
                    // reported as fatal and rethrown on the main thread 5 s later if the host is
                    // still active, even if the screen has changed.
                    AnalyticsTools.reportException(host.getActivity(), exception, true);
                    ScreenTools.runDelayedIfActive(new Runnable() {
                        @Override
                        public void run() {
                            // rethrown later on the main thread
                            throw (RuntimeException)exception;
                        }
                    }, 5000, false, host);
                }
            }
        }).start();
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public boolean onBackPressed(GameHost host) {
        // Returns false without calling the base handler, so back plays no click here.
        return false;
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.LOADING;
    }

    private enum LoadingState {NOT_STARTED, STARTED, FINISHED, WAITING }
}
