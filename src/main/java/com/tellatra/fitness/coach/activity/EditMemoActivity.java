/*
 * Edits one member memo and saves or deletes it through the coach member endpoint. The start
 * overload used picks the mode: a memo JSON string opens an existing note with the delete button
 * visible, and a bare member id opens an empty note with the delete button gone. The save menu
 * item sends setMemberNote with the note id from the JSON, or 0 for a new note. The confirmed
 * delete button sends setMemberNoteDel. Both requests share one progress dialog and store the call
 * in mCall so cancelling the dialog cancels it, and a true "type" reply posts update events for
 * StudentIndexActivity and MemoActivity and then finishes.
 */
package com.tellatra.fitness.coach.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tellatra.fitness.coach.R;

import org.json.JSONException;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class EditMemoActivity extends BaseActivity implements View.OnClickListener {

    private EditText etContent;
    private Button btnDel;

    /**
     * Extra keys for the two modes. onCreate checks ARG_ITEM first, so an intent carrying both
     * keys opens in edit mode.
     */
    private static final String ARG_ITEM = "item";
    private static final String ARG_ID = "id";

    private ProgressDialog progressDialog;

    /**
     * Parsed memo in edit mode. It stays null in add mode or when the item string fails to parse,
     * and its null check in onOptionsItemSelected chooses between update and add.
     */
    private JSONObject json;
    /**
     * Member id used only when adding. It comes from getIntExtra with a default of 0 and is left
     * at 0 when the activity was opened with a memo.
     */
    private int memberId;

    /**
     * Opens add mode for the given member. onCreate reads the id back under ARG_ID.
     */
    public static void start(Context context, int memberId) {
        Intent starter = new Intent(context, EditMemoActivity.class);
        starter.putExtra(ARG_ID, memberId);
        context.startActivity(starter);
    }

    /**
     * Opens edit mode. The object travels as its JSON text and onCreate parses it back into the
     * json field.
     */
    public static void start(Context context, JSONObject jsonObject) {
        Intent starter = new Intent(context, EditMemoActivity.class);
        starter.putExtra(ARG_ITEM, jsonObject.toString());
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_memo);

        initToolbar();
        etContent = (EditText) findViewById(R.id.memo_et_content);
        btnDel = (Button) findViewById(R.id.memo_btn_delete);

        // Touches outside the dialog do not cancel it, but other cancels such as the back key
        // reach the listener, which aborts the pending call held in mCall.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在提交请求...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (EditMemoActivity.this.mCall != null) {
                    EditMemoActivity.this.mCall.cancel();
                }
            }
        });

        Intent intent = getIntent();
        if (intent.hasExtra(ARG_ITEM)) {
            btnDel.setVisibility(View.VISIBLE);
            try {
                json = new JSONObject(intent.getStringExtra(ARG_ITEM));
                // optString gives an empty string when "content" is missing, so the editor starts
                // blank instead of failing.
                etContent.setText(json.optString("content"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (intent.hasExtra(ARG_ID)) {
            btnDel.setVisibility(View.GONE);
            memberId = intent.getIntExtra(ARG_ID, 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_save) {

            // Only fully empty text is rejected. Whitespace-only content passes TextUtils.isEmpty
            // and is sent.
            if (TextUtils.isEmpty(etContent.getText().toString())) {
                LogManager.tS(mActivity, "内容不能为空");
            } else {
                if (json != null) {
                    // member_id and note_id are read as strings and then parsed, so the memo may
                    // hold them as numbers or numeric text. A missing key yields "" and parseInt
                    // throws NumberFormatException.
                    setMemberNote(Integer.parseInt(json.optString("member_id")),
                            etContent.getText().toString(), Integer.parseInt(json.optString("note_id")));
                } else {
                    // A new note is sent with note_id 0. For example, memberId 42 sends
                    // member_id=42 and note_id=0.
                    setMemberNote(memberId, etContent.getText().toString(), 0);
                }

            }

        } else {
            // Other items fall through to the superclass handler, and its return value is passed
            // on.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.memo_btn_delete:
                // The delete runs only after the user confirms. The cancel button just closes the
                // dialog with no request.
                new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                        .setTitle("删除").setMessage("您确定要删除该条备忘录吗？")
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // note_id comes from the memo JSON, so this path depends
                                        // on edit mode, which is the only mode that makes the
                                        // delete button visible.
                                        setMemberNoteDel(Integer.parseInt(json.optString("note_id")));
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).create().show();
                break;
        }
    }

    /**
     * Posts the memo text to setMemberNote, with noteId 0 for a new note and the existing id
     * otherwise. The reply is handled in the callback.
     */
    private void setMemberNote(final int memberId, String content, final int noteId) {

        // The dialog is shown only if it is not already showing. A second save still starts a new
        // call, and that call replaces mCall.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // Keeping the call in mCall lets the progress dialog's cancel listener abort it.
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/member.jsp")
                .action("setMemberNote").put("member_id", memberId)
                .put("content", content).put("note_id", noteId)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        // Each callback dismisses the spinner before it reports anything.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // hasNetwork chooses between the request-failure message and the
                        // no-network message.
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A null parsed body falls through to the generic http_unknown message.
                        JSONObject jsonObject = result.jsonObject(false);
                        if (jsonObject != null) {
                            // A missing or false "type" counts as failure. The server's "msg" is
                            // shown in that case, or http_unknown when "msg" is absent.
                            if (jsonObject.optBoolean("type", false)) {
                                // Both the student page and the memo list get an update event
                                // before this screen finishes.
                                EventManager.get().post(EventManager.newUpdate(EditMemoActivity.class,
                                        StudentIndexActivity.class));
                                EventManager.get().post(EventManager.newUpdate(EditMemoActivity.class,
                                        MemoActivity.class));
                                LogManager.tS(mActivity, "保存成功");
                                finish();
                            } else {
                                LogManager.tS(mActivity, jsonObject.optString("msg",
                                        getString(R.string.http_unknown)));
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }
                });

    }

    /**
     * Deletes by note id alone. The reply handling matches setMemberNote apart from the success
     * text.
     */
    private void setMemberNoteDel(int noteId) {

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/member.jsp")
                .action("setMemberNoteDel").put("note_id", noteId)
                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        JSONObject jsonObject = result.jsonObject(false);
                        if (jsonObject != null) {
                            if (jsonObject.optBoolean("type", false)) {
                                EventManager.get().post(EventManager.newUpdate(EditMemoActivity.class,
                                        StudentIndexActivity.class));
                                EventManager.get().post(EventManager.newUpdate(EditMemoActivity.class,
                                        MemoActivity.class));
                                LogManager.tS(mActivity, "删除成功");
                                finish();
                            } else {
                                LogManager.tS(mActivity, jsonObject.optString("msg",
                                        getString(R.string.http_unknown)));
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }
                });

    }
}
