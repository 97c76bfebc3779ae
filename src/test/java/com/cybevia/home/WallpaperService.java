package com.cybevia.home;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Stand-in for the device's wallpaper service: Robolectric keeps the bitmap that setBitmap sets,
 * but its getDrawable reads a service that it does not have, and returns null. This hands back
 * the kept bitmap, as the device does.
 */
@Implements(WallpaperManager.class)
public class WallpaperService extends ShadowWallpaperManager {

    @Implementation
    protected Drawable getDrawable() {
        Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
        return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }
}
