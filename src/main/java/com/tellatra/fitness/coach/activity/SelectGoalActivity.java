/*
 * Lets the user pick one or more fitness goals from a grid loaded from the server and returns the
 * picks to the caller as a JSON array string. A caller starts it with startForResult and may pass
 * items already chosen under ARG_ARRAY. onCreate parses those into mSpecList, then get() fetches
 * the full list and builds SpecialtyAdapter over both lists. Tapping a cell toggles its entry in
 * the shared selection list and in the adapter's upList, recolours the cell and plays a circular
 * reveal from the touch point. The commit menu item appears after the first tap and returns upList
 * through setResult.
 */
package com.tellatra.fitness.coach.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.utils.JSONUtils;

import io.codetail.animation.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.EventManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class SelectGoalActivity extends BaseActivity {
    /**
     * Extra key used both for the preselected items passed in and for the selection returned, so a
     * caller can feed a result straight into the next launch.
     */
    public static final String ARG_ARRAY = "array";

    private ViewGroup viewGroup;
    private GridView gvSpecialty;
    private SpecialtyAdapter adapter;
    private MenuItem refreshMenu;
    private MenuItem okMenu;
    /**
     * Full goal list from the server; it is replaced on each successful load.
     */
    private List<HashMap<String, Object>> mList = new ArrayList<>();
    // 已选列表
    private List<HashMap<String, Object>> mSpecList = new ArrayList<>();

    public static void startForResult(Activity aty, @Nullable JSONArray checkedArray, int requestCode) {
        Intent starter = new Intent(aty, SelectGoalActivity.class);
        // Without an array the extra is left out, and onCreate keeps mSpecList as the empty list
        // it starts with.
        if(checkedArray!=null) starter.putExtra(ARG_ARRAY, checkedArray.toString());
        aty.startActivityForResult(starter, requestCode);
    }

    /**
     * Fragment variant: the fragment itself starts the activity, so the result is delivered to the
     * fragment's own onActivityResult.
     */
    public static void startForResult(Fragment frg, @Nullable JSONArray checkedArray, int requestCode) {
        Intent starter = new Intent(frg.getActivity(), SelectGoalActivity.class);
        if(checkedArray!=null) starter.putExtra(ARG_ARRAY, checkedArray.toString());
        frg.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent().hasExtra(ARG_ARRAY)) {
            try {
                // Parsed before the layout is set. On malformed JSON the stack trace is printed
                // and mSpecList stays empty.
                mSpecList = JSONUtils.toMapList(new JSONArray(getIntent().getStringExtra(ARG_ARRAY)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setContentView(R.layout.activity_select_goal);
        initToolbar();
        gvSpecialty = (GridView) findViewById(R.id.gridView);
        viewGroup = (ViewGroup) findViewById(R.id.coordinator);
        // Deferred with post so the first load runs after this view is attached rather than inside
        // onCreate.
        viewGroup.post(new Runnable() {
            @Override
            public void run() {
                if(UrlManager.netCheck(mActivity, viewGroup)) get();
            }
        });
    }

    private void get() {
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            // Fetches the full goal list. The response must be a JSON object with a true "type"
            // flag and a "jsonArray" member. Otherwise a Snackbar shows the server's "msg" or a
            // generic error, and the grid is left as it was.
            mCall = UrlManager.okHttp(mActivity).path("action/coachjson/coach_account.jsp").action("getFitnessTarget").get(new OkHttpManager.Callback() {
                @Override
                public void success(OkHttpManager.Result result) throws Exception {
                    JSONObject jsonObject = result.jsonObject(false);
                    if (jsonObject == null) {
                        Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    if (!jsonObject.optBoolean("type")) {
                        Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    JSONArray array = jsonObject.optJSONArray("jsonArray");
                    if (array == null) {
                        Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    mList = JSONUtils.toMapList(array);
                    // A new adapter is built on every successful load. Its upList is rebuilt from
                    // the shared selection list, so picks made before a refresh are kept.
                    adapter = new SpecialtyAdapter(mActivity, mList, mSpecList);
                    gvSpecialty.setAdapter(adapter);
                    // The refresh item is needed only until a load succeeds. After a failure it
                    // stays visible as the way to retry.
                    refreshMenu.setVisible(false);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void failure(OkHttpManager.Result result) throws Exception {
                    Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_commit, menu);
        refreshMenu = menu.findItem(R.id.action_refresh);
        okMenu = menu.findItem(R.id.action_commit);
        // Commit stays hidden until the first tap on a cell; getView's click listener shows it.
        okMenu.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_commit) {
            if(UrlManager.netCheck(mActivity, viewGroup)) {
                JSONArray array = adapter.getSelectSpecialty();
                // An empty selection is refused with a message. Otherwise the picks go back as a
                // JSON string under ARG_ARRAY and the activity closes.
                if(array.length()<1) {
                    Snackbar.make(viewGroup, "请至少选择一个擅长", Snackbar.LENGTH_SHORT).show();
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(ARG_ARRAY, array.toString()));
                    finish();
                }
            }
        } else if (item.getItemId() == R.id.action_refresh) {
            if(UrlManager.netCheck(mActivity, viewGroup)) get();
        } else return super.onOptionsItemSelected(item);
        // Both handled items report the event as consumed.
        return true;
    }

    /**
     * 提交所选擅长
     */
    private void setSpecialty() {
        // Sends the current selection as the "specialty" field. On success it shows a message
        // whose action closes the screen and posts an update event addressed to BasicInfoActivity.
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/coach_account.jsp").action("setCoachSpecialty")
                .put("specialty", adapter.getSelectSpecialty().toString()).post(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject jsonObject = result.jsonObject(false);
                        if (jsonObject == null) {
                            Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        if (!jsonObject.optBoolean("type")) {
                            Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        Snackbar.make(viewGroup, "更新成功", Snackbar.LENGTH_SHORT)
                                .setAction("关闭", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                })
                                .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                                .show();
                        EventManager.get().post(EventManager.newUpdate(SelectGoalActivity.class, BasicInfoActivity.class));
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * specList is the activity's selection list itself, not a copy. upList collects the maps
     * returned on commit. Preselected items join upList when the adapter is made.
     */
    protected class SpecialtyAdapter extends BaseAdapter {
        public SpecialtyAdapter(Context context, List<HashMap<String, Object>> mList, @Nullable List<HashMap<String, Object>> mSpecList) {
            this.mContext = context;
            this.mList = mList;
            if(mSpecList!=null) {
                specList = mSpecList;
            }
            // Seeds upList with the loaded items whose id is already selected, so the returned
            // array holds the server's maps rather than the maps passed in. Example: selected ids
            // {3} and loaded ids {1, 2, 3} give upList = [item 3].
            for (HashMap<String, Object> item : mList) if (isSelected(item.get("id"))) upList.add(item);
        }

        private Context mContext;
        private List<HashMap<String, Object>> mList;
        private List<HashMap<String, Object>> specList = new ArrayList<>();
        private List<HashMap<String, Object>> upList = new ArrayList<>();

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public HashMap<String, Object> getItem(int position) {
            return mList.get(position);
        }

        public JSONArray getSelectSpecialty() {
            JSONArray array;
            try {
                // Any conversion failure yields an empty array, which the commit handler treats as
                // nothing selected.
                array = JSONUtils.toJSONArray(upList);
            } catch (JSONException e) {
                e.printStackTrace();
                array = new JSONArray();
            }
            return array;
        }

        @Override
        public long getItemId(int position) {
            // Ids are stored as strings in the maps and parsed to a number here.
            return Integer.parseInt((String) getItem(position).get("id"));
        }

        // 最近一次触摸位置，作为揭示动画的圆心
        private int revealX;
        private int revealY;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated without a parent. The holder caches both views in the tag so that
                // recycled cells skip findViewById.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_spec_reveal, null);
                holder = new ViewHolder();
                holder.tvSpecialty = (TextView) convertView.findViewById(R.id.tv_reveal);
                holder.flSpecialty = (FrameLayout) convertView.findViewById(R.id.fl_reveal);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final HashMap<String, Object> hashMap = getItem(position);
            holder.tvSpecialty.setText((String) hashMap.get("type_name"));
            // Selection is looked up by id on every bind, so a recycled view shows the state of
            // its current item. The text view and the frame swap the yellow and gray backgrounds
            // between the two states.
            if (isSelected(hashMap.get("id"))) {
                holder.tvSpecialty.setBackgroundColor(getResources().getColor(R.color.yellow));
                holder.flSpecialty.setBackgroundColor(getResources().getColor(R.color.gray));
            } else {
                holder.tvSpecialty.setBackgroundColor(getResources().getColor(R.color.gray));
                holder.flSpecialty.setBackgroundColor(getResources().getColor(R.color.yellow));
            }
            // Returning false lets the event continue to the click listener. The stored
            // coordinates are relative to the text view and become the centre of the reveal.
            holder.tvSpecialty.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    revealX = (int) event.getX();
                    revealY = (int) event.getY();
                    return false;
                }
            });
            // Listeners are replaced on every bind, so a recycled cell acts on the item at its
            // current position.
            final ViewHolder clickHolder = holder;
            holder.tvSpecialty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    okMenu.setVisible(true);
                    // The view's diagonal reaches every corner from any centre inside it. For a
                    // 300 by 100 view the radius is about 316.
                    float finalRadius = (float) Math.hypot(clickHolder.tvSpecialty.getWidth(),
                            clickHolder.tvSpecialty.getHeight());
                    // A toggle updates both lists: specList drives isSelected and the colours, and
                    // upList is what getSelectSpecialty returns.
                    if (isSelected(hashMap.get("id"))) {
                        clickHolder.tvSpecialty.setBackgroundColor(getResources().getColor(R.color.gray));
                        clickHolder.flSpecialty.setBackgroundColor(getResources().getColor(R.color.yellow));
                        specList.remove(hashMap);
                        upList.remove(hashMap);
                    } else {
                        clickHolder.tvSpecialty.setBackgroundColor(getResources().getColor(R.color.yellow));
                        clickHolder.flSpecialty.setBackgroundColor(getResources().getColor(R.color.gray));
                        specList.add(hashMap);
                        upList.add(hashMap);
                    }
                    // The reveal starts after the colours change and grows the text view from the
                    // last touch point over 500 ms.
                    Animator animator =
                            ViewAnimationUtils.createCircularReveal(clickHolder.tvSpecialty, revealX, revealY, 0, finalRadius);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(500);
                    animator.start();
                }
            });
            return convertView;
        }

        public boolean isSelected(Object id) {
            // An empty list means nothing is selected. Matching calls equals on the id values, so
            // an id from the caller's JSON must be the same type as the server's id to count.
            if (specList == null || specList.size() < 1) return false;
            for (int i = 0; i < specList.size(); i++) {
                if (id.equals(specList.get(i).get("id"))) {
                    return true;
                }
            }
            return false;
        }

        protected class ViewHolder {
            TextView tvSpecialty;
            FrameLayout flSpecialty;
        }
    }
}
