/*
 * Collects a body-side assessment for one member and uploads it. onCreate binds 17 rows, each a
 * title label plus a radio group, and 6 advice text boxes by index, then fires six
 * getCommonLanguage requests (class ids 17 to 22) that fill six suggestion lists in the
 * background. Tapping an advice icon opens a bottom sheet over the matching list and copies the
 * picked phrase into the matching box. The save menu item triggers post, which builds one JSON
 * object per row, attaches advice text to six fixed rows, and sends the array with the member id
 * taken from the launch intent.
 */
package com.tellatra.fitness.coach.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.fragment.PostureSideFragment;
import com.tellatra.fitness.coach.widget.BottomSheetDialogView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.DialogManager;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * 体侧添加
 */
public class PostureSideAddActivity extends BaseActivity {
    /**
     * Intent extra key for the member id; start writes it and post reads it back, with 0 when the
     * extra is absent.
     */
    private static final String ARG_ID = "id";
    private CoordinatorLayout coordinator;
    /**
     * Row title labels; index i here pairs with radioGroups[i], and both are filled from textIds
     * and radioIds in one loop, so the label, group and id arrays must all keep the same length of
     * 17.
     */
    private TextView[] textViews = new TextView[17];
    private int[] textIds = {R.id.txt_name0, R.id.txt_name1, R.id.txt_name2, R.id.txt_name3, R.id.txt_name4, R.id
            .txt_name5, R.id.txt_name6, R.id.txt_name7, R.id.txt_name8, R.id.txt_name9, R.id.txt_name10, R.id
            .txt_name11, R.id.txt_name12, R.id.txt_name13, R.id.txt_name14, R.id.txt_name15, R.id.txt_name16};
    private RadioGroup[] radioGroups = new RadioGroup[17];
    private int[] radioIds = {R.id.radioGroup0, R.id.radioGroup1, R.id.radioGroup2, R.id.radioGroup3, R.id
            .radioGroup4, R.id.radioGroup5, R.id.radioGroup6, R.id.radioGroup7, R.id.radioGroup8, R.id.radioGroup9, R
            .id.radioGroup10, R.id.radioGroup11, R.id.radioGroup12, R.id.radioGroup13, R.id.radioGroup14, R.id
            .radioGroup15, R.id.radioGroup16};
    /**
     * Advice boxes; box k is filled from the k-th suggestion list and sent with one fixed row
     * chosen in post.
     */
    private EditText[] editTexts = new EditText[6];
    private int[] editIds = {R.id.editText0, R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id
            .editText5};
    private ProgressDialog dialog;
    /**
     * Suggestion lists filled by get for class ids 17 through 22 in order, mOneList for 17 up to
     * mSixList for 22. They start empty and stay empty if a request fails or returns no data, in
     * which case the bottom sheet is handed an empty list.
     */
    private ArrayList<String> mOneList = new ArrayList<String>();
    private ArrayList<String> mTwoList = new ArrayList<String>();
    private ArrayList<String> mThreeList = new ArrayList<String>();
    private ArrayList<String> mFourList = new ArrayList<String>();
    private ArrayList<String> mFiveList = new ArrayList<String>();
    private ArrayList<String> mSixList = new ArrayList<String>();

    /**
     * Launches this screen for the member with the given id, which post later sends as member_id.
     */
    public static void start(Context context, int id) {
        Intent starter = new Intent(context, PostureSideAddActivity.class);
        starter.putExtra(ARG_ID, id);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posture_side_add);
        initToolbar();
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        // Binds rows by position: radioIds.length bounds the loop and the same index is used into
        // textIds.
        for (int i = 0; i < radioIds.length; i++) {
            radioGroups[i] = (RadioGroup) findViewById(radioIds[i]);
            textViews[i] = (TextView) findViewById(textIds[i]);
        }
        for (int i = 0; i < editIds.length; i++) {
            editTexts[i] = (EditText) findViewById(editIds[i]);
        }
        get(17);
        get(18);
        get(19);
        get(20);
        get(21);
        get(22);
    }

    /**
     * Dispatches by view id: each advice icon opens a bottom sheet over its list, and the chosen
     * position is looked up in that same list to replace the box text rather than append to it.
     * Example: iv_advice_3 shows mFourList (class 20) and writes the picked phrase into
     * editTexts[3].
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_advice_0:
                BottomSheetDialogView.show(mActivity, mOneList, new BottomSheetDialogView
                        .OnItemClickListener() {
                    @Override
                    public void onItemClickListener(int position) {
                        editTexts[0].setText(mOneList.get(position));
                    }
                });
                break;
            case R.id.iv_advice_1:
                BottomSheetDialogView.show(mActivity, mTwoList, new BottomSheetDialogView
                        .OnItemClickListener() {
                    @Override
                    public void onItemClickListener(int position) {
                        editTexts[1].setText(mTwoList.get(position));
                    }
                });
                break;
            case R.id.iv_advice_2:
                BottomSheetDialogView.show(mActivity, mThreeList, new BottomSheetDialogView
                        .OnItemClickListener() {
                    @Override
                    public void onItemClickListener(int position) {
                        editTexts[2].setText(mThreeList.get(position));
                    }
                });
                break;
            case R.id.iv_advice_3:
                BottomSheetDialogView.show(mActivity, mFourList, new BottomSheetDialogView
                        .OnItemClickListener() {
                    @Override
                    public void onItemClickListener(int position) {
                        editTexts[3].setText(mFourList.get(position));
                    }
                });
                break;
            case R.id.iv_advice_4:
                BottomSheetDialogView.show(mActivity, mFiveList, new BottomSheetDialogView
                        .OnItemClickListener() {
                    @Override
                    public void onItemClickListener(int position) {
                        editTexts[4].setText(mFiveList.get(position));
                    }
                });
                break;
            case R.id.iv_advice_5:
                BottomSheetDialogView.show(mActivity, mSixList, new BottomSheetDialogView
                        .OnItemClickListener() {
                    @Override
                    public void onItemClickListener(int position) {
                        editTexts[5].setText(mSixList.get(position));
                    }
                });
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_save, menu);
        // The shared modify_save menu carries a refresh item that this screen hides, leaving only
        // save visible from that menu.
        menu.findItem(R.id.action_refresh).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save starts the upload and consumes the event; any other item, such as home, falls
        // through to the base class.
        if (item.getItemId() == R.id.action_save) {
            post();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches common phrases for one class id. A null body, a false type, or a missing or empty
     * dataArray adds nothing, and request failures are ignored without any message. Each element's
     * content field is appended, as an empty string when the field is absent; a class id outside
     * 17 to 22 would be fetched but its data dropped.
     */
    private void get(final int classId) {
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/my_info.jsp").action("getCommonLanguage").put
                ("class_id", classId).get(new OkHttpManager.Callback() {
            @Override
            public void failure(OkHttpManager.Result result) throws Exception {

            }

            @Override
            public void success(OkHttpManager.Result result) throws Exception {
                JSONObject json = result.jsonObject(false);
                if (json == null) {
                    return;
                }
                if (json.optBoolean("type", false)) {
                    JSONArray body = json.optJSONArray("dataArray");
                    if (body != null && body.length() > 0) {
                        if (classId == 17) {
                            for (int i = 0; i < body.length(); i++) {
                                JSONObject jsonObject = body.optJSONObject(i);
                                mOneList.add(jsonObject.optString("content", ""));
                            }
                        } else if (classId == 18) {
                            for (int i = 0; i < body.length(); i++) {
                                JSONObject jsonObject = body.optJSONObject(i);
                                mTwoList.add(jsonObject.optString("content", ""));
                            }
                        } else if (classId == 19) {
                            for (int i = 0; i < body.length(); i++) {
                                JSONObject jsonObject = body.optJSONObject(i);
                                mThreeList.add(jsonObject.optString("content", ""));
                            }
                        } else if (classId == 20) {
                            for (int i = 0; i < body.length(); i++) {
                                JSONObject jsonObject = body.optJSONObject(i);
                                mFourList.add(jsonObject.optString("content", ""));
                            }
                        } else if (classId == 21) {
                            for (int i = 0; i < body.length(); i++) {
                                JSONObject jsonObject = body.optJSONObject(i);
                                mFiveList.add(jsonObject.optString("content", ""));
                            }
                        } else if (classId == 22) {
                            for (int i = 0; i < body.length(); i++) {
                                JSONObject jsonObject = body.optJSONObject(i);
                                mSixList.add(jsonObject.optString("content", ""));
                            }
                        }
                    }
                }
            }
        });
    }

    private void post() {
        // Stops before building anything when UrlManager.netCheck returns false.
        if (!UrlManager.netCheck(mActivity, coordinator)) return;
        JSONArray jsonArray = new JSONArray();
        // One object per row, in row order 0 to 16, each holding title, an optional option and an
        // advice string.
        for (int i = 0; i < radioGroups.length; i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("title", textViews[i].getText().toString());
                // With nothing checked getCheckedRadioButtonId returns -1, findViewById then
                // returns null, and the option key is simply left out of that row's object.
                RadioButton rb = (RadioButton) this.findViewById(radioGroups[i].getCheckedRadioButtonId());
                if (rb != null) {
                    object.put("option", rb.getText().toString());
                }
                // Only rows 3, 5, 7, 10, 13 and 14 carry typed advice, taken from boxes 0 to 5 in
                // that order; every other row sends an empty string. Example: row 10 sends
                // editTexts[3], the box filled from mFourList.
                String advice = "";
                if (i == 3) {
                    advice = editTexts[0].getText().toString();
                } else if (i == 5) {
                    advice = editTexts[1].getText().toString();
                } else if (i == 7) {
                    advice = editTexts[2].getText().toString();
                } else if (i == 10) {
                    advice = editTexts[3].getText().toString();
                } else if (i == 13) {
                    advice = editTexts[4].getText().toString();
                } else if (i == 14) {
                    advice = editTexts[5].getText().toString();
                }
                object.put("advice", advice);
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Shown before the request is sent; both callbacks dismiss it before doing anything else.
        dialog = DialogManager.showProgressDialog(mActivity, "正在上传数据...");
        DialogManager.setDialogOnBackKey(dialog, null);

        // Sends a count of 1, the current time in whole seconds (milliseconds divided by 1000, so
        // 1700000000123 becomes 1700000000), and the rows as a JSON array string.
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/member.jsp")
                .action("setMemberTitai_C")
                .put("member_id", getIntent().getIntExtra(ARG_ID, 0))
                .put("tice_num", 1)
                .put("tice_time", System.currentTimeMillis() / 1000)
                .put("tice_side", jsonArray.toString())
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Separates a failed request with network present from having no network
                        // at all, showing a different message for each.
                        if (result.hasNetwork()) {
                            LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                        } else {
                            LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        JSONObject json = result.jsonObject(false);
                        if (json == null) {
                            // An unparseable body shows the generic unknown-error message and
                            // leaves the screen open so the user can save again.
                            LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                            return;
                        }
                        // On type true an update event naming this class and PostureSideFragment
                        // is posted and the screen finishes; the server msg, or the unknown-error
                        // text when msg is missing, is shown in both outcomes, and on a false type
                        // the user stays on the form.
                        if (json.optBoolean("type", false)) {
                            EventManager.get().post(EventManager.newUpdate(PostureSideAddActivity.class,
                                    PostureSideFragment.class));
                            finish();
                        }
                        LogManager.shortSnackbar(coordinator, json.optString("msg", getString(R.string.http_unknown)));
                    }
                });
    }
}
