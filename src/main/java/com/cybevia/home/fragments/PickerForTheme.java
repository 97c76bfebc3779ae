/*
 * Lists the drawables that a theme package names in its icon list, and hands the tapped one back
 * as a Bitmap through Iconpicked. onCreateView inflates the list, starts an IconLoader and
 * registers the touch listener. IconLoader gets the theme package's Resources in the background
 * and reads an XML list, either as an xml resource of that package or as its drawable.xml asset.
 * It collects the drawable id named by each item tag, and onPostExecute then installs a grid
 * layout and the inner RecyclerAdapter. That adapter loads each icon in its own AsyncTask when a
 * row is bound. setWorking(true) is called when a loader is created and setWorking(false) when it
 * finishes.
 */
package com.cybevia.home.fragments;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cybevia.home.R;
import com.cybevia.home.adapter.RecyclerTouchListener;
import com.cybevia.home.handlers.L;
import com.cybevia.home.handlers.Tools;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PickerForTheme extends Fragment {

    RecyclerView iconList;
    String themeName;
    Iconpicked iconpicked;
    /**
     * Stays null until IconLoader's onPostExecute builds it.
     */
    RecyclerAdapter adapter;

    public static PickerForTheme getInstance(String themeName, Iconpicked iconpicked) {
        PickerForTheme fragment = new PickerForTheme();
        fragment.iconpicked = iconpicked;
        fragment.themeName = themeName;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_launcherlist, container, false);
        iconList = (RecyclerView) layout.findViewById(R.id.rvLauncher);
        iconList.setClipToPadding(false);
        // Bottom padding for the navigation bar is added only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addPadding(iconList);
        }
        // A new loader starts each time the view is created, so returning to the fragment reads
        // the theme again.
        new IconLoader(themeName).execute();

        iconList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // get returns null for a drawable that is not a BitmapDrawable, and that null is
                // passed to iconpicked unchanged.
                Bitmap bitmap = adapter.get(position);
                iconpicked.iconpicked(bitmap);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        return layout;

    }

    private void addPadding(RecyclerView rv) {
        Resources res = getResources();
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int result = 0;

        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }

        rv.setPadding(0, 0, 0, result);
    }

    /**
     * doInBackground fills res and ids, and onPostExecute reads them on the UI thread; AsyncTask
     * runs the two in that order.
     */
    class IconLoader extends AsyncTask<Void, Void, Void> {

        Resources res;
        ArrayList<Integer> ids;
        String themeName;
        PackageManager pm;

        public IconLoader(String themeName) {
            L.i("new loader for " + themeName);
            this.themeName = themeName;
            iconpicked.setWorking(true);
            // Taken while the fragment is attached, since the user may leave before the
            // background work starts.
            pm = getActivity().getPackageManager();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // ids is created before the lookup, so a theme package that cannot be found still
            // yields an empty list rather than null.
            ids = new ArrayList<Integer>();
            try {
                res = pm.getResourcesForApplication(themeName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            setIds(res);
            return null;
        }

        /**
         * Tries the theme package's xml resource named drawable first; getIdentifier returns 0
         * when it is missing, and the asset drawable.xml is read instead with a non-validating
         * pull parser. Both loops treat each start tag named item the same way: its drawable
         * attribute is resolved as a drawable in the theme package. For example, an item with
         * drawable ic_x becomes getIdentifier("ic_x", "drawable", themeName), and names that
         * resolve to 0 are skipped.
         */
        public void setIds(Resources res) {

            try {
                XmlPullParser xpp = null;
                XmlResourceParser xrp = null;
                InputStream raw = null;
                int n = res.getIdentifier("drawable", "xml", themeName);
                if (n != 0) {
                    xrp = res.getXml(n);
                    System.out.println(n);
                } else {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setValidating(false);

                    xpp = factory.newPullParser();
                    raw = res.getAssets().open("drawable.xml");
                    xpp.setInput(raw, null);
                }


                if (n != 0) {
                    while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                        if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                            // An exception on one tag is printed and the loop goes on to the next
                            // event, so one bad entry does not end the scan.
                            try {
                                String s = xrp.getName();
                                switch (s) {
                                    case "item":
                                        int id = res.getIdentifier(xrp.getAttributeValue(null, "drawable"), "drawable", themeName);
                                        if (id != 0)
                                            ids.add(id);
                                        break;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        xrp.next();
                    }
                    xrp.close();
                } else {
                    while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                        if (xpp.getEventType() == XmlPullParser.START_TAG) {
                            try {
                                String s = xpp.getName();
                                switch (s) {
                                    case "item":
                                        int id = res.getIdentifier(xpp.getAttributeValue(null, "drawable"), "drawable", themeName);
                                        if (id != 0)
                                            ids.add(id);
                                        break;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        xpp.next();
                    }
                    raw.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The busy state is cleared before the activity check, so it also ends when the user
            // has already left.
            iconpicked.setWorking(false);
            super.onPostExecute(aVoid);
            // The user has left the picker, so there is no list to fill.
            if (getActivity() == null) return;
            // Columns come from the list's current width, so they are worked out only once the
            // icons are ready.
            iconList.setLayoutManager(new GridLayoutManager(getActivity(), calculateNumItems(iconList)));
            adapter = new RecyclerAdapter(ids, res);
            iconList.setAdapter(adapter);
        }
    }

    public int calculateNumItems(RecyclerView rv) {
        if (getActivity() == null) {
            // Without an activity, 5 columns are used. Otherwise columns are the list width
            // divided by Tools.dpToPx(76). If that is 228 px, a 1080 px wide list gets 4 columns.
            return 5;
        }
        // At least 1, also for a list not yet laid out or narrower than one item.
        int width = rv.getWidth(), itemWidth = (int) Tools.dpToPx(76, getActivity());
        return Math.max(1, width / itemWidth);
    }


    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

        int[] layouts = {R.layout.fragment_iconentry, R.layout.fragment_divider};
        Resources res;
        ArrayList<Integer> ids;
        LayoutInflater inflater;

        /**
         * The inflater is taken from the activity when the adapter is created.
         */
        private RecyclerAdapter(ArrayList<Integer> ids, Resources res) {
            this.ids = ids;
            this.res = res;
            inflater = LayoutInflater.from(getActivity());
        }

        /**
         * Loads the drawable again, on the calling thread, rather than reusing the image already
         * shown in the row.
         */
        public Bitmap get(int position) {
            Drawable d = res.getDrawable(ids.get(position));
            if (d instanceof BitmapDrawable) {
                return ((BitmapDrawable) d).getBitmap();
            }
            return null;
        }

        /**
         * Returns the default type, so every row uses the same icon entry layout.
         */
        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.fragment_iconentry, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // setIds never adds 0, so every stored id passes this check.
            if (ids.get(position) != 0) {
                // Each bind starts its own task, so the drawable is loaded off the UI thread while
                // the holder is captured for the result.
                new AsyncTask<ViewHolder, Void, Drawable>() {
                    ViewHolder v;

                    @Override
                    protected Drawable doInBackground(ViewHolder... params) {
                        v = params[0];
                        return res.getDrawable(ids.get(position));
                    }

                    @Override
                    protected void onPostExecute(Drawable drawable) {
                        super.onPostExecute(drawable);
                        // A row recycled for another position meanwhile keeps its new icon.
                        if (v.getAdapterPosition() == position)
                            v.iconView.setImageDrawable(drawable);
                    }
                }.execute(holder);
            }
        }

        @Override
        public int getItemCount() {
            return ids.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;

            public ViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
            }
        }
    }

    /**
     * Receives the chosen bitmap and the loader's busy state.
     */
    public interface Iconpicked {
        // called when an icon was picked for the app
        public void iconpicked(Bitmap b);

        // called when the loader starts or stops
        public void setWorking(boolean working);
    }

}
