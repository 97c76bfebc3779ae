/*
 * Fills a picker page with the icons of each activity the PackageManager lists for the launcher
 * intent, in a grid sorted by label, and reports the user's choice to the Iconpicked callback as a
 * Bitmap or null. Instances come from getInstance, which sets the callback and the target package
 * and activity that onCreateView and IconLoader read. IconLoader collects the icons in the
 * background and also picks out the target's stock and themed icons. Its onPostExecute then builds
 * the grid and sets the two shortcut buttons. setWorking(true) is called when the loader is built,
 * and setWorking(false) when its results are shown.
 */
package com.cybevia.home.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cybevia.home.R;
import com.cybevia.home.activities.Launcher3;
import com.cybevia.home.adapter.RecyclerTouchListener;
import com.cybevia.home.handlers.DBHelper;
import com.cybevia.home.handlers.Prefs;
import com.cybevia.home.handlers.Tools;
import com.cybevia.home.objects.Application;
import com.cybevia.home.objects.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DefaultIconPage extends Fragment {
	PickerForTheme.Iconpicked iconpicked;
	ImageButton setDefault;
	ImageButton setDefaultThemed;
	Button gallery;
	RecyclerView iconList;
	RecyclerAdapter adapter;

	String packageName, activityName;
	Drawable thisIcon, thisDefault;
	
	public static DefaultIconPage getInstance(PickerForTheme.Iconpicked i, String packageName, String activity){
		DefaultIconPage instance = new DefaultIconPage();
		instance.iconpicked=i;
		instance.packageName=packageName;
		instance.activityName=activity;
		return instance;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_iconpicker, container, false);
		iconList = (RecyclerView) v.findViewById(R.id.rvList);
		gallery = (Button) v.findViewById(R.id.btnGallery);
		gallery.setEnabled(false);
		setDefault = (ImageButton) v.findViewById(R.id.ibDefault);
		// The stock-icon button is hidden while the standard theme is active.
		if(new Prefs(getActivity()).getTheme().equals(Launcher3.STANDARD_THEME)){
			setDefault.setVisibility(View.INVISIBLE);
		}
		setDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // A stock icon that is not a BitmapDrawable, or no stock icon at all, sends null,
                // the same value the reset button sends.
                Bitmap b = null;
                if (thisDefault instanceof BitmapDrawable) {
                    b = ((BitmapDrawable) thisDefault).getBitmap();
                }
                iconpicked.iconpicked(b);
            }
		});

        setDefaultThemed = (ImageButton) v.findViewById(R.id.ibThemed);
        // The reset button shows only when DBHelper holds a bitmap for this package and activity;
        // confirming its dialog passes null to the callback.
        if (new DBHelper(getActivity()).getBitmapFor(packageName, activityName)==null){
            setDefaultThemed.setVisibility(View.INVISIBLE);
        }
        setDefaultThemed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setIcon(thisIcon)
                        .setTitle("Default Icon")
                        .setMessage("Set default icon for shortcut")
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                iconpicked.iconpicked(null);
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), null)
                        .show();
            }
        });
		// With clipping off, items scroll through the bottom padding that addPadding adds on API
		// 21 and up.
		iconList.setClipToPadding(false);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			addPadding(iconList);
		}

		iconList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), new RecyclerTouchListener.ClickListener() {
			@Override
			public void onClick(View view, int position) {
				// The position maps straight into the loader's list, so a non-bitmap icon is
				// reported as null.
				iconpicked.iconpicked(adapter.get(position));
			}

			@Override
			public void onLongClick(View view, int position) {

			}
		}));

		// Loading starts on each view creation, and the grid stays empty until onPostExecute runs.
		new IconLoader().execute();
		return v;
	}

	private void addPadding(RecyclerView rv) {
		Resources res = getResources();
		int result = 0;
		// getIdentifier gives 0 when the platform has no such dimension, and the padding then
		// stays 0.
		int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = res.getDimensionPixelSize(resourceId);
		}
		rv.setPadding(0, 0, 0, result);
	}

	/**
	 * Columns are the width divided by 76 dp. At density 3, 1080 px / 228 px gives 4. A list not
	 * yet laid out, or narrower than one item, gets 1, since GridLayoutManager rejects 0.
	 */
	public int calculateNumItems(RecyclerView rv) {
		int width = rv.getWidth();
		int itemWidth = (int) Tools.dpToPx(76, getActivity());
		return Math.max(1, width/itemWidth);
	}

	class IconLoader extends AsyncTask<Void, Void, Void> {
		ArrayList<Drawable> drawables = new ArrayList<>();
		PackageManager pm;
		// Taken while the fragment is attached, since the user may leave while icons load.
		Context c = getActivity();

        /**
         * The constructor runs on the creating thread before the background work.
         * setWorking(false) follows in onPostExecute while the picker is still there.
         */
        IconLoader() {
			iconpicked.setWorking(true);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			pm = c.getPackageManager();
			ArrayList<ResolveInfo> pkgAppsList = new ArrayList<>();
			pkgAppsList.addAll(pm.queryIntentActivities(mainIntent, 0));
			// Labels are compared without case, so "camera" and "Calculator" sort as Calculator,
			// camera; each comparison loads both labels again.
			Collections.sort(pkgAppsList, new Comparator<ResolveInfo>() {
				@Override
				public int compare(ResolveInfo lhs, ResolveInfo rhs) {
					return lhs.loadLabel(pm).toString().compareToIgnoreCase(rhs.loadLabel(pm).toString());
				}
			});
			for (ResolveInfo r : pkgAppsList) {
				// Every entry adds its icon, so adapter positions follow the sorted order.
				drawables.add(r.loadIcon(pm));
				// Only the first match is kept. An activity matches when its package is the target
				// and either its class name is the target activity or the target package is this
				// app's own, in which case any of its activities counts. With no match, both
				// buttons later get a null drawable.
				if(thisIcon==null && r.activityInfo.packageName.equals(packageName) && (r.activityInfo.name.equals(activityName) || packageName.equals(c.getPackageName()))) {
					// thisIcon gets the theme's version, while thisDefault keeps the unthemed one
					// for the stock-icon button.
					thisIcon = themeIcon(r.loadIcon(pm));
					thisDefault = r.loadIcon(pm);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The user has left the picker, so there is no list to fill.
			if (getActivity() == null) return;
			// Columns come from the list's width at the moment the loader finishes.
			iconList.setLayoutManager(new GridLayoutManager(getActivity(), calculateNumItems(iconList)));
			adapter = new RecyclerAdapter(drawables);
			iconList.setAdapter(adapter);
			setDefault.setImageDrawable(thisDefault);
			setDefaultThemed.setImageDrawable(thisIcon);
			iconpicked.setWorking(false);
		}

		/**
		 * Builds the component name from the target package and activity, then asks the theme
		 * saved in Prefs for its icon for that component, passing the stock icon in.
		 */
		public Drawable themeIcon(Drawable icon) {
			String component = Application.createComponentName(packageName, activityName);
			Theme t = new Theme(new Prefs(c).getTheme(), c);
			return t.getThemedIcon(component, icon);
		}
	}

	class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder>{
		LayoutInflater inflater;
		ArrayList<Drawable> drawables;
		Resources res;

		private RecyclerAdapter(ArrayList<Drawable> drawables) {
			this.drawables=drawables;
			res = getResources();
			inflater = LayoutInflater.from(getActivity());
		}

		/**
		 * Returns the bitmap behind a BitmapDrawable and null for any other drawable type.
		 */
		public Bitmap get(int position) {
			Drawable drawable = drawables.get(position);
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			} else {
				return null;
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = inflater.inflate(R.layout.fragment_iconentry, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			if (drawables.get(position) != null) {
				holder.iconView.setImageDrawable(drawables.get(position));
			}
		}

		@Override
		public int getItemCount() {
			return drawables.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			ImageView iconView;
			public ViewHolder(View itemView) {
				super(itemView);
				iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
			}
		}
	}
}
