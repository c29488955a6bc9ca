/*
 * Draws a screen's own content with an optional modal dialog and an optional fragment on top, and
 * sends input and drawing to whichever layer is uppermost. update() gives events to the shared
 * dialog when it is active, otherwise to a visible fragment, otherwise to the subclass's
 * updateContent(). draw() lets the dialog repaint over the existing frame; when no dialog is
 * active it redraws the content whenever no fragment is visible or a layer has just closed. It
 * then installs a queued fragment over a snapshot of that frame, and opens a queued dialog only
 * when no fragment is showing. onEnter() must run before update() or draw() because it fetches the
 * dialog.
 */
package com.torderen.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torderen.GDialog;
import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.tool.ScreenTools;

/**
 * Base class that deals with overlaying dialogs and fragments
 * @see GDialog
 */
public abstract class DialogOverlayScreen extends AbGameScreen {

    private final GameHost host;
    private GDialog dialog;
    /**
     * Set when the dialog or fragment closes, so that the next content pass is forced and repaints
     * the area the overlay covered.
     */
    private boolean switchPending;
    /**
     * Records that the dialog was active on an earlier draw, which lets the first draw after it
     * closes be detected.
     */
    private boolean dialogWasOpen;
    /**
     * Built from the first frame buffer passed to draw() and reused on every later call.
     */
    private Canvas overlayCanvas;
    /**
     * Only the latest request is kept: two showDialog() calls before the next draw leave only the
     * second dialog to open.
     */
    private GDialog.DialogContent pendingDialog;
    private ScreenFragmentInterface fragment;
    private ScreenFragmentInterface pendingFragment;

    public DialogOverlayScreen(GameHost host) {
        this.host = host;
    }

    @Override
    public final void onEnter() {
        // The dialog is a shared instance, so another screen may have left it open.
        dialog = GDialog.getInstance();
        if (dialog.isActive()) {
            // hide a dialog that is still active
            dialog.hide(true, false);
        }
        // Clears overlay bookkeeping so nothing from an earlier visit forces a redraw or opens a
        // stale dialog.
        dialogWasOpen = false;
        switchPending = false;
        pendingDialog = null;
        initContent();
    }

    public abstract void initContent();

    /**
     * Sets a dialog to be shown at next draw() cycle
     * @param callback the dialog content to show
     */
    public final synchronized void showDialog(GDialog.DialogContent callback) {
        pendingDialog = callback;
    }

    @Override
    public final synchronized void update(double dt) {
        GRendererView.EventsHandler events = host.getEvents();
        // Only one layer takes input each tick (dialog, then fragment, then content), so content
        // logic pauses while an overlay is up.
        if (dialog.isActive()) {
            dialog.handleEvents(events);
        } else {
            if (fragment != null && fragment.isVisible()) {
                fragment.handleEvents(events);
                fragment.update(dt);
            } else {
                updateContent(dt);
            }
        }
    }

    public abstract void updateContent(double dt);

    @Override
    public final synchronized boolean draw(double dt, Bitmap frameBuffer) {
        boolean drawn = false;
        if (overlayCanvas == null) {
            overlayCanvas = new Canvas(frameBuffer);
        }
        // While the dialog is open the content and the fragment are not redrawn; the dialog paints
        // only when it reports it needs to.
        if (dialog.isActive()) {
            dialogWasOpen = true;
            if (dialog.needsRedraw()) {
                dialog.draw(dt, overlayCanvas);
                drawn = true;
            }
        } else {
            if (dialogWasOpen) {
                dialogWasOpen = false;
                switchPending = true;
            }
            // For example, a visible fragment with nothing just closed gives false, so the content
            // is skipped and the fragment draws over its snapshot.
            boolean forceDraw = ((fragment == null || !fragment.isVisible()) || switchPending);
            if (forceDraw) {
                // From here on forceDraw means the content actually repainted, and the fragment
                // receives it as forceRedraw.
                forceDraw = drawContent(dt, frameBuffer, switchPending);
                switchPending = false;
            }
            if (pendingFragment != null) {
                fragment = pendingFragment;
                pendingFragment = null;
                // create a background for the animation using the current frame buffer
                Bitmap background = Bitmap.createBitmap(ScreenTools.screenWidth, ScreenTools.screenHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(background);
                // draw current into new
                canvas.drawBitmap(frameBuffer, 0, 0, null);
                fragment.setSnapshot(background);
                fragment.start();
            }
            if (fragment != null && fragment.isVisible()) {
                drawn = fragment.drawFragment(dt, frameBuffer, forceDraw);
                // The frame counts as drawn if either the fragment or the content pass changed it.
                drawn = (drawn || forceDraw);
            } else {
                // The fragment has finished hiding: drop it and force the next content pass to
                // clear its pixels.
                if (fragment != null) {
                    fragment = null;
                    switchPending = true;
                }
                // A queued dialog opens only on a frame with no visible fragment; until then it
                // stays queued.
                if (pendingDialog != null) {
                    GDialog.DialogContent callback = pendingDialog;
                    pendingDialog = null;
                    if(dialog.show(callback, frameBuffer)) {
                    }
                }
                drawn = forceDraw;
            }
        }
        return drawn;
    }

    public abstract boolean drawContent(double dt, Bitmap frameBuffer, boolean isForce);

    @Override
    public boolean onBackPressed(GameHost host) {
        // The base handler plays the click and returns false, so the result depends only on
        // whether a visible fragment consumes the back press.
        return (super.onBackPressed(host)
                || (fragment != null && fragment.isVisible() && fragment.consumesBack()));
    }
}
