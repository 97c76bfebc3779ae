/*
 * Lets the user choose a replacement icon for one app and returns it to the caller as a file URI.
 * onCreate reads the target package and activity from the extras and builds a pager. Its first
 * page is DefaultIconPage, and each remaining page is a PickerForTheme page for one installed
 * theme package. The pager adapter is also the pages' callback: a reported bitmap is scaled to a
 * fixed square, written as PNG into the external cache, and the activity finishes with RESULT_OK
 * and that URI as the result data. Pages toggle the progress bar through setWorking while they
 * work.
 */
package com.cybevia.home.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cybevia.home.R;
import com.cybevia.home.fragments.DefaultIconPage;
import com.cybevia.home.fragments.PickerForTheme;
import com.cybevia.home.fragments.SlidingTabLayout;
import com.cybevia.home.handlers.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class IconPicker extends FragmentActivity {
	
	/**
	 * Extra keys for the package name and activity class name of the app whose icon is being
	 * replaced; both fields stay null when the intent has no extras.
	 */
	public static final String EXTRA_APPLICATION = "application";
	public static final String EXTRA_ACTIVITY = "activity";
	
    SlidingTabLayout mTabs;
    ViewPager mView;
    ViewPagerAdapter adapter;
    ProgressBar working;
    
    String packageName;
    String activityName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_iconpicker);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.packageName = extras.getString(EXTRA_APPLICATION);
			this.activityName = extras.getString(EXTRA_ACTIVITY);
		}
		mTabs = (SlidingTabLayout) findViewById(R.id.tabs);
		mView = (ViewPager) findViewById(R.id.vpView);
		working = (ProgressBar) findViewById(R.id.pbWorking);
		// The adapter is built only after packageName and activityName are read, because its
		// constructor passes them to DefaultIconPage.
		adapter = new ViewPagerAdapter(getSupportFragmentManager());
		mView.setAdapter(adapter);
		mTabs.setViewPager(mView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setPadding();
		}
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name and uses it as the tab strip's
	 * top margin, so the tabs sit below the status bar; if the resource is not found the margin is
	 * 0.
	 */
	public void setPadding() {
		Resources res = getResources();
		int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		int height = 0;
		if (resourceId > 0) {
			height = res.getDimensionPixelSize(resourceId);
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTabs.getLayoutParams();
		lp.setMargins(0, height, 0, 0);
	}
	
    /**
     * The whole source is drawn into a square of dpToPx(60) pixels, so the aspect ratio is not
     * kept. For example, a 120x60 source is stretched to w x w.
     */
    public Bitmap cropAndScaleBitmap(Bitmap bmp) {

        int w = (int) Tools.dpToPx(60, getApplicationContext());
        Bitmap newBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(newBitmap);

        Paint p = new Paint();
        p.setAntiAlias(true);

        c.drawBitmap(bmp,
                new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                new Rect(0, 0, w, w),
                p);

        return newBitmap;
    }

    /**
     * Writes the bitmap as PNG to icons/icontemp.png under the external cache directory and
     * returns its file URI. The file name is fixed, so each pick overwrites the previous one.
     * Returns null when bmp is null or when the write throws.
     */
    public Uri saveImageTemp(Bitmap bmp) {

        Uri uri = null;

        if (bmp != null) {

            File filepath = new File(getApplicationContext().getExternalCacheDir() + "/icons/");

            if (!filepath.exists()) {
                filepath.mkdirs();
            }

            File file = new File(getApplicationContext().getExternalCacheDir() + "/icons/" + "icontemp.png");

            // The stream is closed also when the write throws.
            try (OutputStream outStream = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                uri = Uri.fromFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return uri;
    }

    /**
     * Supplies the picker pages and receives their picks; pages, tab titles and theme packages all
     * share one index order.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter implements PickerForTheme.Iconpicked {

        Fragment[] themeFragments;
        ArrayList<String> themes;
        ArrayList<CharSequence> tabs;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
            setupThemes();

            // One slot per theme plus slot 0 for the default page, so page i > 0 shows
            // themes.get(i - 1). With two themes found there are three pages, and tabs holds
            // "Default" followed by the two theme labels.
            this.themeFragments = new Fragment[themes.size() + 1];
            this.themeFragments[0] = DefaultIconPage.getInstance(this, packageName, activityName);
            for (int i = 1; i < themeFragments.length; i++) {
                this.themeFragments[i] = PickerForTheme.getInstance(themes.get(i - 1), this);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return themeFragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position);
        }

        @Override
        public int getCount() {
            return themeFragments.length;
        }

        public void setupThemes() {
            themes = new ArrayList<String>();
            tabs = new ArrayList<CharSequence>();

            // "Default" goes in first so the tab titles line up with themeFragments, whose slot 0
            // is the default page.
            tabs.add("Default");

            // Themes are found as activities that answer ACTION_MAIN with this category; each
            // match adds its package to themes and its label to tabs at the same index.
            final Intent themeFilter = new Intent(Intent.ACTION_MAIN);
            themeFilter.addCategory("com.anddoes.launcher.THEME");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> themeList = pm.queryIntentActivities(themeFilter, 0);
            for (ResolveInfo r: themeList) {
                String pname = r.activityInfo.packageName;
                tabs.add(r.loadLabel(pm));
                themes.add(pname);
            }
        }

        /**
         * A null icon still finishes with RESULT_OK, but with null data. If the icon could not be
         * saved, the method returns without setting a result, so the picker stays open.
         */
        @Override
        public void iconpicked(Bitmap icon) {
            Uri uri = null;
            if (icon != null) {
                uri = saveImageTemp(cropAndScaleBitmap(icon));

                if (uri == null) {
                    return;
                }
            }
            Intent resultIntent = new Intent();
            resultIntent.setData(uri);
            setResult(RESULT_OK, resultIntent);
            finish();
        }

        @Override
        public void setWorking(boolean value) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            if (value) {
                working.setVisibility(View.VISIBLE);
            } else {
                working.setVisibility(View.INVISIBLE);
            }
        }
    }
}
