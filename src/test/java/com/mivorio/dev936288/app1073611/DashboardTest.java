package com.mivorio.dev936288.app1073611;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void showsOneItemPerScreenAndTapStartsIt() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        assertEquals("Audio", dashboard.getTitle().toString());
        RecyclerView grid = dashboard.findViewById(R.id.recycler);
        assertEquals(4, grid.getAdapter().getItemCount());
        RecyclerView.ViewHolder third = grid.findViewHolderForAdapterPosition(2);
        assertEquals("Radio Playlist", ((TextView) third.itemView.findViewById(R.id.item_title)).getText().toString());

        NavigationState.active = true;
        third.itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("com.mivorio.dev936288.app1073611.Audio628486", started.getComponent().getClassName());
        assertFalse(NavigationState.active);
    }

    @Test
    public void tapPastTheClassArrayStartsNothing() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        dashboard.onItemClick(null, 4, 4, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
