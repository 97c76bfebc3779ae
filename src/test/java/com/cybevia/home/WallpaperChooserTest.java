package com.cybevia.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WallpaperChooserTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bundledWallpaperIsSetAGalleryPickJoinsTheListAndOtherAppsOpen() {
        StandIns.pauseBackground();
        ComponentName other = StandIns.installApp("stub.wallpapers", "Wallpapers", 0xFF5E35B1, Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, new IntentFilter(Intent.ACTION_SET_WALLPAPER));
        WallpaperChooser chooser = Robolectric.buildActivity(WallpaperChooser.class).setup().get();
        RecyclerView list = chooser.findViewById(R.id.rvList);
        View set = chooser.findViewById(R.id.btnSet);
        assertEquals(4, list.getAdapter().getItemCount());

        Screens.tap(list, 1);
        StandIns.settle();
        Screens.idle();
        assertEquals(View.VISIBLE, set.getVisibility());
        set.performClick();
        assertEquals(360, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

        Screens.tap(list, 0);
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Intent picked = new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/ic_launcher.png")));
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        Screens.idle();
        assertTrue(chooser.findViewById(R.id.rlWallpaper).getBackground() instanceof BitmapDrawable);
        assertEquals(5, list.getAdapter().getItemCount());

        Screens.tap(list, 4);
        assertEquals(other, shadowOf(chooser).getNextStartedActivity().getComponent());
    }
}
