/*
 * Tests RecyclerAdapter alone, over Applications made from bare labels with no installed packages.
 * It covers search filtering, ordered insertion and moving a renamed app. shown lists what getAll
 * returns, which the tests expect to be the filtered, sorted rows.
 */
package com.cybevia.home.adapter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;

import com.cybevia.home.objects.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecyclerAdapterTest {

    static Application app(String label) {
        // Package p.<label> and activity p.<label>.Main, so each label gives its own component.
        return new Application(label, "p." + label, null, new ComponentName("p." + label, "p." + label + ".Main"));
    }

    static RecyclerAdapter adapter(String... labels) {
        List<Application> apps = new ArrayList<>();
        for (String label : labels) {
            apps.add(app(label));
        }
        return new RecyclerAdapter(RuntimeEnvironment.getApplication(), apps, 0, 0);
    }

    static List<String> shown(RecyclerAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (Application a : adapter.getAll()) {
            labels.add(a.getLabel());
        }
        return labels;
    }

    @Test
    public void searchNarrowsWidensAndResetsKeepingTheOrder() {
        RecyclerAdapter adapter = adapter("Apple", "apricot", "Banana", "Cherry", "Grape");
        // Matching ignores case and finds the text anywhere in the label, so AP matches Apple,
        // apricot and Grape. A later, shorter query widens again from the full list. An empty one
        // restores all rows in the original order.
        adapter.search("AP");
        assertEquals(asList("Apple", "apricot", "Grape"), shown(adapter));
        adapter.search("apr");
        assertEquals(asList("apricot"), shown(adapter));
        adapter.search("a");
        assertEquals(asList("Apple", "apricot", "Banana", "Grape"), shown(adapter));
        adapter.search("ch");
        assertEquals(asList("Cherry"), shown(adapter));
        adapter.search("g");
        assertEquals(asList("Grape"), shown(adapter));
        adapter.search("");
        assertEquals(asList("Apple", "apricot", "Banana", "Cherry", "Grape"), shown(adapter));
    }

    @Test
    public void addInsertsInOrderIgnoringCaseAndOnlyOnce() {
        RecyclerAdapter adapter = adapter("apple", "Cat");
        Application banana = app("banana");
        adapter.add(banana, false);
        // A second add of the same app is ignored. New apps go into case-insensitive order, so
        // Aardvark precedes apple and Cat follows banana.
        adapter.add(banana, false);
        adapter.add(app("Zoo"), false);
        adapter.add(app("Aardvark"), false);
        assertEquals(asList("Aardvark", "apple", "banana", "Cat", "Zoo"), shown(adapter));
    }

    @Test
    public void aRenamedAppMovesToItsNewPlace() {
        RecyclerAdapter adapter = adapter("A", "C", "D");
        Application renamed = adapter.get(1);
        Application copy = new Application("E", renamed.getPackageName(), null, renamed.getLaunch());
        // The copy shares C's package and launch component but is labelled E, so the row moves to
        // the end. An app that is not in the list changes nothing.
        adapter.updateApp(copy);
        assertEquals(asList("A", "D", "E"), shown(adapter));
        adapter.updateApp(app("missing"));
        assertEquals(3, adapter.getItemCount());
    }
}
