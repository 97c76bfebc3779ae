/*
 * Keeps the in-memory list of launchable activities for the home screen, each wrapped as an
 * Application carrying its stored favorite, label and icon state and the current Theme. The
 * constructor starts ApplicationLoader, which on a worker thread builds the Theme, fills the list
 * through loadAllApps, sets default favorites on the first launch, and then reports to AppListener
 * on the UI thread. Later package events arrive through addApp, removeApp and updateApp, favorite
 * changes through updateFavorite, and theme changes through themeLoader. All of these share the
 * sorted apps list and the favApps subset, which loadFavApps rebuilds from it after several of
 * these changes.
 */
package com.cybevia.home.handlers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
import android.widget.Toast;

import com.cybevia.home.R;
import com.cybevia.home.activities.Settings;
import com.cybevia.home.objects.Application;
import com.cybevia.home.objects.Theme;

import java.util.ArrayList;
import java.util.List;

public class ApplicationHandler {

    /**
     * isLoaded is false from the start until a loader's onPostExecute, and LoadNewTheme sets it
     * false again while it runs; isWorking reports its inverse.
     */
    boolean isLoaded = false;
    boolean isLoading = false;
    PackageManager pm;

    /**
     * Null until the first loadAllApps hands a complete list to setupAll; sizeall and setNewTheme
     * check for null so they can be called before that.
     */
    volatile ArrayList<Application> apps;
    /**
     * Derived subset of apps holding only the entries whose favorite flag is set; it is replaced
     * whole by each loadFavApps call.
     */
    private ArrayList<Application> favApps;
    Theme theme;
    AppListener appListener;
    Context c;
    String themeName;


    /**
     * The loader starts at once, and its onPreExecute calls appListener.setProgressbar without a
     * null check, so a listener must be passed here.
     */
    public ApplicationHandler(String themeName, Context c, AppListener appListener) {
        this.appListener = appListener;
        this.c = c;
        this.themeName = themeName;
        new ApplicationLoader(themeName).execute();
    }

    /**
     * Builds a list entry for this package's own Settings activity. It takes the place of the
     * package's launcher entry, which loadAllApps removes.
     */
    public Application createSettingsLauncher(DBHelper db) {
        ComponentName cn = new ComponentName(c.getPackageName(), Settings.class.getName());
        Application settings = new Application(c.getResources().getString(R.string.settings), c.getPackageName(), Tools.getDrawable(c.getResources(), c, R.drawable.ic_settings), cn);
        settings.setFavorite(settings.checkIfFavorite(db));

        settings.setTheme(theme);
        return settings;
    }


    /**
     * Builds a new list instead of clearing the old one, so a caller still holding the previous
     * favApps list keeps a list that no longer changes.
     */
    public void loadFavApps() {
        favApps = new ArrayList<>();
        for (Application app : apps) {
            if (app.getFavorite()) {
                favApps.add(app);
            }
        }
    }

    /**
     * Wraps every MAIN/LAUNCHER activity with its stored state. theme must be set beforehand,
     * because each app receives it here. The list is built apart and handed over by setupAll
     * once it is whole, so the UI thread never reads it half built.
     */
    public void loadAllApps() {
        // A local list is used so the field keeps its old value until setupAll replaces it.
        ArrayList<Application> apps = new ArrayList<>();
        Application own = null;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        pm = c.getPackageManager();
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
        DBHelper db = new DBHelper(c);

        for (int i = 0; i < pkgAppsList.size(); i++) {
            Application ap = new Application(db, pm, pkgAppsList.get(i));
            ap.setTheme(theme);
            apps.add(ap);
            // Only the first launcher entry of this package is taken; if none is found, own stays
            // null and remove(null) leaves the list unchanged.
            if (own == null && ap.getPackageName().equals(c.getPackageName())) own = ap;
        }
        apps.remove(own);
        apps.add(createSettingsLauncher(db));
        // Closed only after createSettingsLauncher, because that call reads the favorite flag from
        // this helper.
        db.close();

        setupAll(apps);
    }

    /**
     * Replaces the theme and applies it to every loaded app. If apps is still null, only the theme
     * is stored, and loadAllApps hands it out later.
     */
    public void setNewTheme(String themeName) {
        theme = new Theme(themeName, c);
        if (apps != null) {
            for (Application app : apps) {
                app.setTheme(theme);
            }
            loadFavApps();
        }
    }

    /**
     * Nothing happens until apps has been loaded.
     */
    public void checkForUpdate(String packagename, String activityName) {
        if (apps != null) {
            Application app = find(packagename, activityName);
            DBHelper db = new DBHelper(c);
            // Both checks compare the Application with its stored row, and their results decide
            // which listener calls follow.
            boolean fav = app.checkIfFavorite(db);

            boolean name = app.checkIfLabelChanged(db);
            // Re-sorts the current list, since a changed label can move the entry, and rebuilds
            // favApps for a changed favorite.
            setupAll(apps);
            if (name)
                appListener.updateName(app);
            if (fav)
                appListener.updateFav(app);
            // When theme.isTheme accepts this app, the whole theme is reloaded in the background
            // through themeLoader.
            if (theme.isTheme(app)) {
                themeLoader(theme.getThemeName());
            }
        }
    }


    /**
     * Returns the live list, not a copy, so later adds and removes show through it.
     */
    public List<Application> getSearchedApps() {
        return apps;
    }

    public List<Application> getFavApps() {
        return favApps;
    }

    public void setupAll(ArrayList<Application> apps) {
        // A null argument re-sorts the current list, as checkForUpdate does.
        if (apps == null) apps = this.apps;
        Tools.sort(apps);
        this.apps = apps;
        loadFavApps();
    }

    /**
     * Returns 0 while apps is null, so the find methods return null before loading.
     */
    public int sizeall() {
        return apps != null ? apps.size() : 0;
    }

    public Application get(int position) {
        return apps.get(position);
    }

    public Theme getTheme() {
        return theme;
    }

    public Context getContext() {
        return c;
    }

    /**
     * Resolves the package's launch intent to one component, so only its launcher activity is
     * added; the entry is appended unsorted, and nothing happens when the package has no launch
     * intent or the entry already exists.
     */
    public void addApp(String packageName, PackageManager pm) {
        Intent intent = new Intent();
        Intent appIntent = pm.getLaunchIntentForPackage(packageName);
        if (appIntent != null) {
            intent.setComponent(appIntent.getComponent());
            ResolveInfo app = pm.resolveActivity(intent, 0);
            if (app != null) {
                Application newApp = new Application(new DBHelper(c), pm, app);
                if (find(newApp) == null) {
                    newApp.setTheme(theme);
                    apps.add(newApp);
                    appListener.addApp(newApp);
                }
            }
        }
    }

    /**
     * Adds the exact activity in r unless an entry with the same package and class is already
     * listed; the entry is appended without re-sorting.
     */
    public void addApp(ResolveInfo r, PackageManager pm) {
        String pName = r.activityInfo.packageName;
        String cName = r.activityInfo.name;
        L.i(pName + " " + cName);
        if (find(pName, cName) == null) {
            Application newApp = new Application(new DBHelper(c), pm, r);
            newApp.setTheme(theme);
            L.i("new app");
            apps.add(newApp);
            appListener.addApp(newApp);
        }
    }

    /**
     * Removes every entry of the package, telling the listener about each before it leaves the
     * list, then rebuilds favApps.
     */
    public void removeApp(String packageName) {
        ArrayList<Application> apps = find(packageName);
        if (apps != null) {
            for (Application app : apps) {
                appListener.removeApp(app);
                this.apps.remove(app);

            }
        }
        loadFavApps();
    }

    public void setIconFor(Bitmap bm, Application app, Context c) {
        if (bm != null && app != null) {
            DBHelper db = new DBHelper(c);
            // Uses the list's own instance for this package and class, so the icon lands on the
            // object the UI shows even if app is a different object.
            Application app1 = find(app);
            app1.setCustomIcon(db, bm);
            redrawApp(app1);
        }
    }


    public void redrawApp(Application app) {
        appListener.redraw(app);
    }

    /**
     * Reloads every listed entry of the package in place; an unknown package is ignored.
     */
    public void updateApp(String packageName, PackageManager pm) {
        ArrayList<Application> apps = find(packageName);
        if (apps != null) {
            for (Application app : apps) {
                app.load(pm, packageName);
            }
        }
    }

    public void updateApp(ResolveInfo r, PackageManager pm) {
        Application app = find(r.activityInfo.packageName, r.activityInfo.name);
        if (app != null) {
            app.load(pm, r.activityInfo.packageName);
        }
    }

    ///UPDATES////////
    public void updateFavorite(Application app, DBHelper db, boolean value) {
        // The database is written first, then the flag on the listed entry; favApps is not rebuilt
        // here, and firstLaunch calls loadFavApps after its whole batch.
        db.setFavorite(app, value);
        find(app.getPackageName(), app.getClassName()).setFavorite(value);
        appListener.updateFav(app);
    }

    public void updateFavorite(String app, DBHelper db, boolean value) {
        // Applies the flag to every listed activity of the package; find returns null rather than
        // an empty list when none match.
        ArrayList<Application> p = find(app);
        if (p != null) {
            for (Application a : p) {
                updateFavorite(a, db, value);
            }
        }
    }


    /////HELP/////////
    public Application find(Application app) {
        return find(app.getPackageName(), app.getClassName());
    }


    /**
     * Linear scan on package and class. If nothing matches, the loop ends with i equal to
     * sizeall(): with 3 apps and no match, i is 3 and null is returned.
     */
    public Application find(String pname, String className) {
        int i;
        for (i = 0; i < sizeall(); i++) {
            if (apps.get(i).getPackageName().equals(pname) && apps.get(i).getClassName().equals(className)) {
                break;
            }
        }
        L.i(i + "/" + sizeall());
        return (i == sizeall()) ? null : apps.get(i);
    }

    public ArrayList<Application> find(String pname) {
        ArrayList<Application> appsfound = new ArrayList<Application>();
        for (int i = 0; i < sizeall(); i++) {
            if (apps.get(i).getPackageName().equals(pname)) {
                appsfound.add(apps.get(i));
            }
        }
        // Callers test for null, not for an empty list.
        if (appsfound.size() == 0) appsfound = null;
        return appsfound;
    }

    /**
     * Runs once on the loader's worker thread after the list is built, so every find here searches
     * the full list. It favorites this package, two fixed system packages, and the handlers
     * resolved for web links, dialing, SMS and images, skipping any that are not listed.
     */
    public void firstLaunch() {
        DBHelper db = new DBHelper(c);

        if (find(c.getPackageName()) != null)
            updateFavorite(c.getPackageName(), db, true);

        if (find("com.android.settings") != null)
            updateFavorite("com.android.settings", db, true);

        if (find("com.android.vending") != null)
            updateFavorite("com.android.vending", db, true);


        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolveInfo = c.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        addFavorite(resolveInfo,db);

        Intent intent1 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1111111111"));
        resolveInfo = c.getPackageManager().resolveActivity(intent1, PackageManager.MATCH_DEFAULT_ONLY);
        addFavorite(resolveInfo,db);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // getDefaultSmsPackage may return null; find(null) then matches nothing, because
            // equals(null) is false, so nothing is marked.
            updateFavorite(Telephony.Sms.getDefaultSmsPackage(c), db, true);
        }


        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
        resolveInfo = c.getPackageManager().resolveActivity(intent2, PackageManager.MATCH_DEFAULT_ONLY);
        addFavorite(resolveInfo,db);

        loadFavApps();
    }



    /**
     * Skips a null resolve result and any package that has no entry in the list.
     */
    public void addFavorite(ResolveInfo r, DBHelper db) {
        if (r != null && find(r.activityInfo.packageName) != null) {
            updateFavorite(r.activityInfo.packageName, db, true);
        }
    }


    public void themeLoader(String themename) {
        new LoadNewTheme(themename).execute();
    }

    /**
     * True until a loader finishes.
     */
    public boolean isWorking() {
        return !isLoaded;
    }


    public interface AppListener {
        void redraw(Application app);

        void updateName(Application app);

        void updateFav(Application app);

        void removeApp(Application app);

        void addApp(Application app);

        void updateAll();

        void setProgressbar(boolean b);
    }


    /**
     * onPreExecute and onPostExecute run on the UI thread and touch the toast and listener, while
     * doInBackground replaces the theme on a worker thread.
     */
    public class LoadNewTheme extends AsyncTask<Void, Void, Void> {
        String themeName;

        public LoadNewTheme(String themeName) {
            this.themeName = themeName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            L.i("ThemeLoader initiated");
            isLoaded = false;
            Toast.makeText(c, c.getResources().getString(R.string.loadingtheme), Toast.LENGTH_LONG).show();
            appListener.setProgressbar(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            setNewTheme(themeName);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isLoaded = true;
            if (appListener != null) {
                appListener.updateAll();
                appListener.setProgressbar(false);
            }
        }
    }

    class ApplicationLoader extends AsyncTask<Void, Void, Void> {
        String themeName;

        ApplicationLoader(String themeName) {
            this.themeName = themeName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoaded = false;
            isLoading = true;
            appListener.setProgressbar(true);
            L.i("Application Loader initiated");

        }


        @Override
        protected Void doInBackground(Void... params) {
            // The theme must exist before loadAllApps, which hands it to every app.
            theme = new Theme(themeName, c);
            loadAllApps();
            L.i("Apps Loaded by ApplicationLoader");
            // firstlaunch also stores the flag, so this branch runs only on the first load after a
            // reset.
            if (new Prefs(c).firstlaunch()) {
                L.i("Setting up  favorites for the first time");
                firstLaunch();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            isLoading = false;
            isLoaded = true;
            if (appListener != null) {
                appListener.updateAll();
                appListener.setProgressbar(false);
            }
        }

    }


}
