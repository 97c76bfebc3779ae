/*
 * Finds every activity that handles ACTION_SET_WALLPAPER and logs each match through L.i; onCreate
 * only calls the superclass and sets no layout.
 */
package com.cybevia.home.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.cybevia.home.handlers.L;

import java.util.List;

public class WallpaperActivity extends Activity {

    PackageManager pm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each ResolveInfo is logged with its toString; nothing but pm is stored.
     */
    public void createAllPickers() {
        this.pm = getPackageManager();
        final Intent wallpaperIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
        List<ResolveInfo> wallpaperPickers =
                pm.queryIntentActivities(wallpaperIntent, 0);
        for (ResolveInfo app : wallpaperPickers) {
            L.i(app.toString());
        }
    }
}
