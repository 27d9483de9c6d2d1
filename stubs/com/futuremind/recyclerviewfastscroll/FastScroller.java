// Replacement for the fast scroller library's FastScroller: a layout view beside a RecyclerView.
// Dragging it scrolls the list to the position at the touch's share of the view's height and shows
// that position's section title in a bubble, which goes when the finger lifts.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Unlike the library's view, which draws a drag handle and moves it as the list scrolls, this stub
 * has no handle and ignores the list's own scrolling. It reacts only to touches and shows just the
 * section bubble.
 */
public class FastScroller extends FrameLayout {
    private final TextView bubble;
    private RecyclerView recyclerView;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubble = new TextView(context);
        bubble.setTextColor(Color.WHITE);
        bubble.setBackgroundColor(0xCC444444);
        bubble.setPadding(16, 8, 16, 8);
        bubble.setVisibility(INVISIBLE);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RecyclerView.Adapter<?> adapter = recyclerView == null ? null : recyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            int position = Math.min(adapter.getItemCount() - 1, (int) (fraction * adapter.getItemCount()));
            recyclerView.scrollToPosition(position);
            if (adapter instanceof SectionTitleProvider) {
                bubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
                bubble.setTranslationY(fraction * Math.max(0, getHeight() - bubble.getHeight()));
                bubble.setVisibility(VISIBLE);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            bubble.setVisibility(INVISIBLE);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
