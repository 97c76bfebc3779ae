package com.cybevia.home;

import android.support.v4.view.ViewPager;

import com.cybevia.home.activities.Launcher3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app as a device would. Installs the stand-in apps and icon
 * pack, starts the home screen from a HOME intent, lets the loading finish and prints what each
 * tab lists. Not part of the test suite; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        StandIns.pauseBackground();
        StandIns.installApps();
        StandIns.installIconPack();
        Launcher3 launcher = Screens.home().get();
        ViewPager pager = launcher.findViewById(R.id.vpView);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            System.out.println(pager.getAdapter().getPageTitle(page) + ": "
                    + String.join(", ", Screens.labels(Screens.list(launcher, page))));
        }
    }
}
