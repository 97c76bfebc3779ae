/*
 * Settings screen built from R.xml.fragment_preference on the framework PreferenceFragment.
 * onCreate loads the XML, looks up the theme and color preferences, fills their summaries from
 * Prefs, then sets up the list-type chooser and the click handlers for the action entries. Some
 * entries open system choosers for wallpaper, store pages, mail or sharing. Others ask for
 * confirmation, clear stored favorites or icons through DBHelper, and then restart Launcher3.
 * isMyLauncherDefault reports whether this package is a preferred home activity.
 */
package com.cybevia.home.fragments;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.cybevia.home.R;
import com.cybevia.home.activities.Launcher3;
import com.cybevia.home.activities.WallpaperChooser;
import com.cybevia.home.adapter.ColorListPreference;
import com.cybevia.home.handlers.Colors;
import com.cybevia.home.handlers.DBHelper;
import com.cybevia.home.handlers.L;
import com.cybevia.home.handlers.Prefs;

import java.util.ArrayList;
import java.util.List;

public class PreferencesFragment extends PreferenceFragment {

    ListPreference themes;
    ColorListPreference colors;
    Prefs prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_preference);
        themes = (ListPreference) findPreference(Prefs.THEME_KEY);
        colors = (ColorListPreference) findPreference(Prefs.COLOR_KEY);
        prefs = new Prefs(getActivity());

        // An empty theme name skips the lookup, leaving the summary from the XML.
        if (!prefs.getTheme().contentEquals("")) {
            PackageManager pm = getActivity().getPackageManager();

            ApplicationInfo ai;

            try {
                // The theme is stored as a package name and shown by its application label; if
                // that package is gone, the error is logged and the summary stays as it was.
                ai = pm.getApplicationInfo(prefs.getTheme(), 0);
                themes.setSummary(pm.getApplicationLabel(ai));
            } catch (PackageManager.NameNotFoundException e) {
                L.i(e.toString());
            }
        }
        colors.setSummary(Colors.getColorName(prefs.getColorTheme()));
        setupListChooser();
        setupClickers();

    }

    public void setupListChooser() {
        ListPreference lists = (ListPreference) findPreference(Prefs.LISTTYPE_KEY);
        final CharSequence[] entries = getResources().getStringArray(R.array.listtypes);
        // The values "0" and "1" are positions in the listtypes array, and they equal
        // LauncherList.TYPE_GRID and TYPE_LIST.
        CharSequence[] entryValues = {"0", "1"};
        // The stored list type is used as an array index, so it must be 0 or 1.
        lists.setSummary(entries[prefs.getListType()]);
        lists.setEntries(entries);
        lists.setEntryValues(entryValues);
        lists.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the chosen entry value as a string; "1", for example, shows
                // entries[1]. Returning true lets the preference save the value.
                preference.setSummary(entries[Integer.parseInt((String) newValue)]);
                return true;
            }
        });

    }

    public void setupClickers() {
        findPreference("wallpaper").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), WallpaperChooser.class);
                // The chooser gets an ACTION_SET_WALLPAPER intent, so it lists the installed apps
                // that handle setting a wallpaper.
                i = new Intent(Intent.ACTION_SET_WALLPAPER);
                startActivity(Intent.createChooser(i, getResources().getString(R.string.selectwallpaper)));
                // Returning false means the click is not marked as handled, so the preference's
                // default click handling still runs.
                return false;
            }
        });
        findPreference("other").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A market scheme URI opens a publisher search in whichever store app handles it.
                Uri uri = Uri.parse("market://search?q=pub:Sample+Developer");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(Intent.createChooser(intent, "Google Play"));
                return false;
            }
        });
        findPreference("email").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type asks for apps that send mail messages.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.choosemail)));
                return false;
            }
        });
        findPreference("rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the store details page for this app's own package name.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(Intent.createChooser(intent, "Google Play"));
                return false;
            }
        });

        findPreference("share").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                // The shared text ends with a store link built from this app's package name.
                share.putExtra(Intent.EXTRA_TEXT,
                        "Check out this cool launcher replacement app: \nhttps://play.google.com/store/apps/details?id="
                                + getActivity().getPackageName());
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, "Send"));
                return false;
            }
        });

        findPreference("removefavs").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Nothing is removed here; the dialog asks for confirmation first.
                clearAllFavorite();
                return false;
            }
        });

        findPreference("icons").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearAllIcons();
                return false;
            }
        });
    }

    /**
     * Only calls the superclass; summaries are set once in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The cancel button has no listener, so it only dismisses the dialog and nothing is cleared.
     */
    public void clearAllFavorite() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.removefavs)
                .setMessage(R.string.clearfavsconfirm)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the database is cleared, Launcher3 is started with CLEAR_TOP and
                        // NEW_TASK. The extra under KEY_EXTRAS is CLEAR_FAVS here and CLEAR_ICONS
                        // after clearing icons, so the receiver can tell the two apart.
                        DBHelper db = new DBHelper(getActivity());
                        db.removeAllFavorites();
                        Toast.makeText(getActivity(), "Favorites Cleared", Toast.LENGTH_LONG).show();
                        Intent i = new Intent(getActivity(), Launcher3.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra(Launcher3.KEY_EXTRAS, Launcher3.CLEAR_FAVS);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }

    /**
     * Follows the same confirm, clear, restart steps as clearAllFavorite, but calls
     * removeAllIcons.
     */
    public void clearAllIcons() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.removeicons)
                .setMessage(R.string.removeiconsconfirm)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DBHelper db = new DBHelper(getActivity());
                        db.removeAllIcons();
                        Toast.makeText(getActivity(), "Icons Cleared", Toast.LENGTH_LONG).show();
                        Intent i = new Intent(getActivity(), Launcher3.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra(Launcher3.KEY_EXTRAS, Launcher3.CLEAR_ICONS);
                        startActivity(i);
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }

    /**
     * Asks for the preferred activities that match ACTION_MAIN with CATEGORY_HOME, limited to this
     * package. The list is non-empty, and the result true, only when this launcher was chosen as
     * the default home screen. Otherwise the list stays empty and the result is false.
     */
    boolean isMyLauncherDefault() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<>();
        filters.add(filter);

        final String myPackageName = getActivity().getPackageName();
        List<ComponentName> activities = new ArrayList<>();
        final PackageManager packageManager = getActivity().getPackageManager();

        packageManager.getPreferredActivities(filters, activities, myPackageName);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
