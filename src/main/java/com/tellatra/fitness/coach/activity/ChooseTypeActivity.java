/*
 * Shows a list of phrase categories fetched from the server and opens a phrase screen for the one
 * the user taps. onCreate wires the list and its adapter to one shared list, then defers get()
 * until the view is posted; get() shows a loading overlay, requests the categories and, on
 * success, rebuilds the shared list and tells the adapter to redraw. Failures either offer a retry
 * through a snackbar or show the server's message.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class ChooseTypeActivity extends BaseActivity {
    private FrameLayout loading;

    /**
     * Shared by reference with the adapter, so changing this list and then calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<>();

    private MyListAdapter adapter;
    private ViewGroup viewGroup;
    private ListView listView;

    public static void start(Context context) {
        Intent starter = new Intent(context, ChooseTypeActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_type);
        initToolbar();

        viewGroup = (ViewGroup) findViewById(R.id.coordinator);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new MyListAdapter(mActivity, list);
        loading = (FrameLayout) findViewById(R.id.loading);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The posture screen opens only when both the id is "2" and the name matches this
                // exact string; any other row, including id "2" with another name, opens the
                // general phrase screen.
                if("2".equals(list.get(position).get(MyListAdapter.KEY_ID)) && "体态常用语".equals(list.get(position).get(MyListAdapter.KEY_NAME))){
                    PostureCommonPhraseActivity.start(mActivity, list.get(position).get(MyListAdapter.KEY_ID), list.get(position).get(MyListAdapter.KEY_NAME));
                }else {
                    CommonPhraseActivity.start(mActivity, list.get(position).get(MyListAdapter.KEY_ID), list.get(position).get(MyListAdapter.KEY_NAME));
                }
            }
        });

        // Posting queues the first request on the UI thread's message queue, so it runs after
        // onCreate returns rather than during layout setup.
        listView.post(new Runnable() {
            @Override
            public void run() {
                get();
            }
        });
    }

    /**
     * Snackbar with fixed error text whose action calls get() again, so each retry repeats the
     * whole request with its loading overlay.
     */
    private void showReload() {
        Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_LONG).setAction("重试", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                get();
            }
        }).show();
    }

    private void get() {
        loading.setVisibility(View.VISIBLE);
        // When netCheck returns false no request is made, and the overlay shown just above is
        // hidden again at once.
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("getCommonLanguageTypeList")
                    .put("class_id", 0)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            loading.setVisibility(View.GONE);
                            showReload();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            loading.setVisibility(View.GONE);
                            JSONObject jsonObject = result.jsonObject(false);
                            // A missing or unparsable body is treated like a network failure and
                            // offers a retry.
                            if (null == jsonObject) {
                                ChooseTypeActivity.this.showReload();
                                return;
                            }

                            // A false "type" flag means the server refused the request; its "msg"
                            // is shown, or the fixed error text if absent, and no retry is
                            // offered.
                            if (!jsonObject.optBoolean("type")) {
                                Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                                return;
                            }

                            JSONArray jsonArray = jsonObject.optJSONArray("dataArray");
                            if (null == jsonArray) {
                                ChooseTypeActivity.this.showReload();
                                return;
                            }

                            // The list is cleared only after the response is validated, so a
                            // failed refresh keeps the rows already shown.
                            list.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject  data        = jsonArray.getJSONObject(i);
                                HashMap<String, String> listItem = new HashMap<>();
                                listItem.put(MyListAdapter.KEY_NAME, data.optString("class_name"));
                                // optInt yields 0 for a missing or non-numeric class_id, so such a
                                // row gets id "0"; the id is stored as a string because every map
                                // value is a string.
                                listItem.put(MyListAdapter.KEY_ID, data.optInt("class_id") + "");
                                list.add(listItem);
                            }
                            ChooseTypeActivity.this.adapter.notifyDataSetChanged();
                        }
                    });
        } else {
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter that renders each map's KEY_NAME value as one text row; it reads the list it is
     * given and never changes it.
     */
    protected class MyListAdapter extends BaseAdapter {
        public static final String KEY_NAME = "KEY_NAME";
        public static final String KEY_ID   = "KEY_ID";

        private Context                          context;
        private ArrayList<HashMap<String, String>> list = new ArrayList<>();

        public MyListAdapter(Context context, ArrayList<HashMap<String, String>> data) {
            this.context = context;
            // Replaces the empty list from the field initializer with the caller's list, keeping
            // the two in sync.
            this.list = data;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just row positions, since the data carries no stable numeric key of its own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder as a tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem_words, null);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_words_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> item = list.get(position);
            viewHolder.tv_name.setText(item.get(KEY_NAME));

            return convertView;
        }

        protected class ViewHolder {
            TextView tv_name;
        }
    }
}
