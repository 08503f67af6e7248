/*
 * Adds only a left gap. A view being removed reports NO_POSITION (-1) and so, like position 0,
 * gets no gap.
 */
package widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.xx.playback.R;

/** Puts week_item_space before every day button but the first. */
public class WeekItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(position > 0
                ? view.getResources().getDimensionPixelSize(R.dimen.week_item_space) : 0, 0, 0, 0);
    }
}
