/*
 * Checks the dashboard: its grid of one tile per audio screen, what a tap starts, how a tile image
 * keeps a 16:9 shape in both orientations, and how the aspect-ratio image view behaves when its
 * ratio parent is not an ancestor. Each test builds a fresh Dashboard_000 with Robolectric and
 * inspects its views or the next activity it started.
 */
package com.mivorio.dev936288.app1073611;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // Four tiles, one per screen in the class array; position 2 is the third, "Radio
        // Playlist".
        assertEquals(4, grid.getAdapter().getItemCount());
        RecyclerView.ViewHolder third = grid.findViewHolderForAdapterPosition(2);
        assertEquals("Radio Playlist", ((TextView) third.itemView.findViewById(R.id.item_title)).getText().toString());

        // Set beforehand so the test can see that the tap clears it.
        NavigationState.active = true;
        third.itemView.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // The tile's position picks Audio628486 from the class array.
        assertEquals("com.mivorio.dev936288.app1073611.Audio628486", started.getComponent().getClassName());
        assertFalse(NavigationState.active);
    }

    @Test
    public void itemImageFillsItsTileAtTheDashboards16To9() {
        // The same screen size in portrait and in landscape; in either one, the image must fill
        // the tile's inner width and be 9/16 of that in height.
        for (String screen : new String[]{"w411dp-h891dp-port", "w891dp-h411dp-land"}) {
            RuntimeEnvironment.setQualifiers(screen);
            RecyclerView grid = Robolectric.buildActivity(Dashboard_000.class).setup().get().findViewById(R.id.recycler);
            View tile = grid.findViewHolderForAdapterPosition(0).itemView;
            ImageView image = tile.findViewById(R.id.item_image);
            // A square picture too keeps the tile's 16:9.
            ShapeDrawable square = new ShapeDrawable();
            // A 400 by 400 drawable would make a square if the view followed its drawable instead
            // of the ratio.
            square.setIntrinsicWidth(400);
            square.setIntrinsicHeight(400);
            image.setImageDrawable(square);
            // Measures and lays out again at the grid's current size, so the new drawable is taken
            // into account.
            grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
            grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
            assertEquals(screen, tile.getWidth() - tile.getPaddingLeft() - tile.getPaddingRight(), image.getWidth());
            // Allows 1 px for rounding: a width of 1000 expects 562.5.
            assertEquals(screen, image.getWidth() * 9 / 16.0, image.getHeight(), 1);
        }
    }

    @Test
    public void tapWithSharedElementTransitionsHandsTheTilesViewsOn() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // With the flag on, the tap must start the screen through startActivityForResult with
        // scene-transition options.
        dashboard.sharedElementTransitionsEnabled = true;
        RecyclerView grid = dashboard.findViewById(R.id.recycler);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Bundle options = shadowOf(dashboard).getNextStartedActivityForResult().options;
        assertEquals(ActivityOptions.ANIM_SCENE_TRANSITION, options.getInt("android:activity.animType"));
    }

    @Test
    public void imageWhoseRatioParentIsNoAncestorKeepsItsMeasure() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // ratioParent names the recycler, which is no ancestor of a view added to the content
        // frame. widthRatio 0.5 then has no effect, and the view keeps the full width it was
        // measured at.
        AspectRatioImageView image = new AspectRatioImageView(dashboard, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        ViewGroup content = dashboard.findViewById(android.R.id.content);
        content.addView(image);
        View root = dashboard.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        assertEquals(content.getMeasuredWidth(), image.getMeasuredWidth());
    }

    @Test
    public void tapPastTheClassArrayStartsNothing() {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Position 4 is one past the last of the four tiles; the click must start nothing rather
        // than throw.
        dashboard.onItemClick(null, 4, 4, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
