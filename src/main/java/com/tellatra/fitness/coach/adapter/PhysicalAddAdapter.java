/*
 * Shows physical test items as name and value rows built from string maps. The value text joins
 * the default value and its first unit. When a second unit is present, it also appends a second
 * value with that unit, using "0" when the second value is blank. Minimum and maximum keys are
 * defined for the same maps, but binding reads neither of them.
 */
package com.tellatra.fitness.coach.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PhysicalAddAdapter extends RecyclerAdapter {
    /**
     * Row maps read at bind time; a null list shows no rows.
     */
    private ArrayList<HashMap<String, String>> mList;

    public static final String KEY_ITEM_ID = "KEY_ITEM_ID";
    public static final String KEY_ITEM_NAME = "KEY_ITEM_NAME";
    public static final String KEY_DEFAULT_VALUE = "KEY_DEFAULT_VALUE";
    public static final String KEY_MAX_VALUE = "KEY_MAX_VALUE";
    public static final String KEY_MIN_VALUE = "KEY_MIN_VALUE";
    public static final String KEY_FIRST_UNIT = "KEY_FIRST_UNIT";
    public static final String KEY_SECOND_VALUE = "KEY_SECOND_VALUE";
    public static final String KEY_SECOND_UNIT = "KEY_SECOND_UNIT";

    public PhysicalAddAdapter(ArrayList<HashMap<String, String>> mList) {
        this.mList = mList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        VHolder vh = null;
        if (viewType == 0) {
            // Only view type 0 gets a holder; any other type returns null.
            vh = new VHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_physical_add, parent, false));
        }
        return vh;
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position) {
        VHolder vHolder = (VHolder) holder;
        final HashMap<String, String> map = mList.get(position);

        vHolder.txtName.setText(map.get(KEY_ITEM_NAME));
        String second_str = "";
        // The second part is added only when a second unit exists, so a blank second value with no
        // unit adds nothing.
        if (!TextUtils.isEmpty(map.get(KEY_SECOND_UNIT))) {
            String second_value = "0";
            if (!TextUtils.isEmpty(map.get(KEY_SECOND_VALUE))) {
                second_value = map.get(KEY_SECOND_VALUE);
            }
            second_str = second_value + map.get(KEY_SECOND_UNIT);
        }
        // The parts are joined with no separator. Default "1", first unit "m", second value "70"
        // and second unit "cm" give "1m70cm". With the second value empty, the same row shows
        // "1m0cm".
        vHolder.txtValue.setText(map.get(KEY_DEFAULT_VALUE) + map.get(KEY_FIRST_UNIT) + second_str);
    }

    @Override
    public int getItemCountCompat() {
        return mList == null ? 0 : mList.size();
    }

    class VHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        TextView txtValue;

        public VHolder(View itemView) {
            super(itemView);
            txtName = (TextView) itemView.findViewById(R.id.txt_name);
            txtValue = (TextView) itemView.findViewById(R.id.txt_value);
        }
    }
}
