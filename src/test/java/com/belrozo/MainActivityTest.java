/*
 * Builds MainActivity through its whole lifecycle, then checks that the content view holds exactly
 * one child from its layout and that creating the options menu returns true.
 */
package com.belrozo;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsLayoutAndInflatesMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }
}
