/*
 * Shows a list of Application objects in a RecyclerView, as a grid or a linear list, and sends
 * taps and long presses to a DialogListener. getInstance sets the type, color and listener
 * straight into fields. onCreateView inflates the layout, sets the layout manager, touch listener
 * and bottom padding, then replays any list already stored in apps. updateApps builds the
 * RecyclerAdapter on first use and passes later lists to tempUpdate. The stored apps list and
 * adapter are shared by the add, remove, search and update methods, and most of them skip the
 * adapter while it is still null.
 */
package com.cybevia.home.fragments;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cybevia.home.R;
import com.cybevia.home.adapter.RecyclerAdapter;
import com.cybevia.home.adapter.RecyclerTouchListener;
import com.cybevia.home.animations.AnimUtils;
import com.cybevia.home.handlers.L;
import com.cybevia.home.handlers.Tools;
import com.cybevia.home.objects.Application;

import java.util.List;

public class LauncherList extends Fragment {
    /**
     * These values also index listLayouts: 0 selects the grid entry layout and 1 the plain list
     * entry layout.
     */
    public static final int TYPE_GRID = 0;
    public static final int TYPE_LIST = 1;
    RecyclerView launcher;
    RecyclerAdapter adapter;
    ApplicationDialog.DialogListener dialogListener;
    List<Application> apps;
    int type = TYPE_LIST;
    /**
     * Stays -1 until getInstance or setColor sets it, and is passed as is to each RecyclerAdapter
     * built here.
     */
    int colorId = -1;
    int[] listLayouts = {R.layout.fragment_applicationentry_grid,
            R.layout.fragment_applicationentry};
    LinearLayout layout;
    /**
     * Set by updateApps when a list arrived while the fragment had no context, so no adapter was
     * built for it.
     */
    boolean activityMissing = false;

    /**
     * The values go into fields rather than into fragment arguments, so they exist only on this
     * instance.
     */
    public static LauncherList getInstance(int type,ApplicationDialog.DialogListener dialogListener,int color) {
        LauncherList l = new LauncherList();
        l.colorId =color;
        l.dialogListener = dialogListener;
        l.type = type;
        return l;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i("Creating view");

        // With a null inflater, layout keeps whatever it held before, and checkAdapter then
        // reports a null layout.
        if (inflater != null)
            layout = (LinearLayout) inflater.inflate(R.layout.fragment_launcherlist, container, false);
        checkAdapter();
        launcher = (RecyclerView) layout.findViewById(R.id.rvLauncher);

        // Must run before updateApps, because setListType and updateApps both act on launcher.
        setupLauncher(launcher);
        // Replays a list that was delivered before this view existed.
        if (apps != null) {
            updateApps(apps);
        }
        return layout;
    }

    public int calculateGrid() {
        int width, itemwidth;
        // Uses the whole display width, not this view's width, so the column count ignores any
        // side margins.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Display.getSize exists from API 13; older devices fall back to getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();  // deprecated
        }
        itemwidth = (int) Tools.dpToPx(86, getActivity());
        L.i(width + "/" + itemwidth);
        // Columns are width divided by itemwidth, with a minimum of 1. If Tools.dpToPx(86) gives
        // 258 px, a 1080 px display gets 4 columns.
        int grid = width / itemwidth;
        if (grid == 0) grid = 1;
        return grid;
    }

    private void setupLauncher(RecyclerView rv) {
        rv.setClipToPadding(false);

        // Puts the layout manager in place, and rebuilds the adapter if one already exists.
        setListType(type);
        rv.setHapticFeedbackEnabled(true);
        rv.setItemAnimator(AnimUtils.getItemAnimator());
        rv.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // The listener is null when the fragment was made without getInstance; the
                        // user then gets a toast instead of a launch.
                        if (dialogListener == null) {
                            Toast.makeText(getActivity(), "Please relaunch Rapid Launcher", Toast.LENGTH_LONG).show();
                            return;
                        }
                        dialogListener.launchApplication(adapter.get(position));
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                        createDialog(adapter.get(position));
                    }
                }));

        addPadding(rv);
    }

    /**
     * Looks up the platform dimen navigation_bar_height by name; if it is not found the id is 0
     * and the padding stays 0. Because clipToPadding is false, the last rows can be scrolled up
     * above the navigation bar.
     */
    private void addPadding(RecyclerView rv) {
        Resources res = getResources();
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int result = 0;

        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }

        rv.setPadding(0, 0, 0, result);
    }


    /**
     * The color is stored first, so an adapter built later also gets it.
     */
    public void setColor(int textColorId) {
        colorId = textColorId;
        if (adapter != null)
            adapter.setColor(colorId);
    }

    public void resetScrollPosition() {
        if (launcher != null)
            launcher.scrollToPosition(0);
    }

    public void addApp(Application app) {
        if (adapter != null)
            adapter.add(app, true);
        // All apps stores the handler's live list, which already holds the item. Other stored
        // lists get it, so a later updateApps or view rebuild still includes it once.
        if (apps != null && !apps.contains(app)) {
            apps.add(app);
        }
    }

    /**
     * Only the adapter changes here; the stored apps list keeps the entry.
     */
    public void removeApp(Application app) {
        if (adapter != null)
            adapter.remove(app, true);
    }

    /**
     * Needs an existing adapter; unlike its neighbours it does not check for null.
     */
    public void redraw(Application app) {
        adapter.reDraw(app);
    }

    /**
     * Despite its name, this checks the layout. When the layout is null it asks the listener to
     * restart and prints a stack trace without throwing, so dialogListener must be set.
     */
    public void checkAdapter() {
        if (layout == null) {
            dialogListener.restartApp();
            new IllegalStateException("RecyclerView is not being loaded correctly").printStackTrace();
        }
    }

    public void search(String s) {
        if (adapter != null)
            adapter.search(s);
    }

    /**
     * There are three outcomes for a non-null list. With no context, the list is only stored. With
     * no adapter, one is built using listLayouts[type], so type 0 gives grid entries. Otherwise
     * the existing adapter receives the list through tempUpdate.
     */
    public void updateApps(List<Application> apps) {
        if (apps == null) {
            L.i("passed apps are null");
        } else {
            this.apps = apps;
            checkAdapter();
            if (getContext() == null) {
                L.i("Activity is null");
                activityMissing = true;
            } else if (adapter == null) {
                adapter = new RecyclerAdapter(getContext(), apps, colorId, listLayouts[type]);
                launcher.setAdapter(adapter);
            } else {
                adapter.tempUpdate(apps);
            }
        }
    }

    /**
     * Without a listener, the dialog is shown directly through the activity's fragment manager,
     * tagged with the app's package name.
     */
    private void createDialog(Application app) {
        if (dialogListener != null) {
            dialogListener.displayDialog(app);
        } else {
            L.i("showing dialog");
            ApplicationDialog dialog = new ApplicationDialog();
            dialog.setApp(app, getActivity(), null);
            dialog.show(getActivity().getSupportFragmentManager(), app.getPackageName());
        }
    }

    public void updateApp(Application app) {
        if (adapter != null)
            adapter.updateApp(app);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null launcher means the view was never built. Detaching and re-attaching forces
        // onCreateView to run again, and updateApps then re-applies the stored list.
        if (launcher == null) {
            L.i("Reloading fragment");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(this);
            ft.attach(this);
            ft.commit();
            updateApps(apps);
        }
        // Runs on every resume, so a layout that is still missing is reported again each time.
        checkAdapter();
    }

    public boolean isViewMissing() {
        return layout == null || launcher == null;
    }

    /**
     * Needs launcher to be set. The adapter is rebuilt from adapter.getAll(), so items and color
     * survive while the entry layout changes. For example, TYPE_GRID on a 1080 px display with 258
     * px items gives 4 columns and the grid entry layout.
     */
    public void setListType(int listType) {
        this.type = listType;
        if (this.type == TYPE_GRID) {
            launcher.setLayoutManager(new GridLayoutManager(getActivity(), calculateGrid(), LinearLayoutManager.VERTICAL, false));
        } else {
            launcher.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        if (adapter != null) {
            adapter = new RecyclerAdapter(getActivity(), adapter.getAll(), colorId, listLayouts[listType]);
            launcher.setAdapter(adapter);
        }
    }

}
