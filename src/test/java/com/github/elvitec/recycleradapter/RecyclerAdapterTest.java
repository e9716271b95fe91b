/*
 * Builds an anonymous RecyclerAdapter over two strings, adds one header and one footer view, and
 * lays it out in a real RecyclerView under Robolectric. It then checks that adapter positions run
 * header, items, footer. It also checks that getViewHolderType reports 0, 1 and 2 for them, and
 * that getRelativePosition turns an absolute position into an index within its group.
 */
package com.github.elvitec.recycleradapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class RecyclerAdapterTest {

    @Test
    public void headerItemsAndFooterTakeTheirPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> items = Arrays.asList("a", "b");
        RecyclerAdapter adapter = new RecyclerAdapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
                // Only the subclass's own rows reach this factory, and they arrive as view type 0
                // even though the adapter reports them as type 1.
                assertEquals(0, viewType);
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
            }

            @Override
            public int getItemCountCompat() {
                return items.size();
            }
        };
        View header = new View(activity);
        View footer = new View(activity);
        adapter.addHeader(header);
        adapter.addFooter(footer);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        // Without an exact measure and layout pass the layout manager binds no rows and
        // findViewHolderForAdapterPosition returns null; the test relies on 800 pixels being tall
        // enough for all four rows to be bound.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);

        assertEquals(4, adapter.getItemCount());
        RecyclerView.ViewHolder first = recyclerView.findViewHolderForAdapterPosition(0);
        assertSame(header, first.itemView);
        assertEquals(0, adapter.getViewHolderType(first));
        for (int i = 0; i < items.size(); i++) {
            RecyclerView.ViewHolder item = recyclerView.findViewHolderForAdapterPosition(i + 1);
            assertEquals(1, adapter.getViewHolderType(item));
            // Adapter position i + 1 maps back to item i, e.g. position 2 gives relative 1 and the
            // text b.
            assertEquals(i, adapter.getRelativePosition(1, item));
            assertEquals(items.get(i), ((TextView) item.itemView).getText().toString());
        }
        RecyclerView.ViewHolder last = recyclerView.findViewHolderForAdapterPosition(3);
        assertSame(footer, last.itemView);
        assertEquals(2, adapter.getViewHolderType(last));
        // The footer sits at adapter position 3, after the header and two items, yet is index 0
        // within its own group.
        assertEquals(0, adapter.getRelativePosition(2, last));
    }
}
