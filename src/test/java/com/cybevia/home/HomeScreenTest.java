package com.cybevia.home;

import static android.os.Looper.getMainLooper;
import static com.cybevia.home.Screens.home;
import static com.cybevia.home.Screens.labels;
import static com.cybevia.home.Screens.list;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybevia.home.activities.Launcher3;
import com.cybevia.home.handlers.Colors;
import com.cybevia.home.handlers.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installApps() {
        StandIns.pauseBackground();
        StandIns.installApps();
    }

    @Test
    public void homeShowsProgressThenBothTabsSortedWithSettingsForItsOwnEntry() {
        ComponentName home = app.getPackageManager().resolveActivity(Screens.HOME, 0).getComponentInfo().getComponentName();
        assertEquals(Launcher3.class.getName(), home.getClassName());
        Launcher3 launcher = Robolectric.buildActivity(Launcher3.class, Screens.HOME).setup().get();
        View working = launcher.findViewById(R.id.pbWorking);
        assertEquals(View.VISIBLE, working.getVisibility());
        StandIns.settle();

        assertEquals(View.INVISIBLE, working.getVisibility());
        assertEquals(asList("camera", "Mail", "Notes", "Settings"), labels(list(launcher, 1)));
        View row = list(launcher, 1).getChildAt(0);
        assertEquals("camera", ((TextView) row.findViewById(R.id.tvLabel)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable());
        ViewPager pager = launcher.findViewById(R.id.vpView);
        assertEquals("Favourites", pager.getAdapter().getPageTitle(0));
        assertEquals("All apps", pager.getAdapter().getPageTitle(1));
    }

    @Test
    public void firstRunSeedsTheFavouritesThatAreInstalled() {
        StandIns.installApp("com.android.settings", "System settings", 0xFF757575, Intent.CATEGORY_LAUNCHER);
        StandIns.installApp("com.android.vending", "Store", 0xFF00897B, Intent.CATEGORY_LAUNCHER);
        handles(StandIns.installApp("stub.browser", "Browser", 0xFF3949AB, Intent.CATEGORY_LAUNCHER), Intent.ACTION_VIEW, "http");
        handles(StandIns.installApp("stub.dialer", "Phone", 0xFF7CB342, Intent.CATEGORY_LAUNCHER), Intent.ACTION_DIAL, "tel");
        handles(StandIns.installApp("stub.gallery", "Gallery", 0xFFD81B60, Intent.CATEGORY_LAUNCHER), Intent.ACTION_VIEW, "content");
        StandIns.installApp("stub.sms", "Messages", 0xFFFDD835, Intent.CATEGORY_LAUNCHER);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("stub.sms");

        Launcher3 launcher = home().get();

        assertEquals(asList("Browser", "Gallery", "Messages", "Phone", "Settings", "Store", "System settings"),
                labels(list(launcher, 0)));
    }

    private void handles(ComponentName activity, String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void tapStartsTheAppInItsOwnTaskAndCountsTheLaunch() throws Exception {
        Launcher3 launcher = home().get();

        Screens.tap(list(launcher, 1), 1);

        Intent started = Screens.await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(new ComponentName("stub.app.mail", "stub.app.mail.Main"), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(Integer.valueOf(1), Screens.await(() -> {
            try (Cursor row = new DBHelper(app).getRowFor(null, "stub.app.mail", "stub.app.mail.Main")) {
                row.moveToFirst();
                int launched = row.getInt(row.getColumnIndex(DBHelper.ROW_LAUNCHED));
                return launched == 1 ? launched : null;
            }
        }));
    }

    @Test
    public void searchFiltersAllAppsAndClearBackAndHomeReset() {
        ActivityController<Launcher3> controller = home();
        Launcher3 launcher = controller.get();
        EditText search = launcher.findViewById(R.id.etSearch);
        ViewPager pager = launcher.findViewById(R.id.vpView);
        View clear = launcher.findViewById(R.id.btnClear);

        search.setText("A");
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(asList("camera", "Mail"), labels(list(launcher, 1)));
        search.setText("Ai");
        assertEquals(asList("Mail"), labels(list(launcher, 1)));

        clear.performClick();
        Screens.idle();
        assertEquals("", search.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        assertEquals(asList("camera", "Mail", "Notes", "Settings"), labels(list(launcher, 1)));

        search.setText("note");
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("", search.getText().toString());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(4, labels(list(launcher, 1)).size());

        pager.setCurrentItem(1);
        controller.pause().newIntent(Screens.HOME).resume();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void packageChangesApplyAtOnceOrWhenTheHomeScreenReturns() {
        ActivityController<Launcher3> controller = home();
        Launcher3 launcher = controller.get();

        StandIns.installApp("stub.app.zebra", "Zebra", 0xFF000000, Intent.CATEGORY_LAUNCHER);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "stub.app.zebra");
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("stub.app.mail", "stub.app.mail.Main"));
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "stub.app.mail");
        assertEquals(asList("camera", "Notes", "Settings", "Zebra"), labels(list(launcher, 1)));

        controller.pause().stop();
        StandIns.installApp("stub.app.banana", "Banana", 0xFFFFEB3B, Intent.CATEGORY_LAUNCHER);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "stub.app.banana");
        assertEquals(4, labels(list(launcher, 1)).size());
        controller.restart().resume();
        assertEquals(asList("Banana", "camera", "Notes", "Settings", "Zebra"), labels(list(launcher, 1)));

        launcher.applyTheme(Launcher3.STANDARD_THEME);
        StandIns.settle();
        assertEquals(asList("Banana", "camera", "Notes", "Settings", "Zebra"), labels(list(launcher, 1)));
    }

    private void packageBroadcast(String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    @Config(shadows = WallpaperService.class)
    public void aNewWallpaperRecoloursTheHomeScreen() throws Exception {
        Launcher3 launcher = home().get();
        EditText search = launcher.findViewById(R.id.etSearch);
        assertEquals(Colors.TEXT_LIGHT[0], search.getCurrentTextColor());

        WallpaperManager.getInstance(app).setBitmap(StandIns.bitmap(0xFFF0E68C));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(getMainLooper()).idle();

        assertEquals(Colors.TEXT_DARK[0], search.getCurrentTextColor());
        assertEquals(Colors.TEXT_DARK[2], search.getCurrentHintTextColor());
        assertEquals(Colors.setAlpha(0xFFF0E68C, 10), launcher.getWindow().getStatusBarColor());
    }
}
