/*
 * Lets a coach enter physical test results for one member and upload them. On creation it fetches
 * the list of test items from the server into mList, a list of string maps that it shares with the
 * adapter. Tapping a row opens a number-picker dialog chosen by the row's item id, and pressing OK
 * writes the picked value back into that row's map. The save menu item sends all rows plus a
 * free-text summary in one POST. On success it posts an update event and closes. Each dialog
 * factory reassigns the picker fields, and that dialog's OK listener reads them, so a dialog must
 * be built before its listener runs.
 */
package com.tellatra.fitness.coach.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.elvitec.recycleritemclick.OnRecyclerItemClickListener;
import com.github.elvitec.widget.MS903;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.PhysicalAddAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x.y.z.User;
import x.y.z.base.BaseActivity;
import x.y.z.manager.DialogManager;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class PhysicalAddActivity extends BaseActivity {
    private CoordinatorLayout coordinator;
    private ProgressDialog progressDialog;

    /**
     * Status view driven through showLoading, showReload, dismissLoading and dismissReload; its
     * reload listener runs get() again.
     */
    private MS903 ms903;
    private PhysicalAddAdapter mAdapter;
    /**
     * One map per test item, keyed by KEY_* strings. parse fills the maps and the dialogs edit
     * them. The adapter holds this same list object, so edits only appear on screen after
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> mList = new ArrayList<>();
    private EditText mEtSuggest;

    /**
     * Each dialog factory overwrites these picker fields when it builds a dialog, and the OK
     * listeners read them at click time, so they point at the pickers of the last dialog built of
     * that kind.
     */
    private NumberPicker npOne, npTwo, npThree, npFour, npCommon;
    private NumberPicker npMin, npSec;


    /**
     * The "id" extra set here is read back in post() as member_id, which falls back to 0 when the
     * extra is missing.
     */
    public static void start(Context context, int userId) {
        Intent starter = new Intent(context, PhysicalAddActivity.class);
        starter.putExtra("id", userId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_add);

        initToolbar();
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        ms903 = (MS903) findViewById(R.id.ms903);


        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mEtSuggest = (EditText) findViewById(R.id.et_suggest);
        mAdapter = new PhysicalAddAdapter(mList);

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(mAdapter);
            // Adds a 1dp top gap above every row except the first, converted to pixels for the
            // screen density.
            mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    if (parent.getChildAdapterPosition(view) != 0) {
                        outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                    }
                }
            });
            // Any tap on a row opens the editor dialog for that row's adapter position.
            mRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(mRecyclerView) {
                @Override
                public void onItemClick(RecyclerView.ViewHolder viewHolder, MotionEvent motionEvent) {
                    showSelectedValueDialog(viewHolder);
                }

            });

        }

        // Shows the loading state before the first request; a reload tap sends the same request
        // again.
        if (ms903 != null) {
            ms903.showLoading();

            ms903.setOnReLoadListener(new MS903.OnReLoadListener() {
                @Override
                public void onReload(View view) {
                    get();
                }
            });
        }

        get();
    }

    /**
     * Picks the editor from the row's KEY_ITEM_ID. "2" gets a minutes/seconds pair, "7" gets four
     * single-digit pickers, and any other id gets one picker bounded by the row's min and max.
     * Each OK listener writes back only when the picked value differs from the stored one, then
     * refreshes the whole list. Stored values must be numeric text, because Integer.parseInt
     * throws on anything else.
     */
    private void showSelectedValueDialog(final RecyclerView.ViewHolder viewHolder) {
        if (mList.get(viewHolder.getAdapterPosition()).get("KEY_ITEM_ID").equals("2")) {
            int defaultFirst = 0;
            int defaultSecond = 0;
            // parse never fills KEY_SECOND_VALUE, so it stays null until this dialog first stores
            // it. isEmpty treats null as empty, so the seconds picker then starts at 0.
            if (!TextUtils.isEmpty(mList.get(viewHolder.getAdapterPosition()).get("KEY_DEFAULT_VALUE")))
                defaultFirst = Integer.parseInt(mList.get(viewHolder.getAdapterPosition()).get("KEY_DEFAULT_VALUE"));
            if (!TextUtils.isEmpty(mList.get(viewHolder.getAdapterPosition()).get("KEY_SECOND_VALUE")))
                defaultSecond = Integer.parseInt(mList.get(viewHolder.getAdapterPosition()).get("KEY_SECOND_VALUE"));

            createTwoPickerDialog(mList.get(viewHolder.getAdapterPosition()).get("KEY_ITEM_NAME"), defaultFirst, defaultSecond, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picker values are compared with the stored text. A null second value
                    // never equals, so the first OK on a fresh row always stores both parts.
                    if (!String.valueOf(npMin.getValue()).equals(mList.get(viewHolder.getAdapterPosition()).get("KEY_DEFAULT_VALUE"))
                            || !String.valueOf(npSec.getValue()).equals(mList.get(viewHolder.getAdapterPosition()).get("KEY_SECOND_VALUE"))) {
                        mList.get(viewHolder.getAdapterPosition()).put("KEY_DEFAULT_VALUE", String.valueOf(npMin.getValue()));
                        mList.get(viewHolder.getAdapterPosition()).put("KEY_SECOND_VALUE", String.valueOf(npSec.getValue()));
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }).show();
        } else if (mList.get(viewHolder.getAdapterPosition()).get("KEY_ITEM_ID").equals("7")) {
            int defaultFirst = 0;
            int defaultSecond = 0;
            int defaultThird = 0;
            int defaultFourth = 1;
            if (!TextUtils.isEmpty(mList.get(viewHolder.getAdapterPosition()).get("KEY_DEFAULT_VALUE"))) {
                // split the four-digit value into its single digits
                int default_value = Integer.parseInt(mList.get(viewHolder.getAdapterPosition()).get("KEY_DEFAULT_VALUE"));
                // Digits are taken from the ones place upward. For example, 1234 gives first 4,
                // second 3, third 2 and fourth 1. With no stored value the pickers start at 0, 0,
                // 0, 1, because the leading picker's minimum is 1.
                defaultFirst = default_value % 1000 % 100 % 10;
                defaultSecond = default_value % 1000 % 100 / 10;
                defaultThird = default_value % 1000 / 100;
                defaultFourth = default_value / 1000;
            }
            createThreePickerDialog(mList.get(viewHolder.getAdapterPosition()).get("KEY_ITEM_NAME"), defaultFirst, defaultSecond, defaultThird, defaultFourth, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Rebuilds the number with the leading digit first. Pickers one to four
                    // holding 4, 3, 2, 1 give "1234", which reverses the split above.
                    String selectedValue = String.format(Locale.getDefault(), "%d%d%d%d", npFour.getValue(), npThree.getValue(), npTwo.getValue(), npOne.getValue());
                    if (!selectedValue.equals(mList.get(viewHolder.getAdapterPosition()).get("KEY_DEFAULT_VALUE"))) {
                        mList.get(viewHolder.getAdapterPosition()).put("KEY_DEFAULT_VALUE", selectedValue);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }).show();
        } else {
            // Fallbacks for when the server left max, min or default empty: a 0 to 100 range
            // starting at 50.
            int defaultValue, minValue, maxValue;
            maxValue = 100;
            minValue = 0;
            defaultValue = 50;
            if (!TextUtils.isEmpty(mList.get(viewHolder.getAdapterPosition()).get("KEY_MAX_VALUE")))
                maxValue = Integer.parseInt(mList.get(viewHolder.getAdapterPosition()).get("KEY_MAX_VALUE"));
            if (!TextUtils.isEmpty(mList.get(viewHolder.getAdapterPosition()).get("KEY_MIN_VALUE")))
                minValue = Integer.parseInt(mList.get(viewHolder.getAdapterPosition()).get("KEY_MIN_VALUE"));
            if (!TextUtils.isEmpty(mList.get(viewHolder.getAdapterPosition()).get("KEY_DEFAULT_VALUE")))
                defaultValue = Integer.parseInt(mList.get(viewHolder.getAdapterPosition()).get("KEY_DEFAULT_VALUE"));

            createOnePickerDialog(mList.get(viewHolder.getAdapterPosition()).get("KEY_ITEM_NAME"),
                    mList.get(viewHolder.getAdapterPosition()).get("KEY_FIRST_UNIT"),
                    maxValue, minValue, defaultValue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // parse stores "" rather than null for a missing default, so equals is
                            // called on a string here. An empty default never matches a picker
                            // value, so it is replaced on OK.
                            if (!mList.get(viewHolder.getAdapterPosition()).get("KEY_DEFAULT_VALUE").equals(String.valueOf(npCommon.getValue()))) {
                                mList.get(viewHolder.getAdapterPosition()).put("KEY_DEFAULT_VALUE", String.valueOf(npCommon.getValue()));
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }).show();
        }
    }

    /**
     * Fetches the test items with type 1 and keeps the call in the inherited mCall. Being offline,
     * a request failure, a missing body or a false "type" flag each end in the reload state. Only
     * a true flag reaches parse.
     */
    private void get() {

        if (UrlManager.netCheck(mActivity, coordinator)) {
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/member.jsp")
                    .action("getTiceItemList")
                    .put("type", 1)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            if (ms903 != null) {
                                ms903.showReload();
                            }
                            // The snackbar wording depends on whether a network was available when
                            // the request failed.
                            if (result.hasNetwork()) {
                                LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                            }
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            // Both states are cleared up front, so each error branch below must
                            // show the reload state again itself.
                            if (ms903 != null) {
                                ms903.dismissLoading();
                                ms903.dismissReload();
                            }

                            // A null result means no usable JSON body and is handled by the outer
                            // else branch.
                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject != null) {
                                if (jsonObject.optBoolean("type", false)) {
                                    parse(jsonObject);
                                } else {
                                    if (ms903 != null) {
                                        ms903.showReload();
                                    }
                                    LogManager.shortSnackbar(coordinator, jsonObject.optString("msg", getString(R.string.http_unknown)));
                                }
                            } else {
                                if (ms903 != null) {
                                    ms903.showReload();
                                }
                                LogManager.shortSnackbar(coordinator, R.string.http_unknown);

                            }
                        }
                    });
        } else {
            if (ms903 != null) {
                ms903.showReload();
            }
        }
    }

    /**
     * Replaces the contents of mList with one map per entry of item_array. Missing fields default
     * to "", except item_id, which defaults to "0" and so falls into the single-picker editor. An
     * empty or absent array leaves mList cleared and shows the reload state without notifying the
     * adapter.
     */
    private void parse(JSONObject jsonObject) {
        mList.clear();
        JSONArray jsonArray = jsonObject.optJSONArray("item_array");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("KEY_ITEM_ID", jsonArray.optJSONObject(i).optString("item_id", "0"));
                map.put("KEY_ITEM_NAME", jsonArray.optJSONObject(i).optString("item_name", ""));
                map.put("KEY_DEFAULT_VALUE", jsonArray.optJSONObject(i).optString("default_value", ""));
                map.put("KEY_MAX_VALUE", jsonArray.optJSONObject(i).optString("max_value", ""));
                map.put("KEY_MIN_VALUE", jsonArray.optJSONObject(i).optString("min_value", ""));
                map.put("KEY_FIRST_UNIT", jsonArray.optJSONObject(i).optString("first_unit", ""));
                map.put("KEY_SECOND_UNIT", jsonArray.optJSONObject(i).optString("second_unit", ""));
                mList.add(map);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            if (ms903 != null) {
                ms903.showReload();
            }
        }
    }

    /**
     * Builds the single-picker dialog but does not show it. npCommon is set here and read by the
     * caller's OK listener, and Cancel just closes the dialog. An empty title leaves the dialog
     * untitled, which is also true of the other two factories.
     */
    public AlertDialog createOnePickerDialog(String title, String unit, int maxValue, int minValue, int defaultValue, final DialogInterface.OnClickListener onPositiveButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_number_picker_one, null);

        npCommon = (NumberPicker) v.findViewById(R.id.numberPicker);
        npCommon.setMaxValue(maxValue);
        npCommon.setMinValue(minValue);
        npCommon.setValue(defaultValue);

        TextView tvUnit = (TextView) v.findViewById(R.id.numberUnit);
        tvUnit.setText(unit);

        builder.setView(v)
                .setPositiveButton(android.R.string.ok, onPositiveButtonClickListener)
                .setNegativeButton(android.R.string.cancel, null);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.create();
    }

    /**
     * Minutes run from 0 to 60 and seconds from 0 to 59. The start values come from the row's two
     * stored parts.
     */
    public AlertDialog createTwoPickerDialog(String title, int defaultMin, int defaultSec, final DialogInterface.OnClickListener onPositiveButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_number_picker_two, null);

        npMin = (NumberPicker) v.findViewById(R.id.np_min);
        npSec = (NumberPicker) v.findViewById(R.id.np_sec);
        npMin.setMaxValue(60);
        npMin.setMinValue(0);
        npSec.setMaxValue(59);
        npSec.setMinValue(0);

        npMin.setValue(defaultMin);
        npSec.setValue(defaultSec);

        builder.setView(v)
                .setPositiveButton(android.R.string.ok, onPositiveButtonClickListener)
                .setNegativeButton(android.R.string.cancel, null);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.create();
    }

    /**
     * Four digit pickers. npFour is the leading digit and is limited to 1–9 while the others allow
     * 0–9, so the rebuilt value always has four digits, from 1000 to 9999.
     */
    public AlertDialog createThreePickerDialog(String title, int defaultFirst, int defaultSecond, int defaultThird, int defaultFourth, final DialogInterface.OnClickListener onPositiveButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_number_picker_three, null);

        npOne = (NumberPicker) v.findViewById(R.id.np_one);
        npTwo = (NumberPicker) v.findViewById(R.id.np_two);
        npThree = (NumberPicker) v.findViewById(R.id.np_three);
        npFour = (NumberPicker) v.findViewById(R.id.np_four);

        npOne.setMinValue(0);
        npTwo.setMinValue(0);
        npThree.setMinValue(0);
        npFour.setMinValue(1);
        npOne.setMaxValue(9);
        npTwo.setMaxValue(9);
        npThree.setMaxValue(9);
        npFour.setMaxValue(9);

        npOne.setValue(defaultFirst);
        npTwo.setValue(defaultSecond);
        npThree.setValue(defaultThird);
        npFour.setValue(defaultFourth);

        builder.setView(v)
                .setPositiveButton(android.R.string.ok, onPositiveButtonClickListener)
                .setNegativeButton(android.R.string.cancel, null);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.create();
    }


    /**
     * Reuses the modify_save menu and hides its refresh item, so save is the action left on this
     * screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_save, menu);
        menu.findItem(R.id.action_refresh).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save starts the upload; any other item is passed on to the base class.
        if (item.getItemId() == R.id.action_save) {
            post();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uploads every row together with the summary text. An empty summary stops with a prompt
     * before any network check or request.
     */
    private void post() {
        if (mEtSuggest.getText().toString().length() <= 0) {
            LogManager.shortSnackbar(coordinator, "请随便说点什么...");
            return;
        }
        if (UrlManager.netCheck(mActivity, coordinator)) {
            JSONArray jsAry = new JSONArray();
            // Each row becomes an object holding the item id and name, the picked values as
            // first_result and second_result, and both units. org.json drops a key whose value is
            // null, so second_result is left out for rows whose two-part value was never set.
            if (mList != null && mList.size() > 0) {
                for (int i = 0; i < mList.size(); i++) {
                    JSONObject jsb = new JSONObject();
                    try {
                        jsb.put("item_id", mList.get(i).get("KEY_ITEM_ID"));
                        jsb.put("item_name", mList.get(i).get("KEY_ITEM_NAME"));
                        jsb.put("first_result", mList.get(i).get("KEY_DEFAULT_VALUE"));
                        jsb.put("second_result", mList.get(i).get("KEY_SECOND_VALUE"));
                        jsb.put("first_unit", mList.get(i).get("KEY_FIRST_UNIT"));
                        jsb.put("second_unit", mList.get(i).get("KEY_SECOND_UNIT"));
                        jsAry.put(jsb);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            // The progress dialog covers the request; both callbacks dismiss it before doing
            // anything else.
            progressDialog = DialogManager.showProgressDialog(mActivity, "正在上传数据...");
            DialogManager.setDialogOnBackKey(progressDialog, null);
            // userid comes from the logged-in User, member_id is the id passed to start(), and
            // result_array is the row array serialized as a string.
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/member.jsp")
                    .action("setMemberTineng")
                    .put("userid", new User(mActivity).userId)
                    .put("member_id", getIntent().getIntExtra("id", 0))
                    .put("result_array", jsAry.toString())
                    .put("summary", mEtSuggest.getText().toString())
                    .post(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                            if (result.hasNetwork()) {
                                LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                            }
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject != null) {
                                // On a true flag an update event naming PhysicalActivity is posted
                                // and the screen finishes. The server's message is shown as a
                                // snackbar whether the flag is true or false.
                                if (jsonObject.optBoolean("type", false)) {
                                    EventManager.get().post(EventManager.newUpdate(PhysicalAddActivity.class, PhysicalActivity.class));
                                    finish();
                                }
                                LogManager.shortSnackbar(coordinator, jsonObject.optString("msg", getString(R.string.http_unknown)));
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                            }
                        }
                    });
        }
    }
}
