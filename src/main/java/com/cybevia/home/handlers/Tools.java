package com.cybevia.home.handlers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.cybevia.home.objects.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Static helpers shared by the activities, fragments and the theme.
 */
public class Tools {

    /**
     * The number in dp as pixels, e.g. 76 gives 228 at density 3.
     */
    public static float dpToPx(int number, Context c) {
        return number * c.getResources().getDisplayMetrics().density;
    }

    /**
     * Themed with the context's theme from Lollipop on, where Resources takes one.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Resources res, Context c, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return res.getDrawable(id, c.getTheme());
        }
        return res.getDrawable(id);
    }

    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * The matrix that draws the bitmap at the given size.
     */
    public static Matrix getResizedMatrix(Bitmap bm, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale(((float) newWidth) / bm.getWidth(), ((float) newHeight) / bm.getHeight());
        return matrix;
    }

    /**
     * Sorts by the shown label, ignoring case: the order RecyclerAdapter keeps when it inserts.
     */
    public static void sort(ArrayList<Application> apps) {
        Collections.sort(apps, new Comparator<Application>() {
            @Override
            public int compare(Application lhs, Application rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });
    }

    /**
     * The installed app's label, or the package name itself when no such app is installed.
     */
    public static String getLabelFromPackageName(String packageName, Context c) {
        PackageManager pm = c.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            L.i(e.toString());
            return packageName;
        }
    }
}
