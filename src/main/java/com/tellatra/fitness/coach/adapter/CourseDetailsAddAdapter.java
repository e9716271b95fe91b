/*
 * Shows the actions chosen for a course as read-only rows built from Action objects. Each row has
 * a title with an optional type suffix in parentheses and a grid of "value unit*time value"
 * strings from the action's Group list. A row with no groups shows the txt_status_null view
 * instead, over an empty grid. The list is only read during binding; nothing is written back to
 * it.
 */
package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.entry.Action;
import com.tellatra.fitness.coach.entry.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 课程信息-添加课程动作
 */
public class CourseDetailsAddAdapter extends RecyclerAdapter {
    private Context mContext;
    /**
     * Read at bind time; a null list shows no rows.
     */
    private ArrayList<Action> mArrayList;

    /**
     * Map key that the grid's SimpleAdapter reads each cell's text from.
     */
    public static final String KEY_GROUP_ARRAY_ITEM = "KEY_GROUP_ARRAY_ITEM";

    public CourseDetailsAddAdapter(Context mActivityContext, ArrayList<Action> arrayList) {
        this.mContext = mActivityContext;
        this.mArrayList = arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        VHolder vh = null;
        // Only view type 0 gets a holder; any other type returns null.
        if (viewType == 0) {
            vh = new VHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_course_details_add, parent, false));
        }
        return vh;
    }

    @Override
    public void onBindViewHolderCompat(RecyclerView.ViewHolder holder, int position) {
        VHolder vHolder = (VHolder) holder;
        final Action action = mArrayList.get(position);

        String txt_action_type_str = "";
        // A name "A" with type name "B" shows "A (B)"; an empty type name shows just "A".
        if (!TextUtils.isEmpty(action.getActionTypeName())) {
            txt_action_type_str = String.format(Locale.getDefault(), " (%s)", action.getActionTypeName());
        }
        vHolder.txtActionName.setText(action.getActionName() + txt_action_type_str);

        // 单位默认为：个
        ArrayList<HashMap<String, String>> actionArray = new ArrayList<>();
        String unit_type_str = "个";
        int unit_type = 0;
        // getUnitType must return non-null text that is empty or an integer. Empty text keeps type
        // 0 and the unit 個, and values outside 1 to 4 also fall back to 個.
        if (!action.getUnitType().equals("")) {
            unit_type = Integer.parseInt(action.getUnitType());
        }
        if (unit_type == 1) {
            unit_type_str = "千克";
        } else if (unit_type == 2) {
            unit_type_str = "千米";
        } else if (unit_type == 3) {
            unit_type_str = "分钟";
        } else if (unit_type == 4) {
            unit_type_str = "千卡";
        }

        ArrayList<Group> groupArrayList = action.getGroupList();
        // Null and empty group lists both take the else branch.
        if (groupArrayList != null && groupArrayList.size() > 0) {
            // Visibility is set in both branches because holders are reused, so a row with groups
            // never keeps an empty-state view from an earlier row.
            vHolder.txtStatusNull.setVisibility(View.GONE);
            for (int i = 0; i < groupArrayList.size(); i++) {
                HashMap<String, String> map = new HashMap<>();
                String weight = groupArrayList.get(i).getValue();
                String count = groupArrayList.get(i).getTimeValue();
                // Value and time value are joined as strings: "20" and "12" with unit type 1 give
                // "20千克*12".
                String groupStr = weight + unit_type_str + "*" + count;
                map.put(KEY_GROUP_ARRAY_ITEM, groupStr);
                actionArray.add(map);
            }
        } else {
            vHolder.txtStatusNull.setVisibility(View.VISIBLE);
        }

        // Set even when empty, so a reused grid never keeps cells from another row.
        vHolder.gridView.setAdapter(new SimpleAdapter(mContext, actionArray, R.layout.griditem_txt,
                new String[]{KEY_GROUP_ARRAY_ITEM}, new int[]{R.id.txt_group_name}));
    }

    @Override
    public int getItemCountCompat() {
        return mArrayList == null ? 0 : mArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Adds nothing to the parent's view type; onCreateViewHolderCompat builds holders only for
        // type 0.
        return super.getItemViewType(position);
    }

    class VHolder extends RecyclerView.ViewHolder {
        TextView txtActionName;
        TextView txtStatusNull;
        GridView gridView;

        public VHolder(View itemView) {
            super(itemView);
            txtActionName = (TextView) itemView.findViewById(R.id.txt_action_name);
            txtStatusNull = (TextView) itemView.findViewById(R.id.txt_status_null);
            gridView = (GridView) itemView.findViewById(R.id.gridView);
        }
    }
}
