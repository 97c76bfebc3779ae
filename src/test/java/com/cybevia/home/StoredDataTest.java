/*
 * Checks what DBHelper keeps across schema versions and through its store calls. Two tests write
 * an apps table by hand at an older version, start home over it and compare both lists. The third
 * round-trips labels, favourites and icons through DBHelper directly. Background work is paused
 * before each test because home() settles it.
 */
package com.cybevia.home;

import static com.cybevia.home.Screens.home;
import static com.cybevia.home.Screens.labels;
import static com.cybevia.home.Screens.list;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.database.sqlite.SQLiteDatabase;

import com.cybevia.home.activities.Launcher3;
import com.cybevia.home.handlers.DBHelper;
import com.cybevia.home.handlers.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StoredDataTest {
    Application app = RuntimeEnvironment.getApplication();
    com.cybevia.home.objects.Application mail = new com.cybevia.home.objects.Application("Mail", "stub.app.mail", null,
            new ComponentName("stub.app.mail", "stub.app.mail.Main"));

    @Before
    public void installApps() {
        StandIns.pauseBackground();
        StandIns.installApps();
    }

    /**
     * A database as the given schema version left it, with Mail renamed to Post and a favourite.
     */
    private void oldDatabase(int version) {
        File file = app.getDatabasePath(DBHelper.DATABASE_NAME);
        // The databases directory may not exist yet in a fresh test, so it is made before the file
        // is opened.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE apps (pname TEXT, aname TEXT, favorite INTEGER, launched INTEGER, label TEXT)");
        // One row for Mail's Main activity, marked favourite, launched 7 and labelled Post, in the
        // column order of the table above.
        db.execSQL("INSERT INTO apps VALUES (?, ?, 1, 7, 'Post')", new Object[]{"stub.app.mail", "stub.app.mail.Main"});
        // The version that DBHelper finds when it opens the file decides which upgrade path it
        // takes.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void anUpgradeFromSchemaTwoKeepsLabelsAndFavourites() {
        oldDatabase(2);
        new Prefs(app).firstlaunch();

        Launcher3 launcher = home().get();

        // From version 2 the row survives: Mail shows as Post, sorted ignoring case, and stays the
        // only favourite.
        assertEquals(asList("camera", "Notes", "Post", "Settings"), labels(list(launcher, 1)));
        assertEquals(asList("Post"), labels(list(launcher, 0)));
    }

    @Test
    public void anOlderSchemaStartsAfreshAndSeedsTheFavouritesAgain() {
        oldDatabase(1);
        new Prefs(app).firstlaunch();

        Launcher3 launcher = home().get();

        // From version 1 the old row is gone: Mail keeps its own name and only Settings is a
        // favourite again.
        assertEquals(asList("camera", "Mail", "Notes", "Settings"), labels(list(launcher, 1)));
        assertEquals(asList("Settings"), labels(list(launcher, 0)));
    }

    @Test
    public void labelsFavouritesAndIconsRoundTrip() {
        DBHelper db = new DBHelper(app);
        // An app with no stored label reads back as an empty string, not null.
        assertEquals("", db.checkLabelFor(mail));
        db.setLabel(mail, "Post");
        assertEquals("Post", db.checkLabelFor(mail));

        assertFalse(db.checkIfFavorite(mail));
        db.setFavorite(mail, true);
        assertTrue(db.checkIfFavorite(mail));
        db.removeAllFavorites();
        assertFalse(db.checkIfFavorite(mail));

        assertNull(db.getBitmapFor(mail));
        db.setBitmapFor(StandIns.bitmap(0xFF123456), mail);
        assertNotNull(db.getBitmapFor(mail));
        db.removeAllIcons();
        assertNull(db.getBitmapFor(mail));
        db.setBitmapFor(StandIns.bitmap(0xFF123456), mail);
        // Storing a null bitmap clears a stored icon.
        db.setBitmapFor(null, mail);
        assertNull(db.getBitmapFor(mail));
    }
}
