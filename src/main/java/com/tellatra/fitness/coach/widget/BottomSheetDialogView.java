/*
 * Shows a list of strings in a bottom-sheet dialog and reports which row was tapped. The
 * constructor does all the work: it builds the dialog, fills a RecyclerView through SimpleAdapter,
 * adds a touch listener and shows it, and show just calls it and drops the object. A tap counts
 * only when it lands on the row's txt_name view; then the listener gets the adapter position and
 * the dialog closes.
 */
package com.tellatra.fitness.coach.widget;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.github.elvitec.recycleritemclick.OnRecyclerItemClickListener;
import com.github.elvitec.recycleritemclick.RecyclerItemTouchCompat;
import com.tellatra.fitness.coach.R;

import java.util.ArrayList;

public class BottomSheetDialogView {

    /**
     * Showing is a side effect of construction; no reference to the dialog is kept, so it can only
     * close itself through a tap.
     */
    public BottomSheetDialogView(Context context, ArrayList<String> list, OnItemClickListener onItemClickListener) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_dialog_recycler_view, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.bottom_sheet_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new SimpleAdapter(list));

        recyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(recyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, MotionEvent e) {
                // Taps on the row outside txt_name, such as its padding, neither report nor
                // dismiss.
                if(RecyclerItemTouchCompat.isTouchChild(recyclerView, vh.itemView.findViewById(R.id.txt_name), e)) {
                    // A null listener is allowed; the dialog still closes on a valid tap.
                    if(onItemClickListener != null) {
                        // Position indexes the list passed in, so tapping the third string reports
                        // 2; RecyclerView can return NO_POSITION (-1) while an update is pending.
                        onItemClickListener.onItemClickListener(vh.getAdapterPosition());
                    }

                    dialog.dismiss();
                }
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    public static void show(Context activity, ArrayList<String> list, OnItemClickListener onItemClickListener) {
        new BottomSheetDialogView(activity, list, onItemClickListener);
    }

    public static class SimpleAdapter extends RecyclerAdapter {
        /**
         * Held by reference, so later edits to the caller's list show up only after the adapter is
         * notified.
         */
        private ArrayList<String> mList;

        public SimpleAdapter(ArrayList<String> list) {
            mList = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
            VHolder holder = null;
            // Only viewType 0 inflates listitem_txt; any other type returns null.
            if(viewType == 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_txt, parent, false);
                holder = new VHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, final int position) {
            VHolder vHolder = (VHolder) holder;
            vHolder.mTextView.setText(mList.get(position));
        }

        @Override
        public int getItemCountCompat() {
            // A null list yields zero rows, so onBindViewHolderCompat never reads it.
            return mList != null ? mList.size() : 0;
        }

        class VHolder extends RecyclerView.ViewHolder {

            private TextView mTextView;

            public VHolder(View itemView) {
                super(itemView);
                // Same txt_name view the click check in the constructor tests against.
                mTextView = (TextView) itemView.findViewById(R.id.txt_name);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClickListener (int position);
    }
}
