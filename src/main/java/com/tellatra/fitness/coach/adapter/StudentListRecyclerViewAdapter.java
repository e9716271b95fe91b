/*
 * Binds each JSON object of a student array to a row that shows an avatar, a name, attended and
 * remaining class counts, tag chips and a call button. onCreateViewHolder inflates the row and
 * stores the inflater, which onBindViewHolder then reuses for the class text and the tag views, so
 * binding depends on a holder having been created first. Clicks on the whole row and on the call
 * button both go to the listener with the bound object and the clicked view, and the listener
 * tells the two apart by that view.
 */
package com.tellatra.fitness.coach.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.fragment.StudentListFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.manager.OkHttpManager;

/**
 * {@link RecyclerView.Adapter} that displays the students of a {@link JSONArray} and makes a call to the
 * specified {@link StudentListFragment.OnListFragmentInteractionListener}.
 */
public class StudentListRecyclerViewAdapter extends RecyclerView.Adapter<StudentListRecyclerViewAdapter.ViewHolder> {
    /**
     * Set each time a holder is created and read during binding; it stays null until the first
     * onCreateViewHolder call.
     */
    private LayoutInflater inflater;

    private final JSONArray mArray;
    private final StudentListFragment.OnListFragmentInteractionListener mListener;

    public StudentListRecyclerViewAdapter(JSONArray items, StudentListFragment.OnListFragmentInteractionListener listener) {
        mArray = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_student, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps the bound object so the click listener reports whichever item the
        // recycled holder currently shows.
        holder.mItem = mArray.optJSONObject(position);
        OkHttpManager.roundBitmap(holder.mItem.optString("mem_headpic"), holder.mIconView, R.mipmap.ic_user_gray_88x88);
        holder.mNickView.setText(holder.mItem.optString("mem_name"));
        // The second count is total minus attended: with mem_allke 10 and mem_yishang 4 the string
        // gets 4 and 6; optInt yields 0 for a missing key, so both missing gives 0 and 0.
        holder.mContentView.setText(inflater.getContext().getString(R.string.content_item_class, holder.mItem.optInt("mem_yishang"), holder.mItem.optInt("mem_allke") - holder.mItem.optInt("mem_yishang")));

        final JSONArray jsonArray = holder.mItem.optJSONArray("men_jianshentype");

        // A recycled holder still holds the previous student's tags, so the flexbox is emptied and
        // the name view is added back first to keep it ahead of the tags.
        holder.flexboxLayout.removeAllViews();
        holder.flexboxLayout.addView(holder.mNickView);

        // A missing or non-array "men_jianshentype" makes jsonArray null, which ends the loop at
        // once and leaves only the name.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            TextView tv = (TextView) inflater.inflate(R.layout.text_tag, holder.flexboxLayout, false);
            tv.setText(jsonArray.optJSONObject(i).optString("type_name"));
            holder.flexboxLayout.addView(tv);
        }

        // 事件监听
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that the item or its call button was clicked.
                    mListener.onListFragmentInteraction(holder.mItem, v);
                }
            }
        };

        // optString returns an empty string for a missing key, so a student without a number gets
        // no call button.
        String mobile = holder.mItem.optString("mem_mobile");
        if (TextUtils.isEmpty(mobile)) {
            // Visibility is set in both branches because the holder may come from a row whose
            // button state was different.
            holder.mCallView.setVisibility(View.GONE);
        } else {
            holder.mCallView.setVisibility(View.VISIBLE);
            holder.mCallView.setOnClickListener(onClickListener);
        }

        holder.mView.setOnClickListener(onClickListener);
    }

    @Override
    public int getItemCount() {
        return mArray.length();
    }

    /**
     * Looks up the row's child views once per inflated row so binding only sets their content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mIconView;
        public final ImageButton mCallView;
        public final TextView mNickView;
        public final TextView mContentView;

        public final FlexboxLayout flexboxLayout;

        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = (ImageView) view.findViewById(R.id.item_iv_icon);
            mCallView = (ImageButton) view.findViewById(R.id.item_ib_call);
            mNickView = (TextView) view.findViewById(R.id.item_tv_nick);
            mContentView = (TextView) view.findViewById(R.id.item_tv_content);

            flexboxLayout = (FlexboxLayout) view.findViewById(R.id.item_fb_layout);
        }

        @Override
        public String toString() {
            // Appends the class-count text so a logged holder shows which row it holds.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}
