/*
 * Turns a cursor into fixed-ratio tiles. swapCursor installs the rows and redraws the list.
 * onCreateViewHolder builds a tile that sets its own height from its width, and onBindViewHolder
 * moves the cursor to the row and hands it to the activity's binder. With no cursor the list is
 * empty.
 */
package com.mivorio.dev803101.app939356;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Lists the rows of a cursor as tiles (R.layout.youtube_item) whose height follows their width
 * at the given ratio ("width:height", e.g. "16:9"). Each row is bound by the activity's
 * {@link ItemBindingUtils}.
 */
public class AspectRatioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final MivorioActivity activity;
    private final int ratioWidth;
    private final int ratioHeight;
    private Cursor cursor;

    public AspectRatioAdapter(MivorioActivity activity, String ratio) {
        this.activity = activity;
        // A ratio without ':' or with a part that is not a number throws here, in the constructor;
        // a zero width makes every tile measurement divide by zero.
        String[] parts = ratio.split(":");
        ratioWidth = Integer.parseInt(parts[0]);
        ratioHeight = Integer.parseInt(parts[1]);
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout tile = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Integer math: a tile 320 px wide at 16:9 gets 320 * 9 / 16 = 180 px.
                int height = MeasureSpec.getSize(widthMeasureSpec) * ratioHeight / ratioWidth;
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        tile.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(activity).inflate(R.layout.youtube_item, tile, true);
        return new RecyclerView.ViewHolder(tile) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The binder reads the cursor's current row, so the cursor must be moved to it first.
        cursor.moveToPosition(position);
        activity.getItemBindingUtils().bindItem(activity, holder.itemView, cursor);
    }
}
