/*
 * Holds one per-app database row (package, activity, label and favorite flag) and turns it into
 * ContentValues keyed by DBHelper's column names, ready for an insert or update.
 */
package com.cybevia.home.objects;

import android.content.ContentValues;

import com.cybevia.home.handlers.DBHelper;

/**
 * 데이터베이스에 저장되는 앱단위 특정정보를 가진다.
 */

public class DBObject {

    String pname;
    String aname;
    String label;
    int favorite;
    int launched;

    public DBObject(String pname, String aname, String label, int favorite) {
        super();

        this.pname = pname;
        this.favorite = favorite;
        this.aname = aname;
        this.label = label;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        cv.put(DBHelper.ROW_PACKAGE_NAME, pname);
        cv.put(DBHelper.ROW_ACTIVITY_NAME, aname);
        cv.put(DBHelper.ROW_LABEL, label);
        cv.put(DBHelper.ROW_FAVORITE, favorite);
        return cv;
    }
}
