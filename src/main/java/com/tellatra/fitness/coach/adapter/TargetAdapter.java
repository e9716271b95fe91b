package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists target types by name with one selected position, which is drawn with its colors inverted.
 * setSelectItem stores the new position and rebinds the whole list only when it changes, so the
 * old and the new selection both repaint. selectItem starts at 0, so the first item shows as
 * selected until another position is set.
 */
public class TargetAdapter extends RecyclerAdapter
{
    /**
     * Map keys for each entry; only the type name is read when binding.
     */
    public static final String KEY_TYPE_NAME = "KEY_TYPE_NAME";
    public static final String KEY_TARGET_ID = "KEY_TARGET_ID";
    public static final String KEY_SELECTED = "KEY_SELECTED";

    private Context mContext;
    private ArrayList<HashMap<String,String>> mArrayList;
    private int selectItem;

    public TargetAdapter(Context context, ArrayList<HashMap<String, String>> arrayList)
    {
        this.mContext = context;
        this.mArrayList = arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only view type 0 is inflated, and binding casts every holder to VHolder.
        if(viewType == 0)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_target, parent, false);
            holder =  new VHolder(view);
        }
        return holder;
    }

    public void setSelectItem(int selectItem) {
        if(this.selectItem != selectItem)
        {
            this.selectItem = selectItem;
            // A full refresh repaints both the item that loses the selection and the one that
            // gains it.
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position)
    {
        VHolder vh = (VHolder)holder;
        HashMap<String,String> map = mArrayList.get(position);
        vh.tvSpecialty.setText(map.get(KEY_TYPE_NAME));
        // The selected item has a yellow text background inside a gray frame, and every other item
        // swaps the two colors.
        if(selectItem == position)
        {
            vh.tvSpecialty.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
            vh.flSpecialty.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
        }
        else
        {
            vh.tvSpecialty.setBackgroundColor(mContext.getResources().getColor(R.color.gray));
            vh.flSpecialty.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
        }
    }

    @Override
    public int getItemCountCompat() {
        // A null list is treated as empty.
        return mArrayList != null ? mArrayList.size() : 0;
    }

    class VHolder extends RecyclerView.ViewHolder
    {
        TextView tvSpecialty;
        FrameLayout flSpecialty;
        public VHolder(View itemView) {
            super(itemView);
            tvSpecialty = itemView.findViewById(R.id.tv_reveal);
            flSpecialty = itemView.findViewById(R.id.fl_reveal);
        }
    }
}
