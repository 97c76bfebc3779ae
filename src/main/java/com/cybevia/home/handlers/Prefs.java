/*
 * Wraps the default shared preferences for the theme name, animation speed factor, color theme,
 * list type and the first-launch flag. The color and list type are stored as strings and parsed to
 * int on every read.
 */
package com.cybevia.home.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cybevia.home.activities.Launcher3;

public class Prefs {

    public static final String THEME_KEY = "themekey";
    public static final String SPEED_KEY = "speedkey";
    public static final String LISTTYPE_KEY = "listkey";
    public static final String COLOR_KEY = "colorkey";

    Context c;
    SharedPreferences sp;

    public static final String LAUNCH_KEY = "launched";


    public Prefs(Context c){
        this.c = c;
        sp = PreferenceManager.getDefaultSharedPreferences(c);
    }
    public void setTheme(String theme){
        SharedPreferences.Editor e = sp.edit();
        e.putString(THEME_KEY, theme);
        e.apply();
    }
    public void changeListener(SharedPreferences.OnSharedPreferenceChangeListener l){
        sp.registerOnSharedPreferenceChangeListener(l);
    }
    public boolean firstlaunch(){
    	// Reads the flag and then stores 1, so only the first call after install or resetLaunch
    	// returns true.
    	int launch = sp.getInt(LAUNCH_KEY, 0);
    	SharedPreferences.Editor e = sp.edit();
    	e.putInt(LAUNCH_KEY, 1);
        e.apply();
    	return (launch==0);
    }
    public void resetLaunch(){
        SharedPreferences.Editor e = sp.edit();
        e.putInt(LAUNCH_KEY, 0);
        e.apply();
    }
    public String getTheme(){
        // Falls back to Launcher3.STANDARD_THEME when nothing has been saved.
        return sp.getString(THEME_KEY, Launcher3.STANDARD_THEME);

    }
    public boolean themeChanged(String themeName){
        return !themeName.equals(getTheme());
    }
    public int calculateSpeed(int original){
        // Scales by the stored float and truncates: 300 with a factor of 1.5 gives 450, and 100
        // with 0.333 gives 33.
        return (int)(original*sp.getFloat(SPEED_KEY, 1));
    }

    public int getColorTheme(){
        String integer = sp.getString(COLOR_KEY,"0");
        // The default is "0"; a stored string that is not a number throws NumberFormatException.
        return Integer.parseInt(integer);
    }

    public int getListType(){
        // The default list type is 1.
        String integer = sp.getString(LISTTYPE_KEY,"1");
        return Integer.parseInt(integer);
    }
    public boolean listTypeChanged(int listType){
        return listType!=getListType();
    }
}
