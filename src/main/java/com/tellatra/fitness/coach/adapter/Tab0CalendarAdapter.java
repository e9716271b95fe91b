/*
 * Shows one calendar cell per map, each with a date and a class count, and highlights the cell at
 * one selected position. A date equal to the start of today is labelled "今天", and any other date
 * shows its day. setSelectItem stores the new position and rebinds every cell only when it
 * changes, so the old and the new selection both repaint. selectItem starts at 0, so the first
 * cell is highlighted until another position is set.
 */
package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import x.y.z.manager.DateManager;

public class Tab0CalendarAdapter extends RecyclerAdapter
{
    /**
     * Map keys each item must use; both values are strings, and ARG_DATE must parse as a long.
     */
    public static final String ARG_DATE = "ARG_DATE";
    public static final String ARG_CLASS_NUM = "ARG_CLASS_NUM";

    private Context mContext;
    private ArrayList<HashMap<String,String>> mArrayList;
    private int selectItem;

    public Tab0CalendarAdapter(Context context, ArrayList<HashMap<String, String>> arrayList)
    {
        this.mContext = context;
        this.mArrayList = arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Only view type 0 gets an inflated holder, and binding casts every holder to VHolder.
        if(viewType == 0)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_calendar, parent, false);
            holder =  new VHolder(view);
        }
        return holder;
    }

    public void setSelectItem(int selectItem) {
        if(this.selectItem != selectItem)
        {
            this.selectItem = selectItem;
            // A full refresh is used because two cells change, the one losing the highlight and
            // the one gaining it.
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position) {
        VHolder vh = (VHolder)holder;
        HashMap<String,String> map = mArrayList.get(position);
        if(!TextUtils.isEmpty(map.get(ARG_DATE)))
        {
            // Throws NumberFormatException if the stored date is not a plain integer string.
            long time = Long.parseLong(map.get(ARG_DATE));
            // Formatting the current time as yyyy-MM-dd and parsing it back gives the start of
            // today, so only a stored value exactly equal to that day start counts as today.
            if(time == DateManager.timestamp(DateManager.string(System.currentTimeMillis(), "yyyy-MM-dd"), "yyyy-MM-dd"))
            {
                vh.txtDate.setText("今天");
            }
            else
            {
                vh.txtDate.setText(String.valueOf(DateManager.day(time)));
            }
        }

        if(!TextUtils.isEmpty(map.get(ARG_CLASS_NUM)))
        {
            // Appends the count unit to the raw string, so "3" shows as "3节".
            vh.txtClass.setText(String.format(Locale.getDefault(), "%s节", map.get(ARG_CLASS_NUM)));
        }
        else
        {
            // Clears the count so a recycled cell does not keep the previous item's number.
            vh.txtClass.setText("");
        }

        // The selected cell gets the primary background with white text, and every other cell gets
        // the line color with the primary and secondary text colors.
        if(selectItem == position)
        {
            vh.layout.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
            vh.txtDate.setTextColor(mContext.getResources().getColor(R.color.white));
            vh.txtClass.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        else
        {
            vh.layout.setBackgroundColor(mContext.getResources().getColor(R.color.colorLine));
            vh.txtDate.setTextColor(mContext.getResources().getColor(R.color.textPrimary));
            vh.txtClass.setTextColor(mContext.getResources().getColor(R.color.textSecondary));
        }
    }

    @Override
    public int getItemCountCompat() {
        // A null list is treated as empty.
        return mArrayList != null ? mArrayList.size() : 0;
    }

    class VHolder extends RecyclerView.ViewHolder
    {
        TextView txtDate;
        TextView txtClass;
        LinearLayout layout;
        public VHolder(View itemView) {
            super(itemView);
            txtDate = itemView.findViewById(R.id.txt_date);
            txtClass = itemView.findViewById(R.id.txt_class);
            layout = itemView.findViewById(R.id.ll_content);
        }
    }
}
