/*
 * Runs the launcher home screen: a tabbed pager of app lists, a search field with an animated
 * clear button, and the app actions offered from a per-app dialog. ApplicationHandler ah loads and
 * tracks apps and reports back through the AppListener methods here, which forward each change to
 * AppPagerAdapter. Package and wallpaper broadcasts reach InstalledApps. They are handled at once
 * while the activity is started; otherwise they are queued in events and replayed in onResume.
 * Preference changes only set prefschanged, and onResume applies theme, list type and color
 * changes at most once every 3 seconds.
 */
package com.cybevia.home.activities;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cybevia.home.R;
import com.cybevia.home.adapter.AppPagerAdapter;
import com.cybevia.home.animations.AnimUtils;
import com.cybevia.home.fragments.ApplicationDialog;
import com.cybevia.home.fragments.SlidingTabLayout;
import com.cybevia.home.handlers.ApplicationHandler;
import com.cybevia.home.handlers.Colors;
import com.cybevia.home.handlers.DBHelper;
import com.cybevia.home.handlers.Events;
import com.cybevia.home.handlers.L;
import com.cybevia.home.handlers.Prefs;
import com.cybevia.home.objects.Application;
import com.cybevia.home.objects.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Launcher3 extends FragmentActivity implements ApplicationHandler.AppListener, ApplicationDialog.DialogListener, TextWatcher, View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Static, so every instance shares one palette; setupColors rebuilds it from the wallpaper.
     */
    public static Colors colors;
    /**
     * Set in onStart and cleared in onStop. InstalledApps reads its own activity's flag to choose
     * between handling an event now and queueing it.
     */
    public boolean activeActivity = true;
    /**
     * Intent extra read in onCreate; a value of CLEAR_FAVS or CLEAR_ICONS makes the activity
     * restart itself.
     */
    public static final String KEY_EXTRAS = "key";
    public static final String STANDARD_THEME = "standard";
    public static final String CLEAR_FAVS = "clear";
    public static final String CLEAR_ICONS = "clear2";
    /**
     * Set by onNewIntent when a home intent arrives without closing a dialog. The next onResume
     * then returns to the first page, clears the search and resets the flag.
     */
    boolean mIsNewIntent;
    SlidingTabLayout mTabs;
    ViewPager mView;
    EditText searchField;
    Button clear;
    ApplicationHandler ah;
    AppPagerAdapter adapter;
    String themeName;
    BroadcastReceiver receiver;
    BroadcastReceiver wallpaperReceiver;
    AnimUtils animUtils;
    ProgressBar working;
    Prefs prefs;
    /**
     * Raised by any shared preference change and cleared in onResume once the changes are applied.
     */
    boolean prefschanged = false;
    /**
     * Time in milliseconds of the last periodic check in onResume. It starts at creation time, so
     * the first check comes no sooner than 3 seconds after onCreate.
     */
    long lastUpdate;

    Events events;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Both clear extras lead to a restart. The extra is dropped first, so the restarted
        // instance does not restart again. The setup below still runs for this instance before it
        // finishes.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String extra = extras.getString(KEY_EXTRAS);
            if (extra != null) {
                getIntent().removeExtra(KEY_EXTRAS);
                if (extra.equals(CLEAR_FAVS)) {
                    restartApp();
                } else if (extra.equals(CLEAR_ICONS)) {
                    restartApp();
                }
            }
        }

        setContentView(R.layout.activity_launcher_tabs);
        L.s("onCreate");
        animUtils = new AnimUtils(getApplication());
        lastUpdate = Calendar.getInstance().getTimeInMillis();
        events = new Events();

        // The views must be found first, because the adapter setup and setupColors below use
        // mTabs, mView and searchField.
        setupAllViews();

        // colors is static, so here it still holds an earlier instance's palette, or null in a
        // fresh process; setupColors replaces it below. The adapter must exist before setupColors,
        // which calls adapter.setColor.
        adapter = new AppPagerAdapter(getSupportFragmentManager(), getApplicationContext(), colors, this);
        mView.setAdapter(adapter);
        mTabs.setViewPager(mView);

        prefs = new Prefs(getApplicationContext());
        // Registering this activity lets onSharedPreferenceChanged raise prefschanged.
        prefs.changeListener(this);

        themeName = prefs.getTheme();

        ah = new ApplicationHandler(themeName, this, this);

        setupColors();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLayouts();
        }

        addReceiver();
    }
    
    public void setupAllViews() {
        mTabs = (SlidingTabLayout) findViewById(R.id.tabs);
        mView = (ViewPager) findViewById(R.id.vpView);
        this.clear = (Button) findViewById(R.id.btnClear);
        clear.setOnClickListener(this);
        working = (ProgressBar) findViewById(R.id.pbWorking);
        searchField = (EditText) findViewById(R.id.etSearch);
        searchField.addTextChangedListener(this);
    }

    /**
     * Asks the handler to recheck one app. A request made while the handler is busy is dropped,
     * not queued.
     */
    public void forceUpdate(Application app) {
        if (!ah.isWorking()) {
            ah.checkForUpdate(app.getPackageName(), app.getClassName());
        }
    }

    /**
     * Loads the theme, saves it in prefs and keeps it in themeName, which onResume compares
     * through prefs.themeChanged. Nothing happens before ah is created.
     */
    public void applyTheme(String themeName) {

        if (this.ah != null) {
            this.ah.themeLoader(themeName);
            prefs.setTheme(themeName);
            this.themeName = themeName;
        }
    }

    /**
     * Animates only when the state changes: the button hides when the text becomes empty and
     * appears when text arrives. Example: typing "a" reveals it, "ab" does nothing, and deleting
     * both characters hides it.
     */
    public void handleClearButton(String s) {
        if (clear.getVisibility() == View.VISIBLE) {
            if (s.equals("")) {
                hideCancel();
            }
        } else {
            if (!s.equals("")) {
                revealCancel();
            }
        }
    }

    public void revealCancel() {
        // The search field shrinks by the button's width to make room; hideCancel later restores
        // the field to its parent's full width.
        animUtils.resize(searchField, searchField.getWidth() - clear.getWidth());
        animUtils.reveal(clear);
    }

    public void hideCancel() {
        int w = ((RelativeLayout)searchField.getParent()).getWidth();
        animUtils.resize(searchField, w);
        animUtils.hide(clear);
    }

    public void hideSearch() {
        this.hideKeyboard();
        if (clear.getVisibility() == View.VISIBLE) {
            hideCancel();
        }
        // The reset runs only when there is text, so on an empty field hideSearch only hides the
        // keyboard and the button. setText also fires onTextChanged, which calls searchApps with
        // the empty string again.
        if (!searchField.getText().toString().equals("")) {
            searchApps("");
            searchField.setText("");
        }
    }

    public void searchApps(String search) {
        handleClearButton(search);
        adapter.search(search);
        // A non-empty query switches the pager to its second page; clearing the query leaves the
        // current page as it is.
        if (search.length() > 0) {
            mView.setCurrentItem(1);
        }
    }

    public void hideKeyboard() {

        View view = this.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void setupColors() {
        // The palette comes from the current wallpaper drawable, so this runs on create, on
        // wallpaper change events and after a color theme preference change.
        Drawable d = WallpaperManager.getInstance(this).getDrawable();
        colors = new Colors(d, this);
        this.mTabs.setSelectedIndicatorColors(colors.getHighlightColor());
        this.adapter.setColor(colors.getTextColor(1));
        searchField.getBackground().setColorFilter(colors.getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
        searchField.setHintTextColor(colors.getTextColor(3));
        searchField.setTextColor(colors.getTextColor(1));
        mTabs.setTextColor(colors.getTextColor(2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Colors.setAlpha(colors.getHighlightColor(), 10));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setLayouts() {

        Resources res = getResources();
        // The status bar height is looked up by its platform dimension name; if it is not found
        // the margin stays 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = res.getDimensionPixelSize(resourceId);
        }

        // New layout params replace those from the layout file, so the search field and the clear
        // button both sit below the status bar, with the button pinned to the right and end edge.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(0, height, 0, 0);
        searchField.setLayoutParams(lp);

        RelativeLayout.LayoutParams clearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        clearParams.setMargins(0, height, 0, 0);
        clearParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clearParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        clear.setLayoutParams(clearParams);
    }

    public void addReceiver() {
        // The null checks stop a second call from registering duplicate receivers; onDestroy
        // unregisters both.
        if (receiver == null && wallpaperReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            // Package broadcasts carry a package: URI, so the filter needs this data scheme to
            // match them.
            filter.addDataScheme("package");
            receiver = new InstalledApps();
            registerReceiver(receiver, filter);
            IntentFilter wallpaperFilter = new IntentFilter();
            wallpaperFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
            // A separate InstalledApps instance listens for wallpaper changes; these intents carry
            // no data, so the package name it reports is empty.
            wallpaperReceiver = new InstalledApps();
            registerReceiver(wallpaperReceiver, wallpaperFilter);
        }
    }

    // Dismisses all open dialog fragments; returns whether any was dismissed
    public boolean dismissDialogs() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        boolean result = false;
        if (fragments == null)
            return result;
        for (Fragment f: fragments) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
                result = true;
            }
        }
        return result;
    }

    /**
     * Applies one broadcast event. A wallpaper change refreshes the colors. A package event
     * queries the package's launcher activities and adds, updates or removes its apps in ah.
     */
    public void handleEvents(Event event) {

        if (event.getType().equals(Intent.ACTION_WALLPAPER_CHANGED)) {
            this.setupColors();
        } else {

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            intent.setPackage(event.getPackageName());

            ArrayList<ResolveInfo> apps = new ArrayList<ResolveInfo>();
            // Only ACTION_MAIN activities with CATEGORY_LAUNCHER in the event's package are
            // matched, so a package with several launcher entries yields several apps.
            List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(intent, 0);

            if (pkgAppsList != null) {
                for (int index = 0; index < pkgAppsList.size(); index++) {
                    apps.add(pkgAppsList.get(index));
                }
            }

            final int ADD = 0;
            final int REMOVE = 1;
            final int UPDATE = 2;
            // An event type that matches none of the three actions leaves status at -1, and
            // nothing is done.
            int status = -1;

            switch (event.getType()) {
                case Intent.ACTION_PACKAGE_ADDED:
                    status = ADD;
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    status = REMOVE;
                    break;
                case Intent.ACTION_PACKAGE_CHANGED:
                    status = UPDATE;
                    break;
            }

            switch (status) {
                case ADD:
                    for (ResolveInfo r : apps) {
                        this.ah.addApp(r, getPackageManager());
                    }
                    break;
                case REMOVE:
                    // Removal goes by package name alone, not by the queried activities.
                    this.ah.removeApp(event.getPackageName());
                    break;
                case UPDATE:
                    for (ResolveInfo r : apps) {
                        this.ah.updateApp(r, getPackageManager());
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // HOME returns to the first page and resets the adapter but leaves the event unhandled.
        // BACK also clears the search and is consumed, so back never closes this screen.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HOME:
                if (mView.getCurrentItem() != 0) {
                    mView.setCurrentItem(0);
                }
                adapter.resetPosition();
                break;
            case KeyEvent.KEYCODE_BACK:
                hideSearch();
                if (mView.getCurrentItem() != 0) {
                    mView.setCurrentItem(0);
                }
                adapter.resetPosition();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.s("onDestroy");
        unregisterReceiver(receiver);
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh home intent resets the adapter position, the search text and the pager page, in
        // that order.
        if (mIsNewIntent) {
            adapter.resetPosition();
            if (!this.searchField.getText().toString().equals("")) {
                hideSearch();
            }
            if (mView.getCurrentItem() != 0) {
                mView.setCurrentItem(0);
            }
            mIsNewIntent = false;
        }
        L.s("onResume");

        if (events != null) {

            if (events.size() != 0) {
                // Queued events are handled one at a time, and setupAll then runs once for the
                // whole batch rather than once per event.
                while (events.size() != 0) {
                    Event codeEvent = events.getNext();
                    handleEvents(codeEvent);
                }
                ah.setupAll(null);
            }
            // The checks below run at most once per 3000 ms. Example: resumes 1 s and 2 s after
            // the last check are skipped; one at 3.5 s runs and sets lastUpdate to that time.
            if (Calendar.getInstance().getTimeInMillis() - lastUpdate >= 3000) {
                lastUpdate = Calendar.getInstance().getTimeInMillis();
                // Periodically check for update
                if (adapter != null) {
                    // An empty adapter makes the activity restart itself through restartApp.
                    if (adapter.isEmpty()) {
                        restartApp();
                    }
                    if (prefschanged) {
                        // Each setting is compared with the current state first, so only the parts
                        // that changed are reapplied.
                        if (prefs.themeChanged(themeName)) {
                            applyTheme(prefs.getTheme());
                        }
                        if (prefs.listTypeChanged(adapter.getListType())) {
                            adapter.setListType(prefs.getListType());
                        }
                        if ((colors != null) && (colors.checkIfColorThemeChanged())) {
                            setupColors();
                        }
                        this.prefschanged = false;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        L.s("onStart");
        activeActivity = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        L.s("onStop");
        activeActivity = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.s("onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        L.s("onRestart");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change, including a programmatic setText, runs a search with the whole
        // current text.
        searchApps(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnClear:
                hideSearch();
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        this.prefschanged = true;
    }

    @Override
    public void addApp(Application app) {
        if (adapter != null) {
            adapter.addApp(app);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();

        // For a home intent, open panels are closed and dialogs are dismissed. The reset in
        // onResume is scheduled only if no dialog was dismissed and the intent lacks
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT, so a press that closes a dialog does not also reset the
        // screen.
        if (Intent.ACTION_MAIN.equals(action) )
        {
            getWindow().closeAllPanels();
            final boolean dismissResult = dismissDialogs();
            if ((!dismissResult) && ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            {
                mIsNewIntent = true;
            }
        }
    }

    @Override
    public void removeApp(Application app) {
        if (adapter != null) {
            adapter.removeApp(app);
        }
    }

    @Override
    public void updateName(Application app) {
        if (adapter != null) {
            adapter.updateName(app);
        }
    }

    @Override
    public void updateFav(Application app) {
        this.adapter.updateFavorite(app);
    }

    @Override
    public void redraw(Application app) {
        this.adapter.redrawApp(app);
    }

    @Override
    public void updateAll() {
        if (adapter != null) {
            adapter.updateFragments(this.ah);
        }
    }

    @Override
    public void setProgressbar(boolean b) {
        // INVISIBLE keeps the bar's layout space.
        this.working.setVisibility((b) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The dialog is tagged with the app's package name and reports back to this activity through
     * its DialogListener methods.
     */
    @Override
    public void displayDialog(Application app) {
        ApplicationDialog d = new ApplicationDialog();
        d.setApp(app, this, this);
        d.show(getSupportFragmentManager(), app.getPackageName());
    }

    @Override
    public void updateApp(Application app) {
        // Same as forceUpdate: the request is skipped while the handler is busy.
        if (!this.ah.isWorking()) {
            this.ah.checkForUpdate(app.getPackageName(), app.getClassName());
        }
    }

    @Override
    public void restartApp() {
        // finish only schedules the end of this instance, so any code after a call to restartApp
        // still runs.
        startActivity(getIntent());
        finish();
    }

    @Override
    public void launchApplication(final Application app) {
        // The launch and the launch record in DBHelper run on a new thread, so the database write
        // stays off the UI thread; FLAG_ACTIVITY_NEW_TASK is needed to start an app in its own
        // task.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setComponent(app.getLaunch());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                new DBHelper(getApplicationContext()).launchApp(app);
            }
        }).start();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void uninstallApp(Application app) {
        // Opens the system uninstall screen for the package; if the user confirms, the removal
        // reaches InstalledApps as an ACTION_PACKAGE_REMOVED broadcast.
        Uri packageURI = Uri.parse("package:" + app.getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
        startActivity(uninstallIntent);
    }

    @Override
    public void setIcon(Bitmap bmp, Application app) {
        this.ah.setIconFor(bmp, app, getApplicationContext());
    }

    /**
     * Receives both package and wallpaper broadcasts; onReceive runs on the main thread, so
     * handleEvents can touch views directly.
     */
    public class InstalledApps extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Wallpaper broadcasts have no data URI, so pname stays empty; for package broadcasts
            // the scheme-specific part of the package: URI is the package name.
            String pname = "";
            if (intent.getData() != null) {
                pname = intent.getData().getSchemeSpecificPart();
            }
            L.i("Event found: " + intent.getAction() + " package: " + pname);
            if (activeActivity) {
                handleEvents(new Event(intent.getAction(), pname));
            } else {
                events.addOrMoveToEnd(intent.getAction(), pname);
            }
        }
    }
}
