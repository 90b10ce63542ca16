/*
 * Checks three pieces inside a blank Activity: ColumnGridLayoutManager's span count as its
 * RecyclerView's width changes, DetachingRecyclerView releasing its adapter when removed from its
 * parent, and the decode format Glide is built with.
 */
package com.ixlerel.dev470543.app678250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ListViewsAndGlideTest {

    @Test
    @Config(qualifiers = "w400dp-h700dp-xhdpi")
    public void gridWidensSpanCountToTheListWidth() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Never laid out, this list has zero width, and the manager keeps the span count of 2 it
        // was built with.
        RecyclerView notLaidOut = new RecyclerView(activity);
        ColumnGridLayoutManager waiting = new ColumnGridLayoutManager(activity, 2);
        notLaidOut.setLayoutManager(waiting);
        activity.setContentView(notLaidOut);
        assertEquals(2, waiting.getSpanCount());

        RecyclerView list = new RecyclerView(activity);
        // Given a 2160 px width before its manager is set and it is attached; by then the count
        // has grown from 2 to 5.
        list.layout(0, 0, 2160, 1200);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        activity.setContentView(list);
        assertEquals(5, grid.getSpanCount());

        // Attached again, the list gets the same count.
        activity.setContentView(notLaidOut);
        // Laid out again at the same width while detached, so re-attaching must give 5 again
        // rather than a different count.
        list.layout(0, 0, 2160, 1200);
        activity.setContentView(list);
        assertEquals(5, grid.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // While attached the adapter stays set; removing the view from its parent clears it.
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Glide glide = Glide.get(context);
        // Glide keeps its decode format in a private field, so it is read by reflection from the
        // instance Glide.get built with the app's configuration.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
