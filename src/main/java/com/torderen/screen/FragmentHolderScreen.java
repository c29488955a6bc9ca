/*
 * Shows one fragment as a screen of its own, passing it events, logic ticks and draws, and closes
 * the host screen once the fragment is gone. setFragment() must be called before onEnter() for the
 * fragment to be started.
 */
package com.torderen.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torderen.GameHost;
import com.torderen.plus2048free.ScreenFactory;

/**
 * Screen that holds a single ScreenFragmentInterface and forwards update & draw to it.
 */
public class FragmentHolderScreen extends AbGameScreen {
    private ScreenFragmentInterface fragment;
    private android.graphics.Canvas canvas;
    private final GameHost host;

    public FragmentHolderScreen(GameHost host) {
        this.host = host;
    }

    public void setFragment(ScreenFragmentInterface fragment) {
        // A null fragment is rejected; replacing a fragment animates the old one out.
        if (fragment == null) {
            throw new IllegalStateException();
        }
        if (this.fragment != null) {
            this.fragment.hide(true);
        }
        this.fragment = fragment;
    }

    @Override
    public void update(double dt) {
        if (fragment != null) {
            fragment.handleEvents(host.getEvents());
            fragment.update(dt);
        }
    }

    @Override
    public boolean draw(double dt, Bitmap frameBuffer) {
        boolean drawn = false;
        if (canvas == null) {
            canvas = new Canvas(frameBuffer);
        }
        // forceRedraw is false because this screen paints no background of its own.
        if (fragment != null && fragment.isVisible()) {
            drawn = fragment.drawFragment(dt, frameBuffer, false);
            // The fragment may finish hiding during this draw; in that case it is dropped and the
            // screen closes.
            if (!fragment.isVisible()) {
                fragment = null;
                host.closeScreen();
            }
        } else {
            // Runs on every draw while no fragment is visible, for example when none was ever set.
            host.closeScreen();
        }
        return drawn;
    }

    @Override
    public void onEnter() {
        if (fragment != null) {
            fragment.start();
        }
    }

    @Override
    public void onHide(boolean finishing) {
        if (fragment != null) {
            fragment.hide(true);
            fragment = null;
        }
    }

    @Override
    public boolean onBackPressed(GameHost host) {
        boolean result = false;
        // The base call always returns false after its click, so back hides the fragment at once
        // without animation and counts as handled; with no fragment, back returns false.
        if (!super.onBackPressed(host)) {
            if (fragment != null) {
                fragment.hide(false);
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.FRAGMENT_HOLDER;
    }
}
