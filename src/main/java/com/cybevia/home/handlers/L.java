/*
 * Static logging shortcuts: i and s write info-level messages under two separate tags, and a shows
 * a long toast.
 */
package com.cybevia.home.handlers;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Logging helpers used for debugging.
 */
public class L {
	public final static String LOG_TAG = "LOG";
    public final static String LOG_STATES = "STATES";
	public static void i(String s){
		Log.i(LOG_TAG, s);
	}

    public static void s(String s){
        Log.i(LOG_STATES,s);
    }

    public static void a(Context c, String s){
        Toast.makeText(c,s,Toast.LENGTH_LONG).show();
    }
}
