/*
 * Lists courses, each row showing the course's action type name above a nested CourseActionAdapter
 * for its actions. Each bind creates the nested adapter and wraps its callbacks so they also carry
 * this course's position, which gives the caller a course, action and group index for adds and
 * clicks. The name-tap callback toggles an action's expanded flag, shows or hides that action's
 * group list and swaps the arrow icon beside the name.
 */
package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.entry.Course;

import java.util.ArrayList;

public class CourseAdapter extends RecyclerAdapter {
    private ArrayList<Course> mList;
    private Context mContext;
    private OnItemAddListener onItemAddListener;
    private OnItemClickListener onItemClickListener;

    public CourseAdapter(Context context, ArrayList<Course> list, OnItemAddListener onItemAddListener, OnItemClickListener onItemClickListener) {
        mList = list;
        mContext = context;
        this.onItemAddListener = onItemAddListener;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_course, parent, false);
            viewHolder = new VHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, final int position) {
        final VHolder vHolder = (VHolder) holder;
        final Course entry = mList.get(position);

        vHolder.txtName.setText(entry.getActionTypeName());
        // position is captured at bind time, so the callbacks report the course index this row had
        // when it was last bound.
        CourseActionAdapter adapter = new CourseActionAdapter(mContext, entry.getActionList(), new CourseActionAdapter.OnItemAddGroupListener() {
            @Override
            public void onItemAddGroupListener(int actionPosition, int viewHolderPosition) {
                onItemAddListener.onItemAddListener(position, actionPosition, viewHolderPosition);
            }
        }, new CourseActionAdapter.OnChildItemClickListener() {
            @Override
            public void onChildItemClickListener(int actionPosition, int groupPosition) {
                onItemClickListener.onItemClickListener(position, actionPosition, groupPosition);
            }
        }, new CourseActionAdapter.OnTextClickListener() {
            @Override
            public void onTextClickListener(RecyclerView.ViewHolder holder) {
                // The holder belongs to the nested action list, and its recycler_view is that
                // action's group list to show or hide.
                RecyclerView recyclerView = (RecyclerView) holder.itemView.findViewById(R.id.recycler_view);
                Drawable drawable = null;
                // The holder's adapter position indexes the course's action list, since both come
                // from the same nested adapter. Tapping the second action reads item 1: if it was
                // expanded, its groups are hidden, its flag is set false and the down arrow is
                // shown; otherwise the reverse happens with the up arrow.
                if (entry.getActionList().get(holder.getAdapterPosition()).isExpand()) {
                    drawable = mContext.getResources().getDrawable(R.mipmap.ic_arrow_bottom_16x28);
                    recyclerView.setVisibility(View.GONE);
                    entry.getActionList().get(holder.getAdapterPosition()).setExpand(false);
                } else {
                    drawable = mContext.getResources().getDrawable(R.mipmap.ic_arrow_top_16x28);
                    recyclerView.setVisibility(View.VISIBLE);
                    entry.getActionList().get(holder.getAdapterPosition()).setExpand(true);
                }
                if (null != drawable) {
                    // setCompoundDrawables draws the drawable within its own bounds, so they are
                    // set to its minimum size first or the icon would not appear at that size.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    TextView textView = (TextView) holder.itemView.findViewById(R.id.txt_action_name);
                    // Puts the arrow on the right of the action name and clears the left, top and
                    // bottom drawables.
                    textView.setCompoundDrawables(null, null, drawable, null);
                }
            }
        });
        vHolder.recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getItemCountCompat() {
        // A null course list counts as empty.
        return mList == null ? 0 : mList.size();
    }

    class VHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        RecyclerView recyclerView;

        public VHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
        }
    }

    public interface OnItemAddListener {
        /**
         * viewHolderPosition is the action row's adapter position, read when the footer is tapped.
         */
        void onItemAddListener(int coursePosition, int actionPosition, int viewHolderPosition);
    }

    public interface OnItemClickListener {
        void onItemClickListener(int coursePosition, int actionPosition, int groupPosition);
    }
}
