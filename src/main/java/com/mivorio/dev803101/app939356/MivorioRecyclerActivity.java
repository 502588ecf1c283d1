/*
 * Builds the grid after MivorioActivity.onCreate has set the layout. It picks the column count
 * from the configuration, finds R.id.list, optionally adds even spacing and attaches the adapter
 * from createAdapter. swapCursor casts that adapter to AspectRatioAdapter, so createAdapter must
 * return one for cursors to reach the list.
 */
package com.mivorio.dev803101.app939356;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose layout holds a list (R.id.list), shown as a grid: as many columns of at least
 * {@link #getLayoutMinSpanSize()} dp as the screen width holds, no fewer than
 * {@link #getLayoutColumns()} and no more than the orientation's maximum.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutMinSpans();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** 1: items are spaced {@link #getDecorationSize()} dp apart. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract RecyclerView.Adapter createAdapter();

    /** Hands the cursor to the list's adapter; the old cursor belongs to its loader. */
    protected void swapCursor(Cursor cursor) {
        ((AspectRatioAdapter) adapter).swapCursor(cursor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the layout first, so R.id.list exists for the lookup below.
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Example: a screen 411 dp wide with 180 dp tiles gives 2 columns. The count is raised to
        // at least getLayoutColumns and then capped by maxSpans, so the cap wins when the two
        // conflict.
        int spans = Math.min(Math.max((int) (config.screenWidthDp / getLayoutMinSpanSize()), getLayoutColumns()), maxSpans);

        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, spans));
        // Example: 8 dp at density 2 is 16 px, which gives 8 px on each side and 16 px between
        // items, but only 8 px at the list's outer edges; an odd pixel count loses one pixel to
        // the division.
        if (getDecorationType() == 1) {
            // half the spacing on each side of an item makes the full spacing between two items
            final int half = DisplayUtils.dpToPx(this, getDecorationSize()) / 2;
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(half, half, half, half);
                }
            });
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }
}
