/*
 * Robolectric tests of the launcher: each builds MainActivity, reads the titles its list shows,
 * and checks that the Facebook68819 title is listed, that clicking it starts Facebook68819, and
 * that Up from that screen starts MainActivity again and finishes it.
 */
package com.ixteno;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up launcher and
     * list.
     */
    private final MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Takes the list as the first child of the content frame; the cast fails if the layout puts
     * anything else there.
     */
    private final ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);

    private List<String> titles() {
        List<String> titles = new ArrayList<>();

        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(list.getAdapter().getItem(i).toString());

        return titles;
    }

    @Test
    public void listsTheScreensByTitle() {
        assertTrue(titles().contains(launcher.getString(R.string.Facebook68819_activity_title)));
    }

    @Test
    public void tappingATitleOpensItsScreen() {
        // The position is found by title, so the test does not depend on the order of the list.
        int position = titles().indexOf(launcher.getString(R.string.Facebook68819_activity_title));
        list.performItemClick(null, position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Facebook68819.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher() {
        Facebook68819 screen = Robolectric.buildActivity(Facebook68819.class).setup().get();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
