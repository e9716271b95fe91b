package com.github.elvitec.recycleradapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * RecyclerView adapter with header and footer views. Adapter positions run: headers, the
 * subclass's items, footers. The subclass sees only its own items, indexed from 0, with view
 * type 0 unless it overrides getItemViewType.
 */
public abstract class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types of the header and footer rows: the base plus the view's index in its list.
     */
    private static final int TYPE_HEADER = 0x40000000;
    private static final int TYPE_FOOTER = 0x50000000;

    private ArrayList<View> mHeaderList = new ArrayList<>();
    private ArrayList<View> mFooterList = new ArrayList<>();

    public abstract RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType);

    /**
     * @param position index among the subclass's items, headers excluded
     */
    public abstract void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position);

    public abstract int getItemCountCompat();

    public void addHeader(View view) {
        mHeaderList.add(view);
        notifyDataSetChanged();
    }

    public void addFooter(View view) {
        mFooterList.add(view);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mHeaderList.size() + getItemCountCompat() + mFooterList.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mHeaderList.size()) {
            return TYPE_HEADER + position;
        }
        int itemPosition = position - mHeaderList.size();
        if (itemPosition >= getItemCountCompat()) {
            return TYPE_FOOTER + itemPosition - getItemCountCompat();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= TYPE_FOOTER) {
            return new HolderView(mFooterList.get(viewType - TYPE_FOOTER));
        } else if (viewType >= TYPE_HEADER) {
            return new HolderView(mHeaderList.get(viewType - TYPE_HEADER));
        }
        return onCreateViewHolderCompat(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getViewHolderType(holder) == 1) {
            onBindViewHolderCompat(holder, position - mHeaderList.size());
        }
    }

    /**
     * @return 0 for a header, 1 for an item, 2 for a footer
     */
    public int getViewHolderType(RecyclerView.ViewHolder holder) {
        int viewType = holder.getItemViewType();
        if (viewType >= TYPE_FOOTER) {
            return 2;
        } else if (viewType >= TYPE_HEADER) {
            return 0;
        }
        return 1;
    }

    /**
     * @param type 0 header, 1 item, 2 footer, as getViewHolderType gives
     * @return the holder's position within that section
     */
    public int getRelativePosition(int type, RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (type == 0) {
            return position;
        } else if (type == 1) {
            return position - mHeaderList.size();
        }
        return position - mHeaderList.size() - getItemCountCompat();
    }

    static class HolderView extends RecyclerView.ViewHolder {
        HolderView(View itemView) {
            super(itemView);
        }
    }
}
