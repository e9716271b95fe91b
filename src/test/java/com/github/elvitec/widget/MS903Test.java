/*
 * Under Robolectric, drives MS903 through loading, reload and empty states, with and without
 * custom views. It checks that its two original children come back with the visibility each had,
 * and that a custom view passed for a state is detached when another replaces it.
 */
package com.github.elvitec.widget;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MS903Test {

    @Test
    public void stateViewsReplaceEachOtherAndGiveBackTheContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MS903 ms903 = new MS903(activity);
        View list = new View(activity), hidden = new View(activity);
        // Starting one child as GONE shows whether dismissing restores each child's own visibility
        // rather than showing every child.
        hidden.setVisibility(View.GONE);
        ms903.addView(list);
        ms903.addView(hidden);

        // Loading turns into reload without a dismiss, as a failed request does; then a later empty state.
        ms903.showLoading();
        ms903.showReload();
        ms903.dismissReload();
        ms903.showEmpty();
        ms903.dismissEmpty();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, hidden.getVisibility());

        // A second custom view takes the place of the first.
        View first = new View(activity), second = new View(activity);
        ms903.showLoading(first);
        ms903.showLoading(second);
        assertNull(first.getParent());
        ms903.showEmpty(first);
        ms903.showEmpty(second);
        assertNull(first.getParent());
        ms903.dismissEmpty();
        // Only list and hidden remain, so the custom views are gone.
        assertEquals(2, ms903.getChildCount());
        assertEquals(View.GONE, hidden.getVisibility());
    }
}
