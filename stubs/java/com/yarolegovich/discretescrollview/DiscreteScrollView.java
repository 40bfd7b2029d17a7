// Stand-in for the discrete-scrollview library's DiscreteScrollView: a RecyclerView that shows one item at a time, snapped to the centre.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {
    private final LinearLayoutManager layoutManager;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<OnItemChangedListener<ViewHolder>> itemChangedListeners = new ArrayList<>();
    private ScaleTransformer itemTransformer;
    private int offscreenItems;
    private int currentItem = NO_POSITION;
    /** The position that scrollToPosition asked for, centred at the next layout. */
    private int pendingItem = NO_POSITION;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Items are laid out by a LinearLayoutManager with a PagerSnapHelper, where the library
        // uses a layout manager of its own.
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false) {
            @Override
            protected void calculateExtraLayoutSpace(State state, int[] extraLayoutSpace) {
                // Keeps offscreenItems items laid out beyond each edge.
                View child = getChildAt(0);
                int itemSize = child == null ? 0 : getOrientation() == HORIZONTAL ? child.getWidth() : child.getHeight();
                extraLayoutSpace[0] = itemSize * offscreenItems;
                extraLayoutSpace[1] = itemSize * offscreenItems;
            }
        };
        setLayoutManager(layoutManager);
        addItemDecoration(new EndsCentring());
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    updateCurrentItem();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                transformItems();
            }
        });
    }

    public void setOrientation(DSVOrientation orientation) {
        layoutManager.setOrientation(orientation.recyclerViewOrientation);
    }

    public void setOffscreenItems(int items) {
        offscreenItems = items;
        requestLayout();
    }

    public void setOverScrollEnabled(boolean enabled) {
        setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    /**
     * Accepts only a ScaleTransformer, where the library's setter takes any
     * DiscreteScrollItemTransformer.
     */
    public void setItemTransformer(ScaleTransformer transformer) {
        itemTransformer = transformer;
        transformItems();
    }

    @SuppressWarnings("unchecked")
    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        itemChangedListeners.add((OnItemChangedListener<ViewHolder>) listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingItem = position;
        super.scrollToPosition(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getScrollState() != SCROLL_STATE_IDLE) {
            return;
        }
        View target = pendingItem != NO_POSITION
                ? layoutManager.findViewByPosition(pendingItem) : snapHelper.findSnapView(layoutManager);
        if (target != null) {
            pendingItem = NO_POSITION;
            int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, target);
            if (distance[0] != 0 || distance[1] != 0) {
                scrollBy(distance[0], distance[1]);
            }
        }
        transformItems();
        updateCurrentItem();
    }

    private void updateCurrentItem() {
        View view = snapHelper.findSnapView(layoutManager);
        int position = view == null ? NO_POSITION : getChildAdapterPosition(view);
        if (position == NO_POSITION || position == currentItem) {
            return;
        }
        currentItem = position;
        ViewHolder holder = getChildViewHolder(view);
        for (OnItemChangedListener<ViewHolder> listener : new ArrayList<>(itemChangedListeners)) {
            listener.onCurrentItemChanged(holder, position);
        }
    }

    private void transformItems() {
        if (itemTransformer == null) {
            return;
        }
        boolean horizontal = layoutManager.getOrientation() == HORIZONTAL;
        float centre = (horizontal ? getWidth() : getHeight()) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCentre = horizontal ? (child.getLeft() + child.getRight()) / 2f : (child.getTop() + child.getBottom()) / 2f;
            int size = horizontal ? child.getWidth() : child.getHeight();
            itemTransformer.transformItem(child, size == 0 ? 0f : (childCentre - centre) / size);
        }
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }

    /** Insets the first and the last item so that they, too, can stand in the centre. */
    private class EndsCentring extends ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            int position = parent.getChildAdapterPosition(view);
            boolean first = position == 0;
            boolean last = position == state.getItemCount() - 1;
            if (!first && !last) {
                return;
            }
            boolean horizontal = layoutManager.getOrientation() == HORIZONTAL;
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            int width = layoutManager.getWidth();
            int height = layoutManager.getHeight();
            view.measure(LayoutManager.getChildMeasureSpec(width, MeasureSpec.EXACTLY, 0, params.width, horizontal),
                    LayoutManager.getChildMeasureSpec(height, MeasureSpec.EXACTLY, 0, params.height, !horizontal));
            int inset = Math.max(0, horizontal ? (width - view.getMeasuredWidth()) / 2 : (height - view.getMeasuredHeight()) / 2);
            if (first) {
                if (horizontal) outRect.left = inset; else outRect.top = inset;
            }
            if (last) {
                if (horizontal) outRect.right = inset; else outRect.bottom = inset;
            }
        }
    }
}
