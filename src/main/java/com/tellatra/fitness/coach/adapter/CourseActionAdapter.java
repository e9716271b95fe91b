/*
 * Renders the actions of one course, each row holding the action name and a nested list of its
 * groups followed by an add-group footer. Every bind builds a fresh nested adapter over the
 * action's group list and replaces the row's spacing decoration and touch listener. Taps are then
 * routed: the footer raises the add-group callback, a delete icon removes the group from the list
 * in place, and any other group tap raises the child-click callback. Name taps go to the
 * text-click callback with the holder, and the caller handles expand or collapse.
 */
package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.github.elvitec.recycleritemclick.OnRecyclerItemClickListener;
import com.github.elvitec.recycleritemclick.RecyclerItemTouchCompat;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.entry.Action;

import java.util.ArrayList;

public class CourseActionAdapter extends RecyclerAdapter {
    private ArrayList<Action> mList;
    private Context mContext;
    private OnItemAddGroupListener onItemAddGroupListener;
    private OnChildItemClickListener onChildItemClickListener;
    private OnTextClickListener onTextClickListener;

    /**
     * The three listeners are called without null checks, so each must be supplied.
     */
    public CourseActionAdapter(Context context, ArrayList<Action> list, OnItemAddGroupListener onItemAddGroupListener, OnChildItemClickListener onChildItemClickListener, OnTextClickListener onTextClickListener) {
        mList = list;
        mContext = context;
        this.onItemAddGroupListener = onItemAddGroupListener;
        this.onChildItemClickListener = onChildItemClickListener;
        this.onTextClickListener = onTextClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Only view type 0 is inflated; other types get no holder.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_action, parent, false);
            viewHolder = new VHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolderCompat(final RecyclerView.ViewHolder holder, final int position) {
        final VHolder vHolder = (VHolder) holder;
        final Action entry = mList.get(position);

        vHolder.txtName.setText(entry.getActionName());

        vHolder.txtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTextClickListener.onTextClickListener(vHolder);
            }
        });

        // The nested adapter wraps the action's own group list, so removals through it change the
        // Action entry directly.
        final CourseGroupAdapter adapter = new CourseGroupAdapter(entry.getGroupList());
        // A new footer view is inflated on each bind because the nested adapter is recreated each
        // time.
        View footerView = LayoutInflater.from(mContext).inflate(R.layout.footer_add_group, vHolder.recyclerView, false);
        adapter.addFooter(footerView);
        vHolder.recyclerView.setAdapter(adapter);
        vHolder.recyclerView.removeItemDecoration(vHolder.decoration);
        vHolder.recyclerView.addItemDecoration(vHolder.decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every group row gets a 1 dp gap above it, converted to pixels for the current
                // screen density.
                outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mContext.getResources().getDisplayMetrics());
            }
        });
        // Taps are resolved from the touch position inside the nested list instead of per-view
        // click listeners. A rebound holder drops the listener and gap of the row it showed before.
        vHolder.recyclerView.removeOnItemTouchListener(vHolder.touchListener);
        vHolder.recyclerView.addOnItemTouchListener(vHolder.touchListener = new OnRecyclerItemClickListener(vHolder.recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, MotionEvent e) {
                // view type 2 is the "add group" footer
                if (adapter.getViewHolderType(vh) == 2) {
                    // position is the action index captured at bind time, while getAdapterPosition
                    // is read when the tap happens.
                    onItemAddGroupListener.onItemAddGroupListener(position, vHolder.getAdapterPosition());
                } else {
                    View ivDelete = vh.itemView.findViewById(R.id.iv_delete);
                    if (RecyclerItemTouchCompat.isTouchChild(vHolder.recyclerView, ivDelete, e)) {
                        // The index from getRelativePosition for view type 1 picks the group in
                        // the action's list. Returning keeps a delete tap from also counting as a
                        // group click.
                        entry.getGroupList().remove(adapter.getRelativePosition(1, vh));
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    onChildItemClickListener.onChildItemClickListener(position, adapter.getRelativePosition(1, vh));
                }
            }
        });
        // Refreshes after attaching, so the nested list draws the action's current groups.
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getItemCountCompat() {
        return mList == null ? 0 : mList.size();
    }

    class VHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        RecyclerView recyclerView;
        /**
         * The decoration and touch listener last attached to this holder's nested list, kept so
         * the next bind can remove them before adding new ones.
         */
        RecyclerView.ItemDecoration decoration;
        RecyclerView.OnItemTouchListener touchListener;

        public VHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_action_name);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycler_view);
        }
    }

    public interface OnItemAddGroupListener {
        /**
         * Raised when an action's add-group footer is tapped.
         */
        void onItemAddGroupListener(int actionPosition, int viewHolderPosition);
    }

    public interface OnChildItemClickListener {
        /**
         * Raised when a group row is tapped anywhere but its delete icon.
         */
        void onChildItemClickListener(int actionPosition, int groupPosition);
    }

    public interface OnTextClickListener {
        /**
         * Raised when an action name is tapped, passing the action row's holder.
         */
        void onTextClickListener(RecyclerView.ViewHolder holder);
    }
}
