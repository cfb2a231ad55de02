/*
 * Fills the screen's recycler grid once the base class has laid out the screen. The column count
 * comes from the screen's orientation, raised to the minimum span count when needed. Every cell
 * gets the same gap, sized in dp and converted to pixels. The adapter comes from createAdapter().
 * The grid setup depends on the layout that super.onCreate() puts in place through the
 * setContentView() hook.
 */
package com.mivorio.dev936288.app1073611;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A screen that shows its items in a grid, built from the hooks its subclass answers. */
public abstract class DashboardActivity extends MivorioActivity {

    /**
     * Called once from onCreate; its adapter fills the grid.
     */
    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs the setContentView() hook first, so the recycler view below exists when it is
        // looked up; the layout must give R.id.recycler to a RecyclerView for the cast.
        super.onCreate(savedInstanceState);
        RecyclerView grid = (RecyclerView) findViewById(R.id.recycler);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The orientation's maximum is raised to the minimum when it is smaller: with a minimum of
        // 4 and a portrait maximum of 3, portrait gets 4 columns, while a minimum of 2 keeps 3.
        int spans = Math.max(getLayoutMinSpans(), landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        grid.setLayoutManager(new GridLayoutManager(this, spans));
        // The dp size times the screen density, cut to whole pixels: 8 at density 2.0 gives 16,
        // and 5 at density 1.5 gives 7.
        final int gap = (int) (getDecorationSize() * getResources().getDisplayMetrics().density);
        grid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each side of each cell gets the full gap, so two neighbouring cells are 2 × gap
                // apart, while the grid's outer edge is 1 × gap from its cells.
                outRect.set(gap, gap, gap, gap);
            }
        });
        grid.setAdapter(createAdapter());
    }
}
