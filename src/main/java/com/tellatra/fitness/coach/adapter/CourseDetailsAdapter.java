/*
 * Shows a course's actions as rows built from string maps keyed by the KEY_ constants, and lets
 * the coach mark an action finished from its row. Binding turns each map into a title with an
 * optional type suffix in parentheses, a status button, and a grid of set strings parsed from the
 * map's JSON group text. A tap on an enabled button calls setActionFinish. Its server callback may
 * set that same map's status to "1" and then calls notifyDataSetChanged. The shared list of maps
 * is therefore the only state a reply changes, and the next bind redraws every row from it.
 */
package com.tellatra.fitness.coach.adapter;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.github.elvitec.recycleradapter.RecyclerAdapter;
import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class CourseDetailsAdapter extends RecyclerAdapter {
    private Context mContext;
    /**
     * Snackbar host for the reply and error messages that setActionFinish shows.
     */
    private CoordinatorLayout coordinator;
    /**
     * The row maps are held by reference, so the status that setActionFinish writes into a map is
     * also visible to whoever passed the list in.
     */
    private ArrayList<HashMap<String, String>> mArrayList;

    /**
     * Text "0" means unfinished; any other value binds as 已完成.
     */
    public static final String KEY_ACTION_STATUS = "KEY_ACTION_STATUS";
    public static final String KEY_ACTION_ID = "KEY_ACTION_ID";
    public static final String KEY_ACTION_NAME = "KEY_ACTION_NAME";
    public static final String KEY_CLASS_ACTION_ID = "KEY_CLASS_ACTION_ID";

    /**
     * Text "0" marks an action marked off by hand. Any other value shows the hardware label and
     * leaves the button disabled.
     */
    public static final String KEY_IS_HARDWARE = "KEY_IS_HARDWARE";

    /**
     * Empty or integer text: 1 to 4 pick 千克, 千米, 分钟 or 千卡, and anything else falls back to 个.
     */
    public static final String KEY_UNIT_TYPE = "KEY_UNIT_TYPE";
    public static final String KEY_ACTION_TYPE_NAME = "KEY_ACTION_TYPE_NAME";
    public static final String KEY_ACTION_TYPE_ID = "KEY_ACTION_TYPE_ID";

    /**
     * JSON array text of objects carrying "value" and "time_value"; each parsed object becomes one
     * grid cell stored under KEY_GROUP_ARRAY_ITEM.
     */
    public static final String KEY_GROUP_ARRAY = "KEY_GROUP_ARRAY";
    public static final String KEY_GROUP_ARRAY_ITEM = "KEY_GROUP_ARRAY_ITEM";

    public CourseDetailsAdapter(Context mActivityContext, CoordinatorLayout coordinator, ArrayList<HashMap<String, String>> arrayList) {
        this.mContext = mActivityContext;
        this.mArrayList = arrayList;
        this.coordinator = coordinator;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolderCompat(ViewGroup parent, int viewType) {
        VHolder vh = null;
        // Only view type 0 gets a holder; any other type returns null.
        if (viewType == 0) {
            vh = new VHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_course_details, parent, false));
        }
        return vh;
    }

    @Override
    public void onBindViewHolderCompat(final RecyclerView.ViewHolder holder, int position) {
        final VHolder vHolder = (VHolder) holder;
        // The click listener and the request callback both capture this exact map, so the reply
        // updates the row that was tapped.
        final HashMap<String, String> map = mArrayList.get(position);
        String action_type_name_str = "";
        if(!TextUtils.isEmpty(map.get(KEY_ACTION_TYPE_NAME))){
            action_type_name_str = String.format(Locale.getDefault(), " (%s)", map.get(KEY_ACTION_TYPE_NAME));
        }
        vHolder.txtActionName.setText(map.get(KEY_ACTION_NAME) + action_type_name_str);

        // Reset to disabled first because holders are reused, so a row that earlier enabled the
        // button cannot pass that state to a finished or hardware row.
        vHolder.btnStatus.setEnabled(false);
        // The map must hold KEY_IS_HARDWARE, and also KEY_ACTION_STATUS when that is "0"; both are
        // compared as text.
        if (map.get(KEY_IS_HARDWARE).equals("0")) {
            if (map.get(KEY_ACTION_STATUS).equals("0")) {
                vHolder.btnStatus.setText("未完成");
                vHolder.btnStatus.setEnabled(true);
            } else {
                vHolder.btnStatus.setText("已完成");
            }
        } else {
            vHolder.btnStatus.setText(R.string.status_hardware);
        }
        // The listener is set on every bind, so a recycled holder posts the current row's map. A
        // disabled button receives no clicks, so only unfinished manual rows reach
        // setActionFinish.
        vHolder.btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActionFinish(vHolder, map);
            }
        });

        // Built fresh on each bind; it stays empty when the group text is empty or malformed,
        // leaving an empty grid.
        ArrayList<HashMap<String, String>> actionArray = new ArrayList<>();
        String unit_type_str = "个";
        int unit_type = 0;
        // Empty text keeps type 0 and the default 個 unit; any other text must parse as an integer.
        if(!map.get(KEY_UNIT_TYPE).equals("")){
            unit_type = Integer.parseInt(map.get(KEY_UNIT_TYPE));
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

        if (!TextUtils.isEmpty(map.get(KEY_GROUP_ARRAY))) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(map.get(KEY_GROUP_ARRAY));
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> item = new HashMap<>();
                        // Missing keys read as 0. For example, {"value":20,"time_value":12} with
                        // unit type 1 gives "20千克*12".
                        int weight = jsonArray.optJSONObject(i).optInt("value", 0);
                        int count = jsonArray.optJSONObject(i).optInt("time_value", 0);
                        String groupStr = weight + unit_type_str + "*" + count;
                        item.put(KEY_GROUP_ARRAY_ITEM, groupStr);
                        actionArray.add(item);
                    }
                }
            } catch (JSONException e) {
                // A malformed array throws in the JSONArray constructor before any cell is added,
                // so the grid is left empty.
                e.printStackTrace();
            }
        }
        // Set on every bind, even when empty, so a reused grid shows only this row's cells, each
        // placed in txt_group_name.
        vHolder.gridView.setAdapter(new SimpleAdapter(mContext, actionArray, R.layout.griditem_txt,
                new String[]{KEY_GROUP_ARRAY_ITEM}, new int[]{R.id.txt_group_name}));
    }

    //设置动作 完成
    private void setActionFinish(final VHolder vHolder, final HashMap<String, String> map) {
        // Disabled before the request so repeated taps cannot send it twice. A true "type" marks the
        // row's status finished. Every reply binds the rows again from their own status, so the
        // row shows 已完成 and stays disabled, or is enabled again after a failure, a false "type"
        // or an unreadable reply, whichever holder shows it by then.
        // A readable reply's "msg" is shown either way.
        vHolder.btnStatus.setEnabled(false);
        // Sends the row's KEY_CLASS_ACTION_ID as class_action_id. The callbacks run later, by
        // which time the tapped holder may show a different row.
        UrlManager.okHttp(mContext).path("action/coachjson/user_index.jsp").action("setActionFinish")
                .put("class_action_id", map.get(KEY_CLASS_ACTION_ID))
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        notifyDataSetChanged();
                        // Picks a request-failure message or a no-network message, depending on
                        // whether the device had a network.
                        if (result.hasNetwork()) {
                            LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                        } else {
                            LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject json_root = result.jsonObject(false);
                        if (json_root != null) {
                            if (json_root.optBoolean("type", false)) {
                                // The adapter writes "1", but any value other than "0" binds as
                                // finished.
                                map.put(KEY_ACTION_STATUS, "1");
                            }
                            notifyDataSetChanged();
                            // A reply without "msg" shows an empty snackbar.
                            LogManager.shortSnackbar(coordinator, json_root.optString("msg", ""));
                        } else {
                            notifyDataSetChanged();
                            LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                        }
                    }
                });
    }

    @Override
    public int getItemCountCompat() {
        // A null list shows no rows.
        return mArrayList == null ? 0 : mArrayList.size();
    }

    /**
     * Caches the three views of one listitem_course_details row, looked up once when the row is
     * inflated.
     */
    class VHolder extends RecyclerView.ViewHolder {
        TextView txtActionName;
        Button btnStatus;
        GridView gridView;

        public VHolder(View itemView) {
            super(itemView);
            txtActionName = (TextView) itemView.findViewById(R.id.txt_action_name);
            btnStatus = (Button) itemView.findViewById(R.id.btn_status);
            gridView = (GridView) itemView.findViewById(R.id.gridView);
        }
    }
}
