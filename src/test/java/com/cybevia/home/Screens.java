package com.cybevia.home;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cybevia.home.activities.Launcher3;
import com.cybevia.home.adapter.AppPagerAdapter;
import com.cybevia.home.adapter.RecyclerAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests do as a user does it: start the home screen, read a list, tap, long-press, click
 * a preference.
 */
final class Screens {
    static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    private Screens() {
    }

    /**
     * The home screen started from a HOME intent, with its apps loaded.
     */
    static ActivityController<Launcher3> home() {
        ActivityController<Launcher3> controller = Robolectric.buildActivity(Launcher3.class, HOME).setup();
        StandIns.settle();
        return controller;
    }

    /**
     * The list of the home screen's page: 0 for Favourites, 1 for All apps.
     */
    static RecyclerView list(Launcher3 launcher, int page) {
        ViewPager pager = launcher.findViewById(R.id.vpView);
        return ((AppPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.rvLauncher);
    }

    /**
     * The labels that the list's rows show, in order, those scrolled out of sight too.
     */
    static List<String> labels(RecyclerView list) {
        idle();
        RecyclerAdapter adapter = (RecyclerAdapter) list.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            labels.add(adapter.get(i).getLabel());
        }
        return labels;
    }

    /**
     * Lets layout passes and short animations run.
     */
    static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        long down = touch(list, position, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        touch(list, position, MotionEvent.ACTION_UP, down);
        shadowOf(getMainLooper()).idle();
    }

    static void longPress(RecyclerView list, int position) {
        idle();
        long down = touch(list, position, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(list, position, MotionEvent.ACTION_UP, down);
        shadowOf(getMainLooper()).idle();
    }

    private static long touch(RecyclerView list, int position, int action, long down) {
        View item = list.getLayoutManager().findViewByPosition(position);
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f, 0);
        list.dispatchTouchEvent(event);
        return down;
    }

    /**
     * Clicks the preference's row, as a tap on the settings list does.
     */
    static void clickPreference(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.rlSettings);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((android.preference.Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, i);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * For work on a thread of the app's own, which no shadow drives: polls until the probe gives
     * something other than null, for five seconds at most.
     */
    static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing came");
    }
}
