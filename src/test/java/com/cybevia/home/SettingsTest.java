/*
 * Drives the Settings screen with Robolectric and checks what reaches home. Each test pauses and
 * stops home, builds Settings, clicks preferences and picks dialog rows, then calls returnHome and
 * checks the effect: home's icon widths, status bar colour and layout manager, toasts, and the
 * intents that the shadow application records as started.
 */
package com.cybevia.home;

import static com.cybevia.home.Screens.clickPreference;
import static com.cybevia.home.Screens.home;
import static com.cybevia.home.Screens.labels;
import static com.cybevia.home.Screens.list;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.widget.ListView;

import com.cybevia.home.activities.Launcher3;
import com.cybevia.home.activities.Settings;
import com.cybevia.home.activities.WallpaperChooser;
import com.cybevia.home.adapter.RecyclerAdapter;
import com.cybevia.home.handlers.Colors;
import com.cybevia.home.handlers.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<Launcher3> home;

    @Before
    public void startHome() {
        // Must come first, because StandIns.settle, which home() calls, drains the executor that
        // this sets. The installs must also be in place before home loads its lists.
        StandIns.pauseBackground();
        StandIns.installApps();
        StandIns.installIconPack();
        home = home();
    }

    private Settings openSettings() {
        // Home is paused and stopped as leaving it would do, so returnHome can restart and resume
        // it.
        home.pause().stop();
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    /**
     * Picks the row of the list dialog that the preference opened.
     */
    private void choose(Settings settings, String key, int row) {
        clickPreference(settings, key);
        // The list dialog is the framework AlertDialog, unlike the confirmation in confirm. The
        // row's view comes from the adapter so performItemClick has one.
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        Screens.idle();
    }

    private CharSequence summary(Settings settings, String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.rlSettings)).findPreference(key).getSummary();
    }

    /**
     * The home screen applies changed settings when it is resumed at least three seconds after
     * its last check, a time that it reads from the wall clock.
     */
    private void returnHome() throws InterruptedException {
        // A real sleep, since idling the shadow looper moves only the looper's own clock; 3100 ms
        // clears three seconds with 100 to spare.
        Thread.sleep(3100);
        home.restart().resume();
        StandIns.settle();
    }

    private int iconWidth(int position) {
        // Width of the bitmap behind the icon at that position of All apps. Installed apps get
        // 48-pixel bitmaps, so 48 means unthemed. Sorted ignoring case, position 1 is Mail and 2
        // is Notes.
        return ((BitmapDrawable) ((RecyclerAdapter) list(home.get(), 1).getAdapter()).get(position).getIcon()).getBitmap().getWidth();
    }

    @Test
    public void theChosenIconPackThemesEveryIconOnReturnAndStandardUndoesIt() throws Exception {
        assertEquals(48, iconWidth(1));
        Settings settings = openSettings();
        clickPreference(settings, "themekey");
        // Two rows: Standard and the one app installed in the theme category.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        choose(settings, "themekey", 1);
        assertEquals("Stand-in icon pack", summary(settings, "themekey"));

        returnHome();
        assertEquals("Loading theme…", ShadowToast.getTextOfLatestToast());
        // Mail, which the pack's appfilter maps, is drawn 64 wide; Notes, which it does not map,
        // at 60.
        assertEquals(64, iconWidth(1));
        assertEquals(60, iconWidth(2));

        choose(openSettings(), "themekey", 0);
        returnHome();
        assertEquals(48, iconWidth(1));
        assertEquals(48, iconWidth(2));

        settings = openSettings();
        choose(settings, "themekey", 1);
        // With the pack chosen and then gone from the package manager, reopening and cancelling
        // the dialog must leave the stored theme key naming the pack.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(StandIns.ICON_PACK, StandIns.ICON_PACK + ".Main"));
        clickPreference(settings, "themekey");
        ShadowDialog.getLatestDialog().cancel();
        Screens.idle();
        assertEquals(StandIns.ICON_PACK, PreferenceManager.getDefaultSharedPreferences(app).getString("themekey", null));
    }

    @Test
    public void settingsOpenFromTheAppListAndTheirChoicesShowAndApplyOnReturn() throws Exception {
        // Position 3 is the Settings row. await polls because the started intent may not be
        // recorded when tap returns.
        Screens.tap(list(home.get(), 1), 3);
        Intent started = Screens.await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(new ComponentName(app, Settings.class), started.getComponent());
        Settings settings = openSettings();
        // The platform's status_bar_height dimension, which Settings is expected to use as the top
        // padding of its root.
        int statusBar = app.getResources().getDimensionPixelSize(app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(statusBar, settings.findViewById(R.id.rlSettings).getPaddingTop());
        assertEquals("Standard", summary(settings, "themekey"));
        assertEquals("Wallpaper", summary(settings, "colorkey"));
        assertEquals("List", summary(settings, "listkey"));

        // Row 2 of the colour list is Red and row 0 of the layout list is Grid, as the summaries
        // below confirm.
        choose(settings, "colorkey", 2);
        choose(settings, "listkey", 0);
        assertEquals("Red", summary(settings, "colorkey"));
        assertEquals("Grid", summary(settings, "listkey"));

        returnHome();
        // The expected colour is colour 2, the row picked above, passed through Colors.setAlpha
        // with 10.
        assertEquals(Colors.setAlpha(Colors.getColor(2), 10), home.get().getWindow().getStatusBarColor());
        assertTrue(list(home.get(), 1).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void clearingFavouritesOrIconsAsksStoresToastsAndRestartsHome() {
        new DBHelper(app).setBitmapFor(StandIns.bitmap(0xFF000000), "stub.app.mail", "stub.app.mail.Main");
        Settings settings = openSettings();

        clickPreference(settings, "removefavs");
        confirm();
        assertEquals("Favorites Cleared", ShadowToast.getTextOfLatestToast());
        // The restart carries CLEAR_FAVS under KEY_EXTRAS; a home built from it finishes and
        // starts a plain home, which stays open.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, Launcher3.class), restart.getComponent());
        assertEquals(Launcher3.CLEAR_FAVS, restart.getStringExtra(Launcher3.KEY_EXTRAS));
        Launcher3 cleared = Robolectric.buildActivity(Launcher3.class, restart).setup().get();
        assertTrue(cleared.isFinishing());
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, Launcher3.class), again.getComponent());
        assertFalse(Robolectric.buildActivity(Launcher3.class, again).setup().get().isFinishing());

        clickPreference(settings, "icons");
        confirm();
        assertEquals("Icons Cleared", ShadowToast.getTextOfLatestToast());
        // Clearing icons restarts home the same way with CLEAR_ICONS, and the icon stored for Mail
        // above is gone.
        assertEquals(Launcher3.CLEAR_ICONS, shadowOf(app).getNextStartedActivity().getStringExtra(Launcher3.KEY_EXTRAS));
        assertNull(new DBHelper(app).getBitmapFor("stub.app.mail", "stub.app.mail.Main"));

        assertEquals(asList(), labels(list(home().get(), 0)));
    }

    /**
     * Confirmations use the support library's AlertDialog, unlike the framework list dialogs that
     * choose picks from.
     */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    @Test
    public void linksOpenTheirChoosers() {
        Settings settings = openSettings();
        List<String> actions = new ArrayList<>();
        // Each key must start a chooser. The wrapped intent is summed up as its action, then its
        // data, or its type when it has no data; the wallpaper link has neither and so gives null.
        for (String key : new String[]{"wallpaper", "other", "email", "rate", "share"}) {
            clickPreference(settings, key);
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            actions.add(inner.getAction() + " " + (inner.getData() != null ? inner.getData() : inner.getType()));
        }
        assertEquals(asList(Intent.ACTION_SET_WALLPAPER + " null",
                Intent.ACTION_VIEW + " market://search?q=pub:Sample+Developer",
                Intent.ACTION_SEND + " message/rfc822",
                Intent.ACTION_VIEW + " market://details?id=com.cybevia.home",
                Intent.ACTION_SEND + " text/plain"), actions);

        List<String> wallpaperApps = new ArrayList<>();
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SET_WALLPAPER), 0)) {
            wallpaperApps.add(r.activityInfo.name);
        }
        assertTrue(wallpaperApps.contains(WallpaperChooser.class.getName()));
    }
}
