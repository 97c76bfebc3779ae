/*
 * Feeds a two-page pager with two LauncherList pages: index 0 holds favorite apps and index 1 the
 * full, searchable list, as updateFragments shows by loading them from getFavApps and
 * getSearchedApps. Callers route app changes through this adapter, which decides which page each
 * change reaches. Favorite toggles touch both pages, searches reach only page 1, and color or
 * list-type changes reach every page. Tab titles come from the tabs string array by page position,
 * so that array needs at least two items.
 */
package com.cybevia.home.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cybevia.home.R;
import com.cybevia.home.fragments.ApplicationDialog;
import com.cybevia.home.fragments.LauncherList;
import com.cybevia.home.handlers.ApplicationHandler;
import com.cybevia.home.handlers.Colors;
import com.cybevia.home.handlers.L;
import com.cybevia.home.handlers.Prefs;
import com.cybevia.home.objects.Application;

public class AppPagerAdapter extends FragmentPagerAdapter {

    LauncherList[] fragments;

    Colors colors;
    Context c;

    String[] tabs;

    int listType;

    /**
     * Fallback text color, kept when the constructor receives null colors.
     */
    int textColor = Colors.TEXT_LIGHT[0];

    public AppPagerAdapter(FragmentManager fm, Context c, Colors colors, ApplicationDialog.DialogListener listener) {
        super(fm);
        L.i("Setting up PagerAdapter");
        this.colors = colors;
        this.c = c;
        fragments = new LauncherList[2];
        if(colors!=null) textColor = colors.getTextColor(1);
        for(int i = 0; i < fragments.length; i++) {
            // Reads the stored list type once per page; both reads see the same preference, so
            // both pages start with one type, which getListType later reports.
            listType = new Prefs(c).getListType();
            fragments[i] = LauncherList.getInstance(listType, listener, textColor);
        }
        tabs = c.getResources().getStringArray(R.array.tabs);
    }

    public void updateFavorite(Application app){
        // Page 1 updates the app in place, while page 0 gains or loses it to match the new
        // favorite flag.
        fragments[1].updateApp(app);
        if(app.getFavorite()) fragments[0].addApp(app);
        else fragments[0].removeApp(app);
    }

    public void updateName(Application app) {
        for(LauncherList fragment : fragments) {
            fragment.updateApp(app);
        }
    }

    public int getListType(){
        return listType;
    }

    public void setListType(int listType){
        this.listType = listType;
        for(LauncherList l : fragments) {
            l.setListType(listType);
        }
    }

    public void addApp(Application a){
        if(a!=null) {
            // The empty search runs on page 1 before the insert.
            fragments[1].search("");
            fragments[1].addApp(a);
            if (a.getFavorite()) fragments[0].addApp(a);
        }
    }

    public void removeApp(Application a){
        fragments[1].search("");
        for (LauncherList l : fragments) l.removeApp(a);
    }

    public void redrawApp(Application a) {
        for(LauncherList l : fragments) l.redraw(a);
    }

    /**
     * Reports whether the favorites page's view is missing, not whether any list has no apps.
     */
    public boolean isEmpty(){
        return fragments[0].isViewMissing();
    }

    public void search(String s){
        fragments[1].search(s);
    }

    public void updateFragments(ApplicationHandler ah){
        if(fragments==null) L.i("fragments are null, failed to update");
        else {
            L.i("updating fragments with all apps");
            fragments[0].updateApps(ah.getFavApps());
            fragments[1].updateApps(ah.getSearchedApps());
        }
    }

    public void resetPosition(){
        for(LauncherList f : fragments){
            f.resetScrollPosition();
        }
    }

    public void setColor(int color){
        // Leaves the pages alone when the color is unchanged.
        if(color!=textColor) {
            textColor = color;
            for(LauncherList f : fragments) {
                f.setColor(color);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        LauncherList l = null;
        if(fragments!=null) {
            l = fragments[position];
        }
        else {
            // With no pages, prints a stack trace and returns null rather than throwing.
            new Exception().printStackTrace();
        }
        return l;
    }

    @Override
    public int getCount() {
        // Fixed at two to match the fragments array and the tab indexes.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position];
    }
}
