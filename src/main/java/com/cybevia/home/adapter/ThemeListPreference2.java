/*
 * Lets the user choose a launcher theme from a dialog listing a built-in standard entry followed
 * by every installed activity that answers ACTION_MAIN with the "com.anddoes.launcher.THEME"
 * category. Each time the dialog opens, setupThemes rebuilds the entry, value and ThemeEntry lists
 * in the same order, and the custom adapter draws icon-and-label rows from themeEntries. A row tap
 * records its index in selected and dismisses the dialog. onDialogClosed then writes that entry's
 * package name under Prefs.THEME_KEY in the default shared preferences and shows its label as the
 * summary.
 */
package com.cybevia.home.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybevia.home.R;
import com.cybevia.home.activities.Launcher3;
import com.cybevia.home.handlers.Prefs;
import com.cybevia.home.handlers.Tools;

import java.util.ArrayList;
import java.util.List;

public class ThemeListPreference2 extends ListPreference {

    Context mContext;

    CharSequence[] entries;
    CharSequence[] values;

    List<ThemeEntry> themeEntries;

    CustomListPreferenceAdapter customListPreferenceAdapter = null;

    /**
     * Index into themeEntries of the row picked while the dialog is open, or -1 when none.
     */
    int selected = -1;

    private LayoutInflater mInflater;

    public class ThemeEntry{
        String packageName;
        String label;
        Drawable icon;

        public ThemeEntry(String packageName, String label, Drawable icon){
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }

    public ThemeListPreference2(Context context, AttributeSet attrs){
        super(context, attrs);
        String appliedTheme = new Prefs(context).getTheme();
        // The standard theme starts with no summary label; any other stored package shows its app
        // label.
        if(!appliedTheme.equals(Launcher3.STANDARD_THEME)) setSummary(Tools.getLabelFromPackageName(appliedTheme, getContext()));

        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setupThemes(){
        Intent filter = new Intent(Intent.ACTION_MAIN);
        filter.addCategory("com.anddoes.launcher.THEME");
        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> m = pm.queryIntentActivities(filter, 0);
        // One slot more than the found themes, for the standard entry at index 0.
        entries = new CharSequence[m.size()+1];
        values = new CharSequence[m.size()+1];

        themeEntries = new ArrayList<>();
        themeEntries.add(new ThemeEntry(Launcher3.STANDARD_THEME, getContext().getResources().getString(R.string.standard), Tools.getDrawable(getContext().getResources(), getContext(), R.drawable.ic_launcher)));
        entries[0] = getContext().getResources().getString(R.string.standard);
        values[0] = Launcher3.STANDARD_THEME;
        // Position i maps to resolve result i - 1; with two theme apps installed, the arrays hold
        // three items.
        for(int i = 1; i < m.size()+1; i++){
            String pname = m.get(i-1).activityInfo.packageName;
            String label = m.get(i-1).loadLabel(pm).toString();
            Drawable icon = m.get(i-1).loadIcon(pm);
            themeEntries.add(new ThemeEntry(pname, label, icon));
            entries[i] = label;
            values[i] = pname;
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Rebuilt on each opening, so themes installed or removed since the last dialog show up.
        setupThemes();

        if (entries.length != values.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        customListPreferenceAdapter = new CustomListPreferenceAdapter();
        builder.setAdapter(customListPreferenceAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected = which;
                getDialog().dismiss();
            }
        });

        // With both buttons cleared, a row tap is the only way to choose; closing the dialog any
        // other way leaves selected at -1 and stores nothing.
        builder.setPositiveButton(null,  null);
        builder.setNegativeButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Writes the preference directly rather than through the ListPreference value, and ignores
        // positiveResult because the dialog has no buttons.
        if(selected != -1) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(Prefs.THEME_KEY, themeEntries.get(selected).packageName);
            ed.apply();
            setSummary(themeEntries.get(selected).label);
            // The pick is used once, so a later dialog over a rebuilt list starts without one.
            selected = -1;
        }
    }

    private class CustomListPreferenceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; rows read their data from themeEntries.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder{
            TextView tvLabel;
            ImageView ivIcon;

            ViewHolder(View v){
                tvLabel = (TextView)v.findViewById(R.id.tvLabel);
                ivIcon = (ImageView)v.findViewById(R.id.ivIcon);
            }
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, so views are looked up only when a
            // row is inflated.
            if(row==null){
                row = mInflater.inflate(R.layout.fragment_applicationentry, parent, false);
                holder = new ViewHolder(row);
                row.setTag(holder);
            }
            else{
                holder = (ViewHolder)row.getTag();
            }

            holder.ivIcon.setImageDrawable(themeEntries.get(position).icon);
            holder.tvLabel.setText(themeEntries.get(position).label);

            // The listener is set again on every bind because a recycled row may now stand for
            // another position.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected = position;
                    getDialog().dismiss();
                }
            });

            return row;
        }
    }
}
