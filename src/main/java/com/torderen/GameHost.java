/*
 * Contract the activity offers to game screens: it joins the game-services, permission-callback
 * and ad interfaces, and adds screen navigation, resource loading, game progress, play time, a
 * remote-config string filter and access to queued input events.
 */
package com.torderen;

import android.app.Activity;

import com.torderen.plus2048free.GameProgress;
import com.torderen.plus2048free.ScreenFactory;
import com.torderen.screen.AbGameScreen;

public interface GameHost extends PrefsAccess, FragmentCallbacks, Lifecycle {
	interface ScreenProvider {
		AbGameScreen createScreen(ScreenFactory.ScreenName screenName);
	}

	interface Task extends Runnable {
		@Override
		void run();
	}

	/**
	 * Callback and Task share the same run() contract as Runnable; they are separate types so
	 * signatures can demand one or the other.
	 */
	interface Callback extends Task {
		@Override
		void run();
	}

	Activity getActivity();
	void closeScreen();
	int getScreenChangeCount();
	int getVersionCode();
	ScreenFactory.ScreenName getPreviousScreen();

	void resetPlayTime();
	void loadInterstitials();
	boolean isTrackingGameplayEvents();
	GameProgress getGame();

	interface StringFilter {
		boolean accept(String s);
	}

	StringFilter getRemoteConfig();
	GRendererView.EventsHandler getEvents();
	ScreenProvider getScreenProvider();

	void loadResources();

	/**
	 * allowBlowup is passed through to the implementation, which decides whether scaling may go
	 * beyond the base size.
	 */
	float getScale(boolean allowBlowup);

	double getPlayTimeRatio();

	void setScreen(ScreenFactory.ScreenName screenName);
	/**
	 * Shows an interstitial once enough play time has passed; the callback runs when it closes.
	 */
	boolean tryRunAction(GameHost.Callback logicalCallback);
}
