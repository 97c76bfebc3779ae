/*
 * Shows the settings screen by placing a new PreferencesFragment into the rlSettings container on
 * create. On Lollipop and later the container is padded by the status bar height at the top and
 * the navigation bar height at the bottom. Each height is looked up by its platform dimension name
 * and is 0 when absent.
 */
package com.cybevia.home.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.cybevia.home.R;
import com.cybevia.home.fragments.PreferencesFragment;

public class Settings extends Activity {
    PreferencesFragment pf;
    RelativeLayout rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        rl = (RelativeLayout) findViewById(R.id.rlSettings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setPadding();
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        pf = new PreferencesFragment();
        // replace swaps out any fragment already in the container, such as one restored after the
        // activity is recreated.
        ft.replace(rl.getId(), pf);
        ft.commit();
    }

    public void setPadding() {
        Resources res = getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        int top = 0;
        if (resourceId > 0) {
            top = res.getDimensionPixelSize(resourceId);
        }
        resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int bottom = 0;
        if (resourceId > 0) {
            bottom = res.getDimensionPixelSize(resourceId);
        }

        rl.setPadding(0, top, 0, bottom);
    }
}
