/*
 * Calls onLoadMore when the list is scrolled near its end, and will not call it again until the
 * adapter's item count grows.
 */
package org.cyririo.pardakhtyar.AdapterRecyclerView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessRecyclerViewOnScrollListener extends RecyclerView.OnScrollListener {

    private int mPreviousTotal = 0;
    private boolean mLoading = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int childCount = recyclerView.getChildCount();
        // The layout manager must be a LinearLayoutManager, or the cast on the next line fails.
        int totalItemCount = recyclerView.getLayoutManager().getItemCount();
        int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // mLoading starts true. A load counts as finished only once the item count exceeds the
        // last recorded total, so if a load adds nothing, onLoadMore is not called again.
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
        }

        if (!mLoading) {
            int visibleThreshold = 8;
            // Example: with 20 items, 6 attached children and first visible position 6, 20 - 6 =
            // 14 <= 6 + 8 = 14, so loading starts.
            if ((totalItemCount - childCount) <= ( firstVisibleItem + visibleThreshold)) {
                onLoadMore();
                mLoading = true;
            }
        }

    }

    public abstract void onLoadMore();
}
