package com.evronor.lautaru;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio74881Test {
    @Test
    public void launcherActivityStarts() {
        Radio74881 activity = Robolectric.buildActivity(Radio74881.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
