/*
 * Tests the Events queue's ordering and how an Application's label follows what DBHelper stores.
 */
package com.cybevia.home.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.cybevia.home.handlers.DBHelper;
import com.cybevia.home.handlers.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

    @Test
    public void queuedEventsComeOldestFirstAndARepeatMovesToTheEnd() {
        Events events = new Events();
        events.addOrMoveToEnd("added", "a");
        events.addOrMoveToEnd("removed", "b");
        events.addOrMoveToEnd("added", "a");
        events.addOrMoveToEnd("removed", "a");
        // Worked through: the repeated (added, a) moves behind (removed, b). (removed, a) differs
        // in type, so it is a new entry, giving three.
        assertEquals(3, events.size());
        assertTrue(events.getNext().compare(new Event("removed", "b")));
        assertTrue(events.getNext().compare(new Event("added", "a")));
        assertTrue(events.getNext().compare(new Event("removed", "a")));
        assertNull(events.getNext());
    }

    @Test
    public void aStoredLabelShowsAndAnEmptyOneShowsTheOriginal() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        Application app = new Application("Mail", "p.mail", null, new ComponentName("p.mail", "p.mail.Main"));
        // With no stored label, loadLabel reports false and the given label stays.
        assertFalse(app.loadLabel(db));
        assertEquals("Mail", app.getLabel());

        db.setLabel(app, "Post");
        // A stored label replaces the shown one while getOrigLabel keeps the given one.
        assertTrue(app.checkIfLabelChanged(db));
        assertEquals("Post", app.getLabel());
        assertEquals("Mail", app.getOrigLabel());

        db.setLabel(app, "");
        // An empty stored label restores the original one; checkIfLabelChanged still reports true
        // on the repeated call.
        assertTrue(app.checkIfLabelChanged(db));
        assertEquals("Mail", app.getLabel());
        assertTrue(app.checkIfLabelChanged(db));
    }
}
