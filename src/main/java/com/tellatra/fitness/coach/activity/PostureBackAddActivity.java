/*
 * Builds a posture form of ten radio-group questions with four free-text advice fields, loads
 * suggestion phrases for those fields, and saves the answers for one member. onCreate binds the
 * views by index from parallel id arrays and fires four getCommonLanguage requests, and each
 * response fills one suggestion list. onClick shows a list in a bottom sheet so that a picked
 * phrase lands in the matching EditText. The save menu item calls post, which packs every question
 * into one JSON array, uploads it for the member id passed to start, and on success broadcasts an
 * update event and finishes.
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
import com.tellatra.fitness.coach.fragment.PostureBackFragment;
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

public class PostureBackAddActivity extends BaseActivity {

    /**
     * Extra key for the member id, written by start and read back in post with a default of 0 when
     * the extra is absent.
     */
    private static final String ARG_ID = "id";
    /**
     * Shown while post's request runs; both callbacks dismiss it only if it is still showing.
     */
    private ProgressDialog dialog;
    /**
     * Anchor for every snackbar, and passed to the network check in post.
     */
    private CoordinatorLayout coordinator;

    /**
     * The id given here is the member_id that post sends, so callers must pass the member being
     * assessed.
     */
    public static void start(Context context, int id) {
        Intent starter = new Intent(context, PostureBackAddActivity.class);
        starter.putExtra(ARG_ID, id);
        context.startActivity(starter);
    }

    /**
     * Title views of the ten questions; index i here, in radioIds and in both view arrays means
     * the same question, because onCreate and post walk them with one shared index.
     */
    private int[] textIds = {
            R.id.txt_name0,
            R.id.txt_name1,
            R.id.txt_name2,
            R.id.txt_name3,
            R.id.txt_name4,
            R.id.txt_name5,
            R.id.txt_name6,
            R.id.txt_name7,
            R.id.txt_name8,
            R.id.txt_name9};
    /**
     * Sized to match the ten ids; onCreate fills it using radioIds.length, so the two id arrays
     * must stay the same length.
     */
    private TextView[] textViews = new TextView[10];

    private int[] radioIds = {
            R.id.radioGroup0,
            R.id.radioGroup1,
            R.id.radioGroup2,
            R.id.radioGroup3,
            R.id.radioGroup4,
            R.id.radioGroup5,
            R.id.radioGroup6,
            R.id.radioGroup7,
            R.id.radioGroup8,
            R.id.radioGroup9};
    private RadioGroup[] radioGroups = new RadioGroup[10];

    /**
     * Four advice inputs; editTexts[k] receives picks from the k-th suggestion list and is sent
     * with question 1, 3, 4 or 5 in post.
     */
    private int[] editIds = {
            R.id.editText0,
            R.id.editText1,
            R.id.editText2,
            R.id.editText3};
    /**
     * Parallel to editIds, filled in onCreate's second loop.
     */
    private EditText[] editTexts = new EditText[4];

    /**
     * Suggestion phrases, filled asynchronously by get and only appended to; until the matching
     * response arrives, the list handed to the bottom sheet is empty.
     */
    private ArrayList<String> mNeckList = new ArrayList<>();
    private ArrayList<String> mShoulderList = new ArrayList<>();
    private ArrayList<String> mShoulderBladeList = new ArrayList<>();
    private ArrayList<String> mThoracolumbarList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_posture_back_add);
        initToolbar();
        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);

        // One loop fills both radio groups and title views, relying on radioIds and textIds both
        // having ten entries.
        for (int i = 0; i < radioIds.length; i++) {
            radioGroups[i] = (RadioGroup) findViewById(radioIds[i]);
            textViews[i] = (TextView) findViewById(textIds[i]);
        }
        for (int i = 0; i < editIds.length; i++) {
            editTexts[i] = (EditText) findViewById(editIds[i]);
        }

        get(7);
        get(13);
        get(14);
        get(15);
    }

    /**
     * Each advice icon opens the sheet for its own list; the chosen position indexes that same
     * list, and the phrase replaces whatever the EditText held.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_advice_0:
                BottomSheetDialogView.show(mActivity, mNeckList,
                        new BottomSheetDialogView.OnItemClickListener() {
                            @Override
                            public void onItemClickListener(int position) {
                                editTexts[0].setText(mNeckList.get(position));
                            }
                        });
                break;
            case R.id.iv_advice_1:
                BottomSheetDialogView.show(mActivity, mShoulderList,
                        new BottomSheetDialogView.OnItemClickListener() {
                            @Override
                            public void onItemClickListener(int position) {
                                editTexts[1].setText(mShoulderList.get(position));
                            }
                        });
                break;
            case R.id.iv_advice_2:
                BottomSheetDialogView.show(mActivity, mShoulderBladeList,
                        new BottomSheetDialogView.OnItemClickListener() {
                            @Override
                            public void onItemClickListener(int position) {
                                editTexts[2].setText(mShoulderBladeList.get(position));
                            }
                        });
                break;
            case R.id.iv_advice_3:
                BottomSheetDialogView.show(mActivity, mThoracolumbarList,
                        new BottomSheetDialogView.OnItemClickListener() {
                            @Override
                            public void onItemClickListener(int position) {
                                editTexts[3].setText(mThoracolumbarList.get(position));
                            }
                        });
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_save, menu);
        // Only save is left usable; the refresh item from the shared menu resource is hidden.
        menu.findItem(R.id.action_refresh).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save is consumed here by returning true; every other item goes to the base class.
        if (item.getItemId() == R.id.action_save) {
            post();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the phrases for one class id; mCall is overwritten by each of the four calls from
     * onCreate, so it ends up holding only the last. Ids other than 7, 13, 14 and 15 are fetched
     * but discarded, and a failure leaves the list empty.
     */
    private void get(final int classId) {
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/my_info.jsp")
                .action("getCommonLanguage")
                .put("class_id", classId)
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject json = result.jsonObject(false);
                        // A missing, unparsable or type-false response, or an empty dataArray,
                        // adds nothing.
                        if (json != null && json.optBoolean("type", false)) {
                            JSONArray array = json.optJSONArray("dataArray");
                            if (array != null && array.length() > 0) {
                                if (classId == 7) {
                                    //颈
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jsonObject = array.optJSONObject(i);
                                        // A missing content field adds an empty string, so list
                                        // positions still line up with the array.
                                        mNeckList.add(jsonObject.optString("content", ""));
                                    }
                                } else if (classId == 13) {
                                    //肩
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jsonObject = array.optJSONObject(i);
                                        mShoulderList.add(jsonObject.optString("content", ""));
                                    }
                                } else if (classId == 14) {
                                    //肩胛骨
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jsonObject = array.optJSONObject(i);
                                        mShoulderBladeList.add(jsonObject.optString("content", ""));
                                    }
                                } else if (classId == 15) {
                                    //胸腰椎
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jsonObject = array.optJSONObject(i);
                                        mThoracolumbarList.add(jsonObject.optString("content", ""));
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {

                    }
                });
    }

    /**
     * Nothing is built or sent when the network check fails.
     */
    private void post() {
        if (UrlManager.netCheck(mActivity, coordinator)) {
            JSONArray array = new JSONArray();
            // One object per question, in question order, with title, option and advice keys.
            for (int i = 0; i < radioGroups.length; i++) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("title", textViews[i].getText().toString());
                    // With no button checked the id is -1, findViewById returns null, and the
                    // option key is left out for that question.
                    RadioButton radioButton = (RadioButton) findViewById(radioGroups[i].getCheckedRadioButtonId());
                    if (radioButton != null)
                        jsonObject.put("option", radioButton.getText().toString());

                    // Only four questions carry advice: question 1 takes editTexts[0], 3 takes
                    // [1], 4 takes [2] and 5 takes [3]; every other question sends an empty
                    // string. For example i = 4 sends the third field's text.
                    String advice = "";
                    if (i == 1) {
                        advice = editTexts[0].getText().toString();
                    } else if (i == 3) {
                        advice = editTexts[1].getText().toString();
                    } else if (i == 4) {
                        advice = editTexts[2].getText().toString();
                    } else if (i == 5) {
                        advice = editTexts[3].getText().toString();
                    }
                    jsonObject.put("advice", advice);
                    array.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            dialog = DialogManager.showProgressDialog(mActivity, "正在上传数据...");
            DialogManager.setDialogOnBackKey(dialog, null);

            // tice_time is in seconds, so 12,345,678 ms becomes 12,345; tice_back carries the
            // whole array as one string and tice_num is always 1.
            mCall = UrlManager.okHttp(mActivity).path("action/coachjson/member.jsp")
                    .action("setMemberTitai_B")
                    .put("member_id", getIntent().getIntExtra(ARG_ID, 0))
                    .put("tice_num", 1)
                    .put("tice_time", System.currentTimeMillis() / 1000)
                    .put("tice_back", array.toString())
                    .post(new OkHttpManager.Callback() {
                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            JSONObject json = result.jsonObject(false);
                            if (json != null) {
                                if (json.optBoolean("type", false)) {
                                    // On success the fragment is told to refresh before the
                                    // activity closes; the snackbar below then shows the server
                                    // msg, or http_unknown when msg is absent, whether or not type
                                    // was true.
                                    EventManager.get().post(EventManager.newUpdate(
                                            PostureBackAddActivity.class, PostureBackFragment.class));
                                    finish();
                                }
                                LogManager.shortSnackbar(coordinator, json.optString(
                                        "msg", getString(R.string.http_unknown)));
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_unknown);
                            }
                        }

                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            // Failures tell a request error apart from a missing connection.
                            if (result.hasNetwork()) {
                                LogManager.shortSnackbar(coordinator, R.string.http_request_failure);
                            } else {
                                LogManager.shortSnackbar(coordinator, R.string.http_not_network);
                            }
                        }
                    });
        }
    }
}
