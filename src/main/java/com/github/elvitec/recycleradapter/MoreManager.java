package com.github.elvitec.recycleradapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Load more for a RecyclerView whose adapter is a RecyclerAdapter. The "load more" footer is
 * added to the adapter on the first setHasMore(), so the adapter may be set after this is made.
 * Scrolling to the end, or a tap on the footer, asks the listener for the next page while more
 * pages exist and none is loading; setHasMore() ends the loading.
 */
public class MoreManager {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private View mMoreView;
    private TextView mTvMore;
    private ProgressBar mPbMore;
    private OnLoadMoreListener mOnLoadMoreListener;
    private boolean mHasMore;
    private boolean mLoading;

    public MoreManager(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mMoreView = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.layout_more, recyclerView, false);
        mTvMore = (TextView) mMoreView.findViewById(R.id.tv_more);
        mPbMore = (ProgressBar) mMoreView.findViewById(R.id.pb_more);
        mMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                    loadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
        mLoading = false;
        if (mAdapter != mRecyclerView.getAdapter()) {
            mAdapter = mRecyclerView.getAdapter();
            ((RecyclerAdapter) mAdapter).addFooter(mMoreView);
        }
        mPbMore.setVisibility(View.GONE);
        mTvMore.setText(hasMore ? R.string.more_manager_click_load_more : R.string.more_manager_load_more_complete);
    }

    private void loadMore() {
        if (mHasMore && !mLoading && mOnLoadMoreListener != null) {
            mLoading = true;
            mPbMore.setVisibility(View.VISIBLE);
            mTvMore.setText(R.string.more_manager_loading);
            mOnLoadMoreListener.onLoadMore();
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
