/*
 * Shows a wallpaper picker: a horizontal list whose first entry opens the system image chooser,
 * followed by bundled drawable wallpapers and the icons of installed activities that handle
 * ACTION_SET_WALLPAPER. Tapping a bundled entry decodes its full bitmap on an AsyncTask into one
 * shared WallpaperDrawable that is the layout background, and marks that entry checked in the
 * adapter. Tapping an app entry launches that activity instead, and a picked image is previewed
 * the same way and inserted at list position 1. The button hands the checked entry to
 * WallpaperManager. In onCreate, wallpapers must be filled before setupentries, and setupentries
 * must run before ImageAdapter is built, because the adapter copies entries once.
 */
package com.cybevia.home.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cybevia.home.R;
import com.cybevia.home.adapter.RecyclerTouchListener;
import com.cybevia.home.animations.AnimUtils;
import com.cybevia.home.handlers.L;
import com.cybevia.home.handlers.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the set button's click listener; the fields below are filled in onCreate and read by
 * the inner loader, adapter and items through the outer instance.
 */
public class WallpaperChooser extends Activity implements View.OnClickListener {

    private WallpaperLoader mLoader;
    RelativeLayout background;
    /**
     * Request code that onActivityResult matches to recognise the image chooser's reply.
     */
    public static final int PICK_IMAGE = 140;
    /**
     * The single background drawable; each preview swaps only its bitmap, so the view is
     * invalidated after every swap.
     */
    WallpaperDrawable wallpaperDrawable;
    RecyclerView wallpaperList;
    /**
     * Input to the adapter only; items added later go to the adapter's own copy, not to this list.
     */
    ArrayList<AdapterItem> entries;
    ImageAdapter adapter;
    ArrayList<AdapterItem> wallpapers;
    AnimUtils animUtils;
    Button setWallpaper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaperchooser);
        background = (RelativeLayout) findViewById(R.id.rlWallpaper);
        wallpaperDrawable = new WallpaperDrawable();
        // setBackground exists from API 16; older levels use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            background.setBackground(wallpaperDrawable);
        } else {
            background.setBackgroundDrawable(wallpaperDrawable);
        }
        wallpapers = new ArrayList<>();
        // The item looks up the drawable by this name and by the name plus "_small"; either id is
        // 0 if no such drawable exists.
        wallpapers.add(new AdapterItem("btmn"));
        animUtils = new AnimUtils(getApplication());
        wallpaperList = (RecyclerView) findViewById(R.id.rvList);
        setWallpaper = (Button) findViewById(R.id.btnSet);
        setWallpaper.setOnClickListener(this);
        // System-bar margins are applied only from API 21, the level setLayouts targets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setLayouts();
        setupentries();
        adapter = new ImageAdapter(getApplication(), entries);
        wallpaperList.setAdapter(adapter);
        wallpaperList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        wallpaperList.addOnItemTouchListener(new RecyclerTouchListener(getApplication(), new
                RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        L.i("position: " + position);
                        // Position 0 is always the chooser entry that setupentries adds first.
                        if (position == 0) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
                        } else if (adapter.get(position).cn != null) {
                            // Launch the external wallpaper activity
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setComponent(adapter.get(position).cn);
                            startActivity(intent);
                        } else {
                            // Load the image on a background thread.
                            L.i("setting image");
                            // setChecked runs at once, while the bitmap reaches the background
                            // later in onPostExecute, so the checked entry can be ahead of the
                            // preview.
                            new WallpaperLoader().execute(position);
                            adapter.setChecked(position);
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                    }

                }));
        wallpaperList.setItemAnimator(AnimUtils.getItemAnimator());
    }

    /**
     * Rebuilds entries in fixed order: chooser entry, bundled items, then one item per resolved
     * activity. With one bundled item and two wallpaper apps, entries holds four items: 0 chooser,
     * 1 bundled, 2 and 3 apps. Only the app items carry a ComponentName, which the click handler
     * uses to launch them.
     */
    public void setupentries() {
        entries = new ArrayList<>();
        // A drawable-based item with no component, so it gets a thumbnail and is never launched.
        entries.add(new AdapterItem(getResources().getDrawable(R.drawable.ic_launcher), null));
        if (wallpapers != null) {
            for (AdapterItem d : wallpapers) {
                entries.add(d);
            }
        }
        Intent mainIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
        final PackageManager pm = getApplicationContext().getPackageManager();
        // An empty result adds no app entries.
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo r : pkgAppsList) {
            // Package and class name together target that exact activity when launched with
            // ACTION_MAIN.
            AdapterItem a = new AdapterItem(r.loadIcon(pm), new ComponentName(r.activityInfo.packageName, r.activityInfo
                    .name));
            entries.add(a);
        }
    }

    /**
     * Any other drawable, such as an adaptive app icon, is drawn into a bitmap of its own size.
     * Returns null for null.
     */
    public Bitmap convertToBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        } else if (d != null) {
            // Needs positive intrinsic sizes; createBitmap rejects zero or negative dimensions,
            // which drawables without an intrinsic size report.
            Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // Without bounds, draw would paint into an empty rectangle and leave the bitmap blank.
            d.setBounds(0, 0, b.getWidth(), b.getHeight());
            d.draw(new Canvas(b));
            return b;
        } else {
            return null;
        }
    }

    /**
     * Takes one adapter position, decodes its full-size bitmap off the main thread, and
     * onPostExecute applies it on the main thread.
     */
    class WallpaperLoader extends AsyncTask<Integer, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Integer... params) {
            if (isCancelled())
                return null;
            try {
                // An id of 0 means the item was not built from a resource name, so its full-size
                // bitmap comes from its drawable. The tapped item is read from the adapter.
                if (adapter.get(params[0]).id == 0) {
                    return adapter.get(params[0]).getBitmap(false);
                } else {
                    // A resource id was set, so the full resource drawable is loaded and
                    // converted.
                    return convertToBitmap(getResources().getDrawable(adapter.get(params[0]).id));
                }
            } catch (OutOfMemoryError e) {
                Log.w(L.LOG_TAG,
                        String.format("Out of memory trying to load wallpaper res=%08x", params[0]),
                        e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            // A null result changes neither the preview nor the button.
            if (b != null) {
                if (!isCancelled()) {
                    wallpaperDrawable.setBitmap(b);
                    background.invalidate();
                    mLoader = null;
                } else {
                    // A cancelled result is never shown, so its pixels are released.
                    b.recycle();
                }
                // Reveals the button only when it is hidden, so repeated picks do not rerun the
                // animation.
                if (setWallpaper.getVisibility() != View.VISIBLE)
                    animUtils.reveal(setWallpaper);
            }
        }

        public void cancel() {
            // Passing true interrupts the worker thread if it is running.
            super.cancel(true);
        }
    }

    /**
     * Hides the button, then applies the checked entry; an IOException is only printed and no
     * toast is shown.
     */
    @Override
    public void onClick(View v) {
        if (!(setWallpaper.getVisibility() == View.INVISIBLE)) {
            animUtils.hide(setWallpaper);
        }
        try {
            // getSelectedImage reads positionChecked, so an entry must have been checked first.
            setWallpaper(adapter.getSelectedImage());
            Toast.makeText(getApplicationContext(), "Wallpaper set", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new bitmap and leaves the source unchanged.
     */
    public Bitmap scaleImageBitmap(Bitmap bmp) {
        // The thumbnail is square, with the side length taken from Tools.dpToPx(100, ...).
        int w = (int) Tools.dpToPx(100, getApplication());
        Bitmap newBmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(newBmp);
        // Center-crops the source to a square by trimming the longer sides equally. For a 400x800
        // bitmap, diffY is 200 and the portion is (0, 200, 400, 600), a 400x400 square; an
        // 800x400 one gives diffX 200 and (200, 0, 600, 400).
        int diffY = Math.max(0, (bmp.getHeight() / 2) - (bmp.getWidth() / 2));
        int diffX = Math.max(0, (bmp.getWidth() / 2) - (bmp.getHeight() / 2));
        Rect portion = new Rect(diffX, diffY, bmp.getWidth() - diffX, bmp.getHeight() - diffY);
        // The source and destination rectangles scale the cropped square to the thumbnail size.
        c.drawBitmap(bmp, portion, new Rect(0, 0, c.getWidth(), c.getHeight()), new Paint());
        return newBmp;
    }

    /**
     * Draws one bitmap scaled to cover the canvas and centred, caching the matrix until the next
     * setBitmap.
     */
    static class WallpaperDrawable extends Drawable {
        int mIntrinsicWidth;
        int mIntrinsicHeight;
        Matrix mMatrix;
        Bitmap mBitmap;

        WallpaperDrawable() {
        }

        /**
         * A null bitmap keeps the previous sizes and matrix, and draw then paints nothing.
         */
        void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            if (mBitmap != null) {
                mIntrinsicWidth = mBitmap.getWidth();
                mIntrinsicHeight = mBitmap.getHeight();
                // Cleared so the next draw builds a matrix for the new size.
                mMatrix = null;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            if (mBitmap != null) {
                // The matrix comes from the canvas size at the first draw after setBitmap; later
                // size changes reuse it.
                if (mMatrix == null) {
                    // The bitmap isn't scaled to match the view.

                    int vwidth = canvas.getWidth();
                    int vheight = canvas.getHeight();
                    int dwidth = mIntrinsicWidth;
                    int dheight = mIntrinsicHeight;

                    float scale = 1.0f;
                    // Only scales up: a bitmap at least as large as the canvas in both sides stays
                    // at scale 1 and is cropped by centring. For 2000x1000 on 1080x1920, scale is
                    // max(0.54, 1.92), so 1.92.
                    if (dwidth < vwidth || dheight < vheight) {
                        scale = Math.max((float) vwidth / (float) dwidth,
                                (float) vheight / (float) dheight);
                    }

                    // Center the bitmap on the view.

                    float dx = (vwidth - dwidth * scale) * 0.5f + 0.5f;
                    float dy = (vheight - dheight * scale) * 0.5f + 0.5f;

                    mMatrix = new Matrix();
                    mMatrix.setScale(scale, scale);
                    mMatrix.postTranslate((int) dx, (int) dy);
                }

                canvas.drawBitmap(mBitmap, mMatrix, null);
            }
        }

        @Override
        public int getOpacity() {
            // Reported opaque, and the alpha and colour filter setters below have no effect.
            return android.graphics.PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }
    }

    public void setWallpaper(Drawable d) throws IOException {
        WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
        // Requires a BitmapDrawable; any other drawable type fails the cast.
        wm.setBitmap(((BitmapDrawable) d).getBitmap());
    }

    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

        int selected = -1;

        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView mView;

            public ViewHolder(View itemView) {
                super(itemView);
                mView = (ImageView) itemView.findViewById(R.id.ivWallpaper);
            }
        }

        Context c;
        LayoutInflater inflater;
        ArrayList<AdapterItem> entries;

        public ImageAdapter(Context c, ArrayList<AdapterItem> entries) {
            this.c = c;
            inflater = LayoutInflater.from(c);
            // The adapter keeps its own copy, which addImage grows.
            this.entries = new ArrayList<>(entries);
        }

        public AdapterItem get(int position) {
            return entries.get(position);
        }

        /**
         * Inserting at 1 puts the item right after the chooser entry and shifts later items up by
         * one, then checks it.
         */
        public void addImage(Drawable b) {
            entries.add(1, new AdapterItem(b, null));
            notifyItemInserted(1);
            setChecked(1);
        }

        /**
         * With nothing checked, positionChecked is -1 and entries.get throws.
         */
        public Drawable getSelectedImage() {
            AdapterItem item = entries.get(positionChecked);
            // Bundled wallpapers only carry a resource id
            return item.bmp != null ? item.bmp : item.getDrawable();
        }

        int positionChecked = -1;

        /**
         * Both the old and new positions are notified so each row is rebound.
         */
        public void setChecked(int position) {
            if (positionChecked != -1)
                notifyItemChanged(positionChecked);
            positionChecked = position;
            notifyItemChanged(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.fragment_imageentry, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Name-based items carry no thumbnail, so one is built from the idsmall drawable on
            // every bind; this needs the "_small" drawable to exist.
            if (entries.get(position).getBitmap(true) == null) {
                Bitmap bmp = scaleImageBitmap(convertToBitmap(getResources().getDrawable
                        (entries.get(position).idsmall)));
                holder.mView.setImageBitmap(bmp);
            } else
                holder.mView.setImageBitmap(entries.get(position).getBitmap(true));
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }

    /**
     * Either drawable-based (bmp, thumbnail, optional component) or name-based (id, idsmall); id
     * stays 0 for drawable-based items, which WallpaperLoader uses to choose the source.
     */
    public class AdapterItem {
        Drawable bmp;
        Bitmap bmpThumb;
        ComponentName cn;
        int id;
        int idsmall;
        boolean checked = false;

        AdapterItem(Drawable bmp, ComponentName cn) {
            this.bmp = bmp;
            this.cn = cn;
            // Built eagerly, so every drawable-based item holds a thumbnail.
            bmpThumb = scaleImageBitmap(convertToBitmap(bmp));
        }

        AdapterItem(String name) {
            // getIdentifier returns 0 when no drawable with that name exists in this package.
            id = getResources().getIdentifier(name, "drawable", getPackageName());
            idsmall = getResources().getIdentifier(name + "_small", "drawable", getPackageName());
        }

        /**
         * Returns the drawable; the boolean overload below returns a Bitmap.
         */
        public Drawable getBitmap() {
            return bmp;
        }

        public Bitmap getBitmap(boolean small) {
            // The full-size bitmap is converted again on each call; name-based items return null
            // both ways, because bmp and bmpThumb are unset.
            return small ? bmpThumb : convertToBitmap(bmp);
        }

        public Drawable getDrawable() {
            return id != 0 ? getResources().getDrawable(id) : null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                // With RESULT_OK, the returned intent is expected to carry the chosen image's Uri.
                final Uri imageUri = data.getData();
                try (InputStream imageStream = getApplicationContext().getContentResolver().openInputStream
                        (imageUri)) {
                    // The stream is decoded right here, so closing it when the try block ends is
                    // fine.
                    Drawable d = new BitmapDrawable(imageStream);
                    // The picked image is previewed through the WallpaperDrawable, scaled and
                    // centred.
                    wallpaperDrawable.setBitmap(convertToBitmap(d));
                    background.invalidate();
                    animUtils.reveal(setWallpaper);
                    // Inserting and checking the picked image makes the set button apply it.
                    adapter.addImage(d);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads system bar heights by name from the "android" package and turns them into margins,
     * using 0 when a dimension is not found.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setLayouts() {
        Resources res = this.getResources();
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) setWallpaper.getLayoutParams();
        // Pushes the button below the status bar plus Tools.dpToPx(10, ...).
        lp.setMargins(0, (int) Tools.dpToPx(10, getApplicationContext()) + result, 0, 0);
        setWallpaper.setLayoutParams(lp);
        result = 0;
        resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) wallpaperList.getLayoutParams();
        // A bottom margin of the navigation bar's height keeps the list above that bar.
        lp1.setMargins(0, 0, 0, result);
        wallpaperList.setLayoutParams(lp1);
    }
}
