package com.torderen.screen;

import android.graphics.Bitmap;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.plus2048free.ScreenFactory;

/**
 * Abstract screen class. Represents each display mode/section of the game.
 * update() advances the logical state, draw() renders into the frame buffer.
 */
public abstract class AbGameScreen {

    /**
     * Called when the screen is hidden, to remove any views or resources it added.
     */
    public abstract void onHide(boolean finishing);

    /**
     * Updates the logical state of the screen.
     * @param dt time passed since last call of this method
     */
    public abstract void update(double dt);

    /**
     * Do the actual drawing
     * @param dt time passed since last call of this method
     * @param frameBuffer current frame buffer
     * @return true if it actually drew something, false otherwise
     */
    public abstract boolean draw(double dt, Bitmap frameBuffer);

    /**
     * Do any initialization needed to be run before the next update/draw loop.
     */
    public abstract void onEnter();

    /**
     * @return the screen's name enum instance.
     */
    public abstract ScreenFactory.ScreenName getScreenName();

    /**
     * @return true if this screen blocks the screens under it.
     */
    public boolean isBlocking() {
        // Non-blocking by default; only screens that override this hide the screens beneath them.
        return false;
    }

    /**
     * Callback for when back key is pressed
     *
     * @param host the host which owns the current game screen
     * @return true if action taken, false if caller should handle
     */
    public boolean onBackPressed(GameHost host) {
        // The base handler always plays the click sound and then reports false, so
        // subclasses that chain to it must decide consumption themselves.
        host.getGame().playClickSound();
        return false;
    }

    @Override
    public String toString() {
        // Delegates to the screen name, so subclasses must return a non-null name from
        // getScreenName().
        return getScreenName().name();
    }

    /**
     * Fragments drawn over a screen's snapshot; State orders a fragment's life from HIDDEN through
     * IN_ANIM and SHOW to OUT_ANIM.
     */
    public interface ScreenFragmentInterface {
        enum State {HIDDEN, IN_ANIM, SHOW, OUT_ANIM}

        /**
         * Starts showing the fragment. Must be called before draw().
         */
        boolean start();

        /**
         * Handle logic events only: taps & swipes & back
         */
        void handleEvents(GRendererView.EventsHandler eventsHandler);

         /**
         * Update logic.
         * @param dt time passed since last call of this method
         */
        void update(double dt);

        /**
         * Draws the fragment over the background.
         * @param dt time passed since last call of this method
         * @param frameBuffer the frame buffer to draw onto
         * @param forceRedraw true if the background was redrawn, false otherwise
         * @return true if it actually drew something, false otherwise
         */
        boolean drawFragment(double dt, Bitmap frameBuffer, boolean forceRedraw);

        /**
         * Hides this fragment.
         * @param animOut whether to animate out this fragment or hide it directly.
         */
        boolean hide(boolean animOut);

        /**
         * @return true while this fragment is shown
         */
        boolean isVisible();

        /**
         * @return true if it consumed the back press
         */
        boolean consumesBack();

        /**
         * @param illustration this instance's mostly static background
         */
        void setSnapshot(Bitmap illustration);
    }

}
