/*
 * Models one launchable activity: explode copies the package, class, icon and label from a
 * ResolveInfo through the PackageManager, and the DBHelper calls add a user label, a custom bitmap
 * icon and a favorite flag. The load methods store pm before calling explode, because explode
 * reads that field. getLabel and getIcon choose a user or theme override over the package default.
 * The check methods reload values from the database and report whether they changed.
 */
package com.cybevia.home.objects;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cybevia.home.handlers.DBHelper;

/**
 * Application object으로 어플리케이션의 설명을 가진다.
 */

public class Application {

    /**
     * Set by each load method before explode runs, since explode loads the icon and label through
     * it.
     */
    private PackageManager pm;
    /**
     * getIcon returns customIcon first, then themedIcon, then the package icon.
     */
    Drawable icon, customIcon, themedIcon;
    ComponentName cn;
    /**
     * label is the package default; newLabel is the stored user label, where an empty string means
     * no rename.
     */
    String label, newLabel, packageName, classname;
    /**
     * edited is set by setTheme once a theme supplies an icon; favorite mirrors the database flag.
     */
    boolean edited, favorite;

    public Application(DBHelper db, PackageManager pm, ResolveInfo appinfo) {
        load(db, pm, appinfo);
    }

    /**
     * Builds from known values without a database or PackageManager, so the label override, custom
     * icon and favorite stay unset.
     */
    public Application(String label, String packageName, Drawable icon, ComponentName cn) {
        this.label = label;
        this.packageName = packageName;
        this.classname = cn.getClassName();
        this.icon = icon;
        this.cn = cn;
    }

    public void load(DBHelper db, PackageManager pm, ResolveInfo appinfo) {
        this.pm = pm;

        // explode must run first so that packageName and classname exist for the ComponentName,
        // and cn is built before the database lookups, which receive this object.
        explode(appinfo);
        cn = new ComponentName(packageName, classname);

        loadLabel(db);
        loadCustomIcon(db);
        checkIfFavorite(db);
    }

    @Deprecated
    public void load(PackageManager pm, ResolveInfo appinfo) {
        this.pm = pm;
        explode(appinfo);
        cn = pm.getLaunchIntentForPackage(packageName).getComponent();

    }

    /**
     * Resolves the package's launcher activity: the launch intent's component is resolved back to
     * a ResolveInfo, which explode then reads.
     */
    public void load(PackageManager pm, String pname) {

        this.pm = pm;

        Intent intent = new Intent();
        intent.setComponent(pm.getLaunchIntentForPackage(pname).getComponent());

        explode(pm.resolveActivity(intent, 0));
        cn = pm.getLaunchIntentForPackage(packageName).getComponent();

    }

    public String getClassName() {
        return cn.getClassName();
    }

    public ComponentName getLaunch() {
        return cn;
    }

    public void explode(ResolveInfo appinfo) {
        icon = appinfo.loadIcon(pm);
        packageName = appinfo.activityInfo.packageName;
        classname = appinfo.activityInfo.name;
        label = appinfo.loadLabel(pm).toString();
    }

    /**
     * For example, a newLabel of null or "" gives the default label, and "Mail" gives "Mail".
     */
    public String getLabel() {
        if (newLabel == null) {
            return label;
        } else if (!newLabel.equals("")) {
            return newLabel;
        } else {
            return label;
        }
    }

    public String getDefaultLabel() {
        if (label != null)
            return label;
        else
            return "";
    }

    /**
     * Returns true only when the stored label differs from the one held. On the first call
     * newLabel is null, takes dbLabel, and the call returns false; if the database later holds "Y"
     * instead of "X", the call returns true and keeps "Y".
     */
    public boolean loadLabel(DBHelper db) {
        String dbLabel = db.checkLabelFor(this);

        if (newLabel == null)
            newLabel = dbLabel;
        boolean ret = false;
        if (!newLabel.equals(dbLabel)) {
            ret = true;
            newLabel = dbLabel;
        }

        return ret;

    }

    public Drawable getIcon() {
        if (customIcon != null)
            return customIcon;
        else if (themedIcon != null)
            return themedIcon;
        else
            return icon;
    }

    /**
     * A null bitmap clears the custom icon, and the same value, null included, is passed on to the
     * database.
     */
    public void setCustomIcon(DBHelper db, Bitmap bmp) {
        if (bmp != null)
            customIcon = new BitmapDrawable(bmp);
        else
            customIcon = null;
        db.setBitmapFor(bmp, this);
    }

    /**
     * Sets the icon only when the database has a bitmap; otherwise any customIcon already held
     * stays.
     */
    public void loadCustomIcon(DBHelper db) {
        Bitmap icon = db.getBitmapFor(this);
        if (icon != null)
            this.customIcon = new BitmapDrawable(icon);
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getOrigLabel() {
        return this.label;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Builds the key that Theme looks up in its appfilter map.
     */
    private String createComponentName() {
        return createComponentName(this.packageName, this.cn.getClassName());
    }

    public static String createComponentName(String packageName, String activityName) {
        return "ComponentInfo{" + packageName + "/" + activityName + "}";
        // ComponentInfo{com.android.calendar/com.android.calendar.AllInOneActivity}
    }

    public void setTheme(Theme t) {

        // A null theme leaves themedIcon as it was.
        if (t != null) {
            this.themedIcon = t.getThemedIcon(createComponentName(), this.icon);
            edited = true;
        }
    }

    /**
     * Returns whether the stored flag differs from the held one, then adopts the stored flag.
     */
    public boolean checkIfFavorite(DBHelper db) {
        boolean isfav = db.checkIfFavorite(this);

        boolean favchanged = (getFavorite() != isfav);

        setFavorite(isfav);

        return favchanged;
    }

    public boolean checkIfLabelChanged(DBHelper db) {
        String label = db.checkLabelFor(this);

        // Compares against getLabel, so a stored "" while the default "Mail" is shown counts as a
        // change, because "" is not "Mail".
        boolean labelchanged = !label.equals(this.getLabel());

        this.newLabel = label;
        return labelchanged;
    }

}
