/*
 * Creates the game's screens on demand and caches each one, so every ScreenName maps to a single
 * instance for the life of the factory. The constructor accepts only the FIRST_SET screen set, and
 * createScreen checks the set again before building. Each screen receives the same GameHost.
 */
package com.torderen.plus2048free;

import com.torderen.GameHost;
import com.torderen.plus2048free.screen.AchievementsScreen;
import com.torderen.plus2048free.screen.MainMenuScreen;
import com.torderen.plus2048free.screen.PlayScreen;
import com.torderen.plus2048free.screen.SettingsScreen;
import com.torderen.screen.AbGameScreen;
import com.torderen.screen.FragmentHolderScreen;
import com.torderen.screen.LoadingScreen;

/**
 * The Factory for screens.
 */
public class ScreenFactory implements GameHost.ScreenProvider
{
    private final GameHost host;

    @SuppressWarnings("SpellCheckingInspection")
    private final ScreenSet screenSet;

    private AbGameScreen loadingScreen;
    private AbGameScreen fragmentHolderScreen;
    private AbGameScreen mainMenuScreen;
    private AbGameScreen playScreen;
    private AbGameScreen achievementsScreen;
    private AbGameScreen settingsScreen;

    public enum ScreenSet
    {
        FIRST_SET
    }

    public enum ScreenName
    {
        LOADING,
        FRAGMENT_HOLDER,
        MAIN_MENU,
        PLAY,
        ACHIEVEMENTS,
        SETTINGS
    }

    /**
     * Screens that can redraw their content on demand. GActivity casts the main menu screen to
     * this type to refresh it after sign-in changes.
     */
    public interface Refreshable
    {
        void refresh();
    }

    @SuppressWarnings("SpellCheckingInspection")
    public ScreenFactory(final GameHost host, final ScreenSet screenSet)
    {
        this.host = host;
        this.screenSet = screenSet;

        // Any set other than FIRST_SET is rejected with IllegalArgumentException at construction.
        switch (screenSet)
        {
            case FIRST_SET:
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public AbGameScreen createScreen(final ScreenName screenName)
    {
        // Checked up front because a switch on a null enum would throw NullPointerException
        // instead.
        if (screenName == null)
        {
            throw new IllegalArgumentException("Screen groupName is null.");
        }

        if (screenSet != ScreenSet.FIRST_SET)
        {
            throw new IllegalStateException();
        }

        AbGameScreen resultScreen;

        // Each case builds its screen on first request and then returns the cached instance, so
        // state kept inside a screen survives when the player navigates away and back.
        switch (screenName)
        {
            case LOADING:
                if (loadingScreen == null)
                {
                    loadingScreen = new LoadingScreen(host);
                }
                resultScreen = loadingScreen;
                break;

            case FRAGMENT_HOLDER:
                if (fragmentHolderScreen == null)
                {
                    fragmentHolderScreen = new FragmentHolderScreen(host);
                }
                resultScreen = fragmentHolderScreen;
                break;

            case MAIN_MENU:
                if (mainMenuScreen == null)
                {
                    mainMenuScreen = new MainMenuScreen(host);
                }
                resultScreen = mainMenuScreen;
                break;

            case ACHIEVEMENTS:
                if (achievementsScreen == null)
                {
                    achievementsScreen = new AchievementsScreen(host);
                }
                resultScreen = achievementsScreen;
                break;

            case SETTINGS:
                if (settingsScreen == null)
                {
                    settingsScreen = new SettingsScreen(host);
                }
                resultScreen = settingsScreen;
                break;

            case PLAY:
                if (playScreen == null)
                {
                    playScreen = new PlayScreen(host);
                }
                resultScreen = playScreen;
                break;

            default:
                throw new IllegalArgumentException("Unknown screen " + screenName + '!');
        }

        return resultScreen;
    }
}
