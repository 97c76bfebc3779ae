/*
 * Tests Theme over the icon pack's resources: what its appfilter maps, the scale and the back,
 * mask and upon images, and the sizes of themed icons. It then checks that standard or a missing
 * pack leaves icons alone.
 */
package com.cybevia.home.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cybevia.home.StandIns;
import com.cybevia.home.handlers.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    Context app = RuntimeEnvironment.getApplication();
    /**
     * A 48-pixel bitmap icon that the Theme's results are compared with.
     */
    Drawable plain = new BitmapDrawable(app.getResources(), StandIns.bitmap(0xFF00FF00));

    @Test
    public void appfilterMapsComponentsAndGivesScaleBackMaskAndUpon() {
        StandIns.installIconPack();
        Theme theme = new Theme(StandIns.ICON_PACK, app);

        // Keys take the ComponentInfo{package/class} form, and the pack maps only Mail.
        assertEquals("mail", theme.themeRes.get("ComponentInfo{stub.app.mail/stub.app.mail.Main}"));
        assertEquals(1, theme.themeRes.size());
        assertEquals(0.5f, theme.scaleFactor, 0);
        assertEquals(1, theme.iconBack.length);
        assertNotNull(theme.iconBack[0]);
        assertNotNull(theme.iconMask);
        assertNotNull(theme.iconUpon);
        Drawable mapped = theme.getThemedIcon(Application.createComponentName("stub.app.mail", "stub.app.mail.Main"), plain);
        // A mapped icon comes back 64 wide; an unmapped one is redrawn at the theme's iconSize.
        assertEquals(64, ((BitmapDrawable) mapped).getBitmap().getWidth());
        assertEquals(theme.iconSize, ((BitmapDrawable) theme.getThemedIcon("ComponentInfo{a/a.B}", plain)).getBitmap().getWidth());
    }

    @Test
    public void standardOrAMissingPackLeavesIconsUntouched() {
        // assertSame: the very drawable passed in is returned.
        assertSame(plain, new Theme("standard", app).getThemedIcon("ComponentInfo{a/a.B}", plain));

        // With the missing pack stored as the theme, building it sets themeExist false, hands
        // icons back as they are and resets the stored theme to standard.
        new Prefs(app).setTheme("stub.gone");
        Theme missing = new Theme("stub.gone", app);
        assertFalse(missing.themeExist);
        assertSame(plain, missing.getThemedIcon("ComponentInfo{a/a.B}", plain));
        assertEquals("standard", new Prefs(app).getTheme());
    }
}
