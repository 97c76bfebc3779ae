/*
 * Applies an icon pack, found by its package name, to launcher icons. The constructor loads the
 * pack's resources, then setMap reads its appfilter into a component-to-drawable map plus back,
 * mask and upon bitmaps and a scale, and setupPaint prepares the paints createIcon needs.
 * getThemedIcon returns the pack's own drawable for a mapped component and otherwise composes one
 * in createIcon. With the standard theme, or when the package is missing, icons pass through
 * unchanged.
 */
package com.cybevia.home.objects;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cybevia.home.activities.Launcher3;
import com.cybevia.home.handlers.L;
import com.cybevia.home.handlers.Prefs;
import com.cybevia.home.handlers.Tools;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 홈 런처에 보이는 앱들의 아이콘을 조절해 준다.
 */

public class Theme {
    /**
     * Keys are component strings in the form built by Application.createComponentName; values are
     * drawable names inside the theme package.
     */
    HashMap<String, String> themeRes;
    Bitmap iconMask;
    /**
     * Holds one slot per iconback attribute; a slot stays null when its name does not resolve.
     */
    Bitmap[] iconBack;

    Bitmap iconUpon;
    Context c;
    /**
     * maskp uses DST_OUT, so wherever the mask is opaque it erases the icon beneath.
     */
    Paint maskp, p, origP;
    PackageManager pm;
    Resources res;
    String themeName;
    /**
     * Becomes true only after the theme's resources load; getThemedIcon requires it.
     */
    boolean themeExist = false;
    /**
     * Base icon size in dp, scaled by iconScale into pixels.
     */
    public static final int ICON_STANDARD = 60;
    int iconSize = 0;
    float iconScale = 1.0f;
    /**
     * Read from the appfilter scale element; it is the share of iconSize that the original icon
     * fills in createIcon.
     */
    float scaleFactor = 1.0f;

    public Theme(String themeName, Context c) {
        this.themeName = themeName;
        // A null name falls back to the theme saved in preferences.
        if (themeName == null) {
            themeName = new Prefs(c).getTheme();
            this.themeName = themeName;
        }
        L.i("New Theme with themename: " + themeName);
        this.c = c;

        setIconSize(1.0f);

        themeRes = new HashMap<>();

        // For the standard theme, no package lookup happens and themeExist stays false.
        if (!themeName.equals(Launcher3.STANDARD_THEME)) {

            pm = c.getPackageManager();

            try {
                res = pm.getResourcesForApplication(themeName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Resets the saved preference to the standard theme; this instance goes on with
                // res null, so it themes nothing.
                new Prefs(c).setTheme(Launcher3.STANDARD_THEME);
            }

            if (res != null) {
                themeExist = true;
                setMap();
                setupPaint();
            } else
                L.i("No resources found");
        }
    }

    /**
     * Result is truncated to int, e.g. multiplier 1.5 with dpToPx giving 120 yields 180.
     */
    public void setIconSize(float multiplier) {
        // Only icons created after this call use the new size, since createIcon reads iconSize
        // when it runs.
        iconScale = multiplier;
        iconSize = (int) (iconScale * Tools.dpToPx(ICON_STANDARD, c));
    }

    public void setMap() {
        themeRes = new HashMap<>();
        try {
            XmlResourceParser xrp = null;
            XmlPullParser xpp = null;
            InputStream raw = null;
            // A compiled res/xml/appfilter is tried first; an id of 0 means there is none, so
            // assets/appfilter.xml is read with a plain pull parser instead.
            int n = res.getIdentifier("appfilter", "xml", themeName);
            if (n != 0) {
                xrp = res.getXml(n);
                System.out.println(n);
            } else {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);
                xpp = factory.newPullParser();
                raw = res.getAssets().open("appfilter.xml");
                xpp.setInput(raw, null);
            }

            // Both loops read the same tags. item adds a map entry; scale, iconmask and iconupon
            // use their first attribute; iconback resolves every attribute as a drawable name.
            if (n != 0)
            {
                while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                        // Each tag is parsed in its own try, so one bad tag, such as a non-numeric
                        // scale, is logged and parsing goes on.
                        try {
                            switch (xrp.getName()) {
                                case "item":
                                    // If a component appears twice, the later item replaces the
                                    // earlier one.
                                    themeRes.put(xrp.getAttributeValue(null, "component"), xrp.getAttributeValue(null, "drawable"));
                                    break;
                                case "scale":
                                    scaleFactor = Float.parseFloat(xrp.getAttributeValue(0));
                                    break;
                                case "iconback":
                                    // The array length equals the attribute count, so an iconback
                                    // with two names gives two slots.
                                    iconBack = new Bitmap[xrp.getAttributeCount()];
                                    for (int i = 0; i < xrp.getAttributeCount(); i++) {
                                        int id = res.getIdentifier(xrp.getAttributeValue(i), "drawable", themeName);
                                        if (id != 0)
                                            iconBack[i] = BitmapFactory.decodeResource(res, id);
                                    }
                                    break;

                                case "iconmask":
                                    int id = res.getIdentifier(xrp.getAttributeValue(0), "drawable", themeName);
                                    if (id != 0)
                                        iconMask = BitmapFactory.decodeResource(res, id);
                                    break;

                                case "iconupon":
                                    id = res.getIdentifier(xrp.getAttributeValue(0), "drawable", themeName);
                                    if (id != 0)
                                        iconUpon = BitmapFactory.decodeResource(res, id);
                                    break;

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    xrp.next();
                }
                xrp.close();
            }
            else {
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        try {
                            switch (xpp.getName()) {
                                case "item":
                                    themeRes.put(xpp.getAttributeValue(null, "component"), xpp.getAttributeValue(null, "drawable"));
                                    break;
                                case "scale":
                                    scaleFactor = Float.parseFloat(xpp.getAttributeValue(0));
                                    break;
                                case "iconback":
                                    iconBack = new Bitmap[xpp.getAttributeCount()];
                                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                        int id = res.getIdentifier(xpp.getAttributeValue(i), "drawable", themeName);
                                        if (id != 0)
                                            iconBack[i] = BitmapFactory.decodeResource(res, id);
                                    }
                                    break;

                                case "iconmask":
                                    int id = res.getIdentifier(xpp.getAttributeValue(0), "drawable", themeName);
                                    if (id != 0)
                                        iconMask = BitmapFactory.decodeResource(res, id);
                                    break;

                                case "iconupon":
                                    id = res.getIdentifier(xpp.getAttributeValue(0), "drawable", themeName);
                                    if (id != 0)
                                        iconUpon = BitmapFactory.decodeResource(res, id);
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

    /**
     * A mapped component whose drawable resolves gets the pack's drawable; unmapped components and
     * unresolved names get a composed icon instead.
     */
    public Drawable getThemedIcon(String componentName, Drawable icon) {
        if (!themeName.equals(Launcher3.STANDARD_THEME)) {
            if (themeExist && res != null) {
                if (themeRes.containsKey(componentName)) {
                        int id = res.getIdentifier(themeRes.get(componentName), "drawable", themeName);
                        if (id != 0)
                            icon = Tools.getDrawable(res, c, id);
                        else
                            icon = createIcon(icon);
                } else {
                    icon = createIcon(icon);
                }
            }
        }
        return icon;
    }

    public void setupPaint() {

        // p draws the back, the upon layer and the composite; origP draws the original icon.
        p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAntiAlias(true);

        origP = new Paint(Paint.FILTER_BITMAP_FLAG);
        origP.setAntiAlias(true);

        maskp = new Paint(Paint.FILTER_BITMAP_FLAG);
        maskp.setAntiAlias(true);
        maskp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Layers, bottom to top: a random back, the centred original cut by the mask, then iconUpon.
     * The result is iconSize square.
     */
    public Drawable createIcon(Drawable icon) {

        // Rasterizes the icon at its intrinsic size; setBounds is needed so that draw fills the
        // whole bitmap.
        Bitmap orig = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        Canvas can = new Canvas(orig);
        icon.draw(can);

        Bitmap scaledOrig = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Bitmap scaledBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);

        if (iconBack != null) {
            // With a single back the index stays 0, and no Random is made.
            int random = 0;
            if (iconBack.length > 1)
                random = new Random().nextInt(iconBack.length);

            if (iconBack[random] != null)
                canvas.drawBitmap(iconBack[random], Tools.getResizedMatrix(iconBack[random], iconSize, iconSize), p);
        }

        Canvas origCanv = new Canvas(scaledOrig);
        // Scaled and then centred: offset = w - o/2 - w/2 = (w - o)/2. E.g. iconSize 180 and
        // scaleFactor 0.8 give o = 144 and offset 18.
        orig = Tools.getResizedBitmap(orig, (int) (iconSize * scaleFactor), (int) (iconSize * scaleFactor)); // iconSize로 resize하되, scaleFactor값이 있을 경우
        // 그 값에 iconSize를 곱해줌.
        origCanv.drawBitmap(orig, scaledOrig.getWidth() - orig.getWidth() / 2 - scaledOrig.getWidth() / 2,  /* 원본 아이콘을 캔버스 가운데에 놓음*/
                scaledOrig.getWidth() - orig.getWidth() / 2 - scaledOrig.getWidth() / 2, origP);

        // The mask is drawn only on scaledOrig, so it cuts the original icon but never the back,
        // which sits on the other canvas.
        if (iconMask != null) {
            origCanv.drawBitmap(iconMask, Tools.getResizedMatrix(iconMask, iconSize, iconSize), maskp);
        }

        if (iconBack != null) {
            canvas.drawBitmap(Tools.getResizedBitmap(scaledOrig, iconSize, iconSize), 0, 0, p); // if 아이콘 배경이 있을 경우에는, 원본을
            // 아이콘 크기로 리사이즈한 후 배경 위에 위치시.
        } else
            canvas.drawBitmap(Tools.getResizedBitmap(scaledOrig, iconSize, iconSize), 0, 0, p);

        // The upon layer is drawn last, scaled to iconSize over the whole composite.
        if (iconUpon != null)
            canvas.drawBitmap(iconUpon, Tools.getResizedMatrix(iconUpon, iconSize, iconSize), p);

        return new BitmapDrawable(c.getResources(), scaledBitmap);
    }

    /**
     * Returns -1 when no package with the theme's name is installed.
     */
    public int getVersionCode(PackageManager pm) {
        int versionCode = -1;
        try {
            versionCode = pm.getPackageInfo(themeName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            L.i(e.toString());
        }

        return versionCode;
    }

    /**
     * True when the given app is the theme package itself.
     */
    public boolean isTheme(Application app) {
        return themeName.equals(app.getPackageName());
    }

    public String getThemeName() {
        return themeName;
    }
}
