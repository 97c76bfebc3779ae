/*
 * Stores one row per launcher activity, keyed by package and activity name, with a favorite flag,
 * a user label, a launch counter and an optional custom icon as a PNG blob. Lookups such as
 * checkIfFavorite and checkLabelFor insert a default row when none exists, and the update methods
 * only change rows that already exist, so a row must be created first. Each method opens and
 * closes its own database handle. On a schema upgrade the table is rebuilt, carrying old rows over
 * only when the version rises by one.
 */
package com.cybevia.home.handlers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cybevia.home.objects.Application;
import com.cybevia.home.objects.DBObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper{


	public static final String TABLE_APPS = "apps";
    public static final String ROW_PACKAGE_NAME = "pname";
    public static final String ROW_ACTIVITY_NAME = "aname";
    public static final String ROW_FAVORITE = "favorite";
    public static final String ROW_LABEL = "label";
    public static final String ROW_LAUNCHED = "launched";
    public static final String ROW_ICON = "icon";
    Context c;
    public static final String DATABASE_NAME = "quickhome2.db";
	public DBHelper(Context context) {
		// The number 3 is the schema version passed to SQLiteOpenHelper; raising it triggers
		// onUpgrade on existing installs.
		super(context, DATABASE_NAME, null, 3);

        c = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String query = "CREATE TABLE IF NOT EXISTS " + TABLE_APPS + "("
				+ ROW_PACKAGE_NAME + " TEXT, "
				+ ROW_ACTIVITY_NAME + " TEXT, "
				+ ROW_FAVORITE + " INTEGER, "  
				+ ROW_LAUNCHED +" INTEGER, "
				+ ROW_LABEL +" TEXT, "
				+ ROW_ICON + " BLOB"
				+ ")";
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// From version 2 to 3 the difference is 1 and rows are copied; from 1 to 3 it is 2, so the
		// table is dropped and the launch flag reset, which makes the next load set default
		// favorites again.
		if (newVersion-oldVersion>1){
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS);
            new Prefs(c).resetLaunch();
			onCreate(db);

		} else {

			Cursor c = db.rawQuery("select * from "+TABLE_APPS, null);
			ArrayList<DBObject> entries = new ArrayList<DBObject>();
			if (c.moveToFirst()) {
			    while (!c.isAfterLast()) {
			       // Only package, activity, label and favorite are read into each DBObject, so
			       // stored icons are not carried into the rebuilt table.
			       entries.add(new DBObject(
			    		   c.getString(c.getColumnIndex(ROW_PACKAGE_NAME)),
			    		   c.getString(c.getColumnIndex(ROW_ACTIVITY_NAME)),
			    		   c.getString(c.getColumnIndex(ROW_LABEL)),
			    		   c.getInt(c.getColumnIndex(ROW_FAVORITE))
			    		   ));
			       c.moveToNext();
			    }
			
			}
			c.close();
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS);
			onCreate(db);
			
			for (int i = 0; i<entries.size();i++){
				db.insert(TABLE_APPS, null, entries.get(i).getContentValues());
			}
		}
	}
	




	public void setFavorite(Application app, boolean value){
		setFavorite(app.getPackageName(), app.getClassName(), value);
	}
	/**
	 * An UPDATE changes nothing when no row matches, so the row must already exist, as
	 * checkIfFavorite makes sure.
	 */
	public void setFavorite(String pname, String aname, boolean value){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(ROW_FAVORITE, value);
		db.update(TABLE_APPS, values, ROW_PACKAGE_NAME+" = ? AND "+ROW_ACTIVITY_NAME+"=?", new String[]{pname,aname});
		db.close();
	}
    public void setLabel(Application app, String label){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ROW_LABEL, label);
        db.update(TABLE_APPS, values, ROW_PACKAGE_NAME + " = ? AND " + ROW_ACTIVITY_NAME + "=?", new String[]{app.getPackageName(), app.getClassName()});
        db.close();
    }

    public String checkLabelFor(Application app){
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM "+TABLE_APPS+" WHERE "+ROW_PACKAGE_NAME+"=? AND "+ROW_ACTIVITY_NAME+"=?";
        Cursor res = db.rawQuery(query, new String[]{app.getPackageName(),app.getClassName()});
        // A missing row is created with defaults, and "" is returned as the label.
        if (res.getCount()<1){
            insertNewApplication(app);
        } else {
            if (res.moveToFirst()){
                String string = res.getString(res.getColumnIndex(ROW_LABEL));
                res.close();
                db.close();
                return string;
            }
        }
        res.close();
        db.close();
        return "";
    }

    public void launchApp(Application app){
        SQLiteDatabase db = getWritableDatabase();
        // The counter is incremented in SQL, so no read is needed first.
        String sql = "UPDATE "+TABLE_APPS+" SET "+ROW_LAUNCHED+"="+ROW_LAUNCHED+"+1 WHERE "+ROW_PACKAGE_NAME+"=? AND "+ROW_ACTIVITY_NAME+"=?";
        db.execSQL(sql,new Object[]{app.getPackageName(),app.getClassName()});
        db.close();
    }

    public void insertNewApplication(Application app){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ROW_PACKAGE_NAME, app.getPackageName());
        values.put(ROW_ACTIVITY_NAME, app.getClassName());
        // Defaults: not a favorite, empty label, zero launches, no icon.
        values.put(ROW_FAVORITE, 0);
        values.put(ROW_LABEL, "");
        values.put(ROW_LAUNCHED,0);
        db.insert(TABLE_APPS, null, values);
        db.close();
    }

	/**
	 * Returns false for a null app, for a missing row (which is then inserted), and for a stored
	 * 0.
	 */
	public boolean checkIfFavorite(Application app){
        boolean b = false;
        if (app!=null){
            SQLiteDatabase db = getReadableDatabase();
            String query = "SELECT * FROM "+TABLE_APPS+" WHERE "+ROW_PACKAGE_NAME+"=? AND "+ROW_ACTIVITY_NAME+"=?";
            Cursor res = db.rawQuery(query, new String[]{app.getPackageName(), app.getClassName()});
            if (res.getCount()<1){
               insertNewApplication(app);
            } else {
                if (res.moveToFirst()){
                    b =  convertIntToBoolean(res.getInt(res.getColumnIndex(ROW_FAVORITE)));
                    res.close();
                    db.close();
                    return b;
                }
            }
            res.close();
            db.close();
        }
        return b;
    }
    /**
     * Opens a readable database when sql is null; the caller must close the cursor, and the
     * database it came from.
     */
    public Cursor getRowFor(SQLiteDatabase sql, String packageName, String activityName){
        SQLiteDatabase db = sql!=null? sql:getReadableDatabase();
        String query = "SELECT * FROM "+TABLE_APPS+" WHERE "+ROW_PACKAGE_NAME+"=? AND "+ROW_ACTIVITY_NAME+"=?";
        return db.rawQuery(query, new String[]{packageName,activityName});
    }

    public Cursor getRowFor(SQLiteDatabase db, Application app){
        return getRowFor(db,app.getPackageName(),app.getClassName());
    }

    public boolean convertIntToBoolean(int i){
		return i!=0;
	}
	

	public void removeAllFavorites(){
		SQLiteDatabase db = getWritableDatabase();
		String query = "UPDATE "+TABLE_APPS+" SET "+ROW_FAVORITE + "=0";
		db.execSQL(query);
		db.close();
	}
    public void removeAllIcons(){
        SQLiteDatabase db = getWritableDatabase();
        String query = "UPDATE "+TABLE_APPS+" SET "+ROW_ICON+"=NULL";
        db.execSQL(query);
        db.close();
    }
    /**
     * Delegates using the app's package and class name as the key.
     */
    public void setBitmapFor(Bitmap bmp, Application app){setBitmapFor(bmp, app.getPackageName(), app.getClassName());}
    public Bitmap getBitmapFor(Application app){return getBitmapFor(app.getPackageName(), app.getClassName());}
    public Bitmap getBitmapFor(String packageName, String activityName){
        Bitmap bitmap = null;
        SQLiteDatabase db = getReadableDatabase();
        byte[] bmp = null;
        Cursor c = getRowFor(db,packageName,activityName);
        // No row for this activity means there is no icon.
        if (c.getCount()<1) {
            db.close();
            c.close();
            return null;
        } else {
            if (c.moveToFirst()){
                bmp = c.getBlob(c.getColumnIndex(ROW_ICON));
            }
            if (bmp!=null){
                // an all-zero blob counts as no icon
                boolean valid = false;

                for (byte b:bmp){

                    if (b!=0){
                        valid = true;
                        break;
                    }
                }
                if (!valid) {bitmap = null;} else {
                    db.close();
                    c.close();
                    return BitmapFactory.decodeByteArray(bmp,0,bmp.length);
                }
            }
            db.close();
            c.close();

        }

        return bitmap;
    }
    public void setBitmapFor(Bitmap bmp, String packageName, String activityName){
        SQLiteDatabase db = getWritableDatabase();
        ByteArrayOutputStream bos = null;
        if (bmp!=null){
            bos = new ByteArrayOutputStream();
            // Stored as PNG; the quality value 100 does not change PNG output, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        }
        ContentValues values = new ContentValues();
        if (bos!=null) {
            values.put(ROW_ICON, bos.toByteArray());
        } else {
            // A null bitmap clears the icon column of the row.
            values.put(ROW_ICON, (byte[]) null);
        }
        db.update(TABLE_APPS, values, ROW_PACKAGE_NAME + "=? AND " + ROW_ACTIVITY_NAME + "=?", new String[]{packageName, activityName});
        db.close();
    }
}
