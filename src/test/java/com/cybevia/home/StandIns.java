package com.cybevia.home;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * The host's part, shared by the start and the tests: stand-in installed apps, the stand-in icon
 * pack built from stubs/iconpack, and background work that runs when settle() says so.
 */
public final class StandIns {
    public static final String ICON_PACK = "stub.iconpack";
    public static final String THEME_CATEGORY = "com.anddoes.launcher.THEME";
    static final int ICON = 0x7f0e0001;
    static PausedExecutorService background;

    private StandIns() {
    }

    /**
     * AsyncTasks queue on an executor that settle() drains, in place of real threads.
     */
    public static void pauseBackground() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Runs the queued background work and the main looper until neither has anything left.
     */
    public static void settle() {
        do {
            shadowOf(getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Mail, Notes and camera (lower case, to show that sorting ignores case).
     */
    public static void installApps() {
        installApp("stub.app.mail", "Mail", 0xFFE53935, Intent.CATEGORY_LAUNCHER);
        installApp("stub.app.notes", "Notes", 0xFF1E88E5, Intent.CATEGORY_LAUNCHER);
        installApp("stub.app.camera", "camera", 0xFF43A047, Intent.CATEGORY_LAUNCHER);
    }

    /**
     * An app with one activity, packageName.Main, in MAIN and the category, with a solid bitmap
     * icon of the colour.
     */
    public static ComponentName installApp(String packageName, String label, int color, String category) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName(packageName, packageName + ".Main");
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = packageName;
        ai.nonLocalizedLabel = label;
        ai.icon = ICON;
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = ai;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(pi);
        ActivityInfo activity = pm.addActivityIfNotPresent(cn);
        activity.nonLocalizedLabel = label;
        activity.icon = ICON;
        activity.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(cn, filter);
        pm.addDrawableResolution(packageName, ICON, new BitmapDrawable(app.getResources(), bitmap(color)));
        return cn;
    }

    public static Bitmap bitmap(int color) {
        Bitmap bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /**
     * Installs the icon pack as an app in the theme category, its Resources read from the apk that
     * the build makes of stubs/iconpack.
     */
    public static void installIconPack() {
        Resources own = RuntimeEnvironment.getApplication().getResources();
        installApp(ICON_PACK, "Stand-in icon pack", 0xFFFF9800, THEME_CATEGORY);
        AssetManager assets = new AssetManager();
        assets.addAssetPath(new File("target/iconpack.apk").getAbsolutePath());
        ShadowPackageManager.resources.put(ICON_PACK, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
    }
}
