/*
 * Lists class records held in a JSONArray as a vertical timeline of rows. Each bind reads one JSON
 * object and shows its fitness_time as a formatted date-time and its class_summary, or a fallback
 * text. It also hides the connector lines above the first row and below the last. Taps pass the
 * row's JSON object and the tapped view to the fragment's listener. The array is read in place, so
 * its current length drives both the item count and the last-row check.
 */
package com.tellatra.fitness.coach.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.fragment.StudentListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.manager.DateManager;

public class ClassListRecyclerViewAdapter extends RecyclerView.Adapter<ClassListRecyclerViewAdapter.ViewHolder> {

    private final JSONArray mArray;
    private final StudentListFragment.OnListFragmentInteractionListener mListener;
    private LayoutInflater inflater;

    public ClassListRecyclerViewAdapter(JSONArray items, StudentListFragment.OnListFragmentInteractionListener listener) {
        mArray = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_class, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The object is kept on the holder so the click listener reports whichever record the
        // holder was last bound to.
        holder.item = mArray.optJSONObject(position);

        // fitness_time is in seconds; multiplying by the long 1000l gives milliseconds without int
        // overflow, so 2,000,000,000 seconds becomes 2,000,000,000,000 ms instead of wrapping.
        holder.tvTitle.setText(DateManager.string(holder.item.optInt("fitness_time") * 1000l, "yyyy-MM-dd HH:mm:ss"));
        String class_summary = holder.item.optString("class_summary");
        // A missing or empty summary shows the fallback text after the label.
        holder.tvContent.setText("课程总结：" + (TextUtils.isEmpty(class_summary) ? "暂无总结" : class_summary));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.item, v);
                }
            }
        };
        holder.view.setOnClickListener(onClickListener);

        // With three rows, row 0 hides its top line, row 2 hides its bottom line and row 1 shows
        // both; a single row hides both.
        if (position == 0) {
            holder.vTop.setVisibility(View.INVISIBLE);
        } else {
            holder.vTop.setVisibility(View.VISIBLE);
        }

        if (position == mArray.length() - 1) {
            holder.vBottom.setVisibility(View.INVISIBLE);
        } else {
            holder.vBottom.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return mArray.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final View vTop;
        public final View vBottom;
        public final TextView tvTitle;
        public final TextView tvContent;
        /**
         * The record bound to this holder, replaced on every bind.
         */
        public JSONObject item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            vTop = view.findViewById(R.id.class_v_top);
            vBottom = view.findViewById(R.id.class_v_bottom);
            tvTitle = (TextView) view.findViewById(R.id.class_tv_title);
            tvContent = (TextView) view.findViewById(R.id.class_tv_content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvTitle.getText() + "'";
        }
    }
}
