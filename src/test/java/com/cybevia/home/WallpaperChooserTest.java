/*
 * Walks WallpaperChooser through its rows with one extra app that answers ACTION_SET_WALLPAPER. A
 * bundled row previews and sets a 360-pixel wallpaper. Row 0 asks a chooser for an image, and the
 * picked one joins the list. The app's row starts that app. Previews are read as the width of the
 * background's bitmap, set wallpapers as the width of the bitmap that the WallpaperManager shadow
 * keeps.
 */
package com.cybevia.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cybevia.home.activities.WallpaperChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WallpaperChooserTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bundledWallpaperIsSetAGalleryPickJoinsTheListAndOtherAppsOpen() {
        StandIns.pauseBackground();
        ComponentName other = StandIns.installApp("stub.wallpapers", "Wallpapers", 0xFF5E35B1, Intent.CATEGORY_LAUNCHER);
        // Adding ACTION_SET_WALLPAPER to the app's filters makes the chooser list it. The
        // GradientDrawable icon below checks that a non-bitmap icon is handled.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, new IntentFilter(Intent.ACTION_SET_WALLPAPER));
        // An icon that is no BitmapDrawable, as an adaptive icon is.
        GradientDrawable icon = new GradientDrawable();
        icon.setSize(48, 48);
        shadowOf(app.getPackageManager()).addDrawableResolution("stub.wallpapers", StandIns.ICON, icon);
        WallpaperChooser chooser = Robolectric.buildActivity(WallpaperChooser.class).setup().get();
        RecyclerView list = chooser.findViewById(R.id.rvList);
        View set = chooser.findViewById(R.id.btnSet);
        // Four rows before any pick.
        assertEquals(4, list.getAdapter().getItemCount());

        Screens.tap(list, 1);
        // settle runs the queued background work, then idle lets layout show the set button.
        StandIns.settle();
        Screens.idle();
        assertEquals(View.VISIBLE, set.getVisibility());
        assertEquals(360, setAndRead(set));

        Screens.tap(list, 0);
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // A 48-pixel image from the project's drawables, returned as if a gallery had picked it.
        Intent picked = new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/ic_launcher.png")));
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        Screens.idle();
        assertEquals(48, previewWidth(chooser));
        // The pick is inserted at row 1, so the bundled wallpaper moves to row 2 and the extra app
        // to row 4.
        assertEquals(5, list.getAdapter().getItemCount());

        Screens.tap(list, 2);
        StandIns.settle();
        assertEquals(360, previewWidth(chooser));
        assertEquals(360, setAndRead(set));
        Screens.tap(list, 1);
        StandIns.settle();
        // Row 1 now previews and sets the picked image, 48 wide.
        assertEquals(48, previewWidth(chooser));
        assertEquals(48, setAndRead(set));

        Screens.tap(list, 4);
        assertEquals(other, shadowOf(chooser).getNextStartedActivity().getComponent());
    }

    /**
     * The width of the image that the preview, the scaled and centred background, shows.
     */
    private int previewWidth(WallpaperChooser chooser) {
        // Reads the private mBitmap field of the background drawable by reflection.
        Bitmap shown = ReflectionHelpers.getField(chooser.findViewById(R.id.rlWallpaper).getBackground(), "mBitmap");
        return shown.getWidth();
    }

    private int setAndRead(View set) {
        set.performClick();
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth();
    }
}
