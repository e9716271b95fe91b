/*
 * Lists short reusable phrases for one category, passed in as ARG_TYPE, and lets the coach add,
 * edit, delete and pin their own. get() loads every phrase of that category from the server and
 * splits it into a default list and the coach's own list. Each list is shown through a
 * WordsAdapter bound to the same ArrayList instance the activity fills. Every successful create,
 * edit, delete or pin request ends by calling get() again, so the screen is rebuilt from the
 * server rather than patched locally.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.widget.ListViewForScroll;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.base.BaseActivity;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * 常用语言
 */
public class CommonPhraseActivity extends BaseActivity {

    /**
     * One dialog instance, built once in init(), is reused for every tap on an own phrase; its
     * delete, modify and pin buttons are rebound on each tap to that row's position.
     */
    private AlertDialog wordsHandle;
    private View wordsHandleView;
    private LayoutInflater inflater;
    private ViewGroup viewGroup;
    private ListViewForScroll listViewDef;
    private ListViewForScroll listViewMod;
    private ScrollView scrollView;

    private WordsAdapter adapterDef;
    private WordsAdapter adapterMod;
    /**
     * Backing lists handed by reference to adapterDef and adapterMod. The adapter may append a
     * placeholder row to them, and get() clears and refills them in place, so the adapters see the
     * new data after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> mListDef = new ArrayList<>();
    private ArrayList<HashMap<String, String>> mListMod = new ArrayList<>();

    /**
     * Extra carrying the category id, which is sent as class_id when loading and when saving
     * phrases.
     */
    public static final String ARG_TYPE = "ARG_TYPE";
    /**
     * Extra carrying the text passed to initToolbar as the screen title.
     */
    public static final String ARG_TITLE = "ARG_TITLE";

    /**
     * Packs both extras into the intent, so callers need not know the key names.
     */
    public static void start(Context context, String type, String title) {
        Intent starter = new Intent(context, CommonPhraseActivity.class);
        starter.putExtra(ARG_TYPE, type);
        starter.putExtra(ARG_TITLE, title);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_phrase);
        initToolbar(getIntent().getStringExtra(ARG_TITLE));
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.words_create, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The write action opens the same create dialog as tapping the empty placeholder in the
        // own list.
        if (item.getItemId() == R.id.action_write) {
            createWords();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {

        viewGroup = (ViewGroup) findViewById(R.id.coordinator);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        inflater = LayoutInflater.from(mActivity);

        wordsHandleView = inflater.inflate(R.layout.dialog_words0, null);
        // The dialog is created here but only shown from the own-list tap handler, after its text
        // and buttons are set for the tapped row.
        wordsHandle = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme).setView(wordsHandleView).create();

        listViewDef = (ListViewForScroll) findViewById(R.id.lv_default_words);
        listViewMod = (ListViewForScroll) findViewById(R.id.lv_mod_words);
        adapterDef = new WordsAdapter(mActivity, mListDef);
        adapterMod = new WordsAdapter(mActivity, mListMod);
        listViewDef.setAdapter(adapterDef);
        listViewMod.setAdapter(adapterMod);
        // Scrolls to the top so the default list is in view when the screen opens.
        scrollView.smoothScrollTo(0, 0);

        listViewDef.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String name = mListDef.get(position).get(WordsAdapter.KEY_NAME);

                if (name.equals(WordsAdapter.SP_NULL)) {
                }
            }
        });
        listViewMod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                String name = mListMod.get(position).get(WordsAdapter.KEY_NAME);

                // The placeholder row that WordsAdapter.getCount adds to an empty list has SP_NULL
                // as its name and no id, so tapping it starts a new phrase instead of opening the
                // action dialog.
                if (name.equals(WordsAdapter.SP_NULL)) {
                    createWords();
                } else if (!wordsHandle.isShowing()) {
                    TextView textView = (TextView) wordsHandleView.findViewById(R.id.dialog_words_txt);
                    wordsHandleView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wordsHandle.dismiss();
                            deleteWords(mListMod.get(position).get(WordsAdapter.KEY_ID));
                        }
                    });
                    wordsHandleView.findViewById(R.id.tv_modify).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wordsHandle.dismiss();
                            modifyWords(mListMod.get(position).get(WordsAdapter.KEY_NAME), mListMod.get(position).get(WordsAdapter.KEY_ID));
                        }
                    });
                    wordsHandleView.findViewById(R.id.tv_top).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wordsHandle.dismiss();
                            // This is the only caller of topWords, so opt_type is always sent as
                            // 1.
                            topWords(mListMod.get(position).get(WordsAdapter.KEY_ID), true);
                        }
                    });
                    textView.setText(mListMod.get(position).get(WordsAdapter.KEY_NAME));
                    wordsHandle.show();
                }
            }
        });

        // Loading is posted to the list's message queue, so the first request starts after
        // onCreate has returned rather than inside init itself.
        listViewMod.post(new Runnable() {
            @Override
            public void run() {
                get();
            }
        });

    }

    /**
     * Offers a retry that reruns the full load. It is used when the request fails or when the
     * reply has no JSON object or no dataArray.
     */
    private void showReload() {
        Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_LONG)
                .setAction("重试", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        get();
                    }
                })
                .show();
    }

    /**
     * Nothing is sent when UrlManager.netCheck returns false. Each request stores its call in
     * mCall, replacing the one stored before.
     */
    private void get() {

        if (UrlManager.netCheck(mActivity, viewGroup)) {
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("getCommonLanguage")
                    .put("class_id", getIntent().getStringExtra(ARG_TYPE))
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            showReload();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject object = result.jsonObject(false);
                            // A reply that does not parse to a JSON object is handled like a
                            // network failure, with a retry action.
                            if (object == null) {
                                showReload();
                            } else if (!object.optBoolean("type")) {
                                Snackbar.make(viewGroup, object.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                            } else {
                                JSONArray array = object.optJSONArray("dataArray");
                                if (array == null) {
                                    showReload();
                                } else {
                                    // Both lists are cleared first, which also drops any
                                    // placeholder row. Each item is then routed by coach_id: for
                                    // example, coach_id 37 goes to the own list, while 0 or a
                                    // missing field goes to the default list.
                                    mListDef.clear();
                                    mListMod.clear();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject phrase = array.getJSONObject(i);
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put(WordsAdapter.KEY_NAME, phrase.optString("content"));
                                        // The id is stored as a string. A missing or non-numeric
                                        // language_id becomes "0".
                                        hashMap.put(WordsAdapter.KEY_ID, phrase.optInt("language_id") + "");
                                        if (phrase.optInt("coach_id", 0) > 0) {
                                            mListMod.add(hashMap);
                                        } else {
                                            mListDef.add(hashMap);
                                        }
                                    }
                                    adapterDef.notifyDataSetChanged();
                                    adapterMod.notifyDataSetChanged();
                                    LogManager.e("!!!!!!!!!!!!!!!!!!!", object.toString());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Sends a delete for one phrase. The id is wrapped as a one-element array string, so 12
     * becomes "[12]".
     */
    private void deleteWords(final String language_id) {
        if (UrlManager.netCheck(mActivity, viewGroup)) {

            String language_ids = "[" + language_id + "]";
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("setCommonLanguageDel")
                    .put("language_ids", language_ids)
                    .post(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            // The retry action resends the same id.
                            Snackbar.make(viewGroup, "删除失败,请检查网络状态", Snackbar.LENGTH_LONG)
                                    .setAction("重试", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            deleteWords(language_id);
                                        }
                                    }).setActionTextColor(getResources().getColor(R.color.colorPrimary))
                                    .show();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject object = result.jsonObject(false);
                            if (object == null) {
                                Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_LONG)
                                        .setAction("重试", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deleteWords(language_id);
                                            }
                                        }).setActionTextColor(getResources().getColor(R.color.colorPrimary))
                                        .show();
                            } else {
                                // The lists are reloaded whether or not the server accepted the
                                // delete, so the screen shows the server's state either way.
                                if (object.optBoolean("type")) {
                                    Snackbar.make(viewGroup, "删除成功", Snackbar.LENGTH_SHORT).show();
                                } else
                                    Snackbar.make(viewGroup, object.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                                get();
                            }
                        }
                    });
        }
    }


    /**
     * Sends setCommonLanguageTop for one id, using the same bracket format as deleteWords, with
     * opt_type sent as 1 for true and 0 for false. Both retry paths resend the same two arguments.
     */
    private void topWords(final String language_id, final boolean opt_type) {
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            String language_ids = "[" + language_id + "]";
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("setCommonLanguageTop")
                    .put("language_ids", language_ids)
                    .put("opt_type", opt_type ? 1 : 0)
                    .post(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            Snackbar.make(viewGroup, "修改失败,请检查网络状态", Snackbar.LENGTH_LONG)
                                    .setAction("重试", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            topWords(language_id, opt_type);
                                        }
                                    }).setActionTextColor(getResources().getColor(R.color.colorPrimary))
                                    .show();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject object = result.jsonObject(false);
                            if (object == null) {
                                Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_LONG)
                                        .setAction("重试", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                topWords(language_id, opt_type);
                                            }
                                        }).setActionTextColor(getResources().getColor(R.color.colorPrimary))
                                        .show();
                            } else {
                                // As with delete, the lists are reloaded whatever the type flag
                                // says.
                                if (object.optBoolean("type")) {
                                    Snackbar.make(viewGroup, "修改成功", Snackbar.LENGTH_SHORT).show();
                                } else
                                    Snackbar.make(viewGroup, object.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                                get();
                            }
                        }
                    });
        }
    }

    /**
     * Builds a fresh multi-line input dialog on each call, showing up to 9 lines with text
     * anchored to the top. Submitting passes a null id, so postWords creates a new phrase.
     */
    private void createWords() {

        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_text_input, null);
        final EditText inputField = (EditText) view.findViewById(R.id.dialog_words_txt);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputField.setSingleLine(false);
        inputField.setHorizontallyScrolling(false);
        inputField.setMaxLines(9);
        inputField.setGravity(Gravity.TOP);
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("新建常用语言")
                .setView(view)
                .setCancelable(true)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank or whitespace-only input is refused, but accepted text is posted
                        // untrimmed, so leading and trailing spaces reach the server.
                        if (inputField.getText().toString().trim().length() < 1)
                            Snackbar.make(viewGroup, "输入内容不能为空", Snackbar.LENGTH_SHORT).show();
                        else
                            postWords(inputField.getText().toString(), null);
                    }
                }).show();
    }

    /**
     * Uses the same dialog setup as createWords, prefilled with the current text. Submitting
     * carries the row's id, so postWords edits that phrase.
     */
    private void modifyWords(String content, final String language_id) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_text_input, null);
        final EditText inputField = (EditText) view.findViewById(R.id.dialog_words_txt);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputField.setSingleLine(false);
        inputField.setHorizontallyScrolling(false);
        inputField.setMaxLines(9);
        inputField.setGravity(Gravity.TOP);
        inputField.setText(content);
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("修改常用语言")
                .setView(view)
                .setCancelable(true)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (inputField.getText().toString().trim().length() < 1)
                            Snackbar.make(viewGroup, "输入内容不能为空", Snackbar.LENGTH_SHORT).show();
                        else
                            postWords(inputField.getText().toString(), language_id);
                    }
                }).show();
    }

    //    language_id 不为空可以进行修改，反之新建
    private void postWords(final String content, @Nullable final String language_id) {

        // Text equal to the placeholder label SP_NULL is refused, because a saved phrase with that
        // name would be taken for the empty-list placeholder by the tap handler.
        if (WordsAdapter.SP_NULL.equals(content))
            Snackbar.make(viewGroup, "添加失败", Snackbar.LENGTH_SHORT).show();
        else
            if (UrlManager.netCheck(mActivity, viewGroup)) {
                // Nothing is sent when netCheck returns false. The request goes out as a GET with
                // the category from ARG_TYPE.
                mCall = UrlManager.okHttp(mActivity)
                        .path("action/coachjson/my_info.jsp")
                        .action("setCommonLanguageEdit")
                        .put("content", content)
                        .put("class_id", getIntent().getStringExtra(ARG_TYPE))
                        .put("language_id", language_id == null ? 0 : language_id)
                        .get(new OkHttpManager.Callback() {
                            @Override
                            public void failure(OkHttpManager.Result result) throws Exception {
                                Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                            }

                            @Override
                            public void success(OkHttpManager.Result result) throws Exception {
                                JSONObject object = result.jsonObject(false);
                                if (object == null) {
                                    Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                                } else if (!object.optBoolean("type")) {
                                    Snackbar.make(viewGroup, object.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                                } else {
                                    // The same success message is shown for edits and for new
                                    // phrases. Only this branch reloads; failures leave the lists
                                    // as they are.
                                    Snackbar.make(viewGroup, "添加成功", Snackbar.LENGTH_SHORT).show();
                                    get();
                                }
                            }
                        });
            }
    }

    /**
     * Adapter over maps keyed by KEY_NAME and KEY_ID. It keeps the caller's list object rather
     * than a copy, so changes made by the activity or by getCount are seen on both sides.
     */
    public class WordsAdapter extends BaseAdapter {
        public static final String KEY_ID = "KEY_ID";
        public static final String KEY_NAME = "KEY_NAME";
        public static final String KEY_STATE = "KEY_STATE";
        private static final String IS_TOP = "IS_TOP";
        /**
         * Label of the placeholder row. The activity's tap handlers and postWords also use it as a
         * sentinel value.
         */
        public static final String SP_NULL = "暂无常用语";
        private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        private Context context;

        public WordsAdapter(Context context, ArrayList<HashMap<String, String>> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            // When the list is empty, a placeholder row is appended to the shared list itself, so
            // the count becomes 1 and the list stays non-empty until get() clears it.
            if (list.size() == 0) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put(KEY_NAME, SP_NULL);
                list.add(hashMap);
            }
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever rows shift.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row reuses the views cached in its ViewHolder tag instead of looking them
            // up again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_words, null);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_words_name);
                viewHolder.ll_name = (LinearLayout) convertView.findViewById(R.id.ll_word_name);
                viewHolder.iv_forward = (ImageView) convertView.findViewById(R.id.iv_forward);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> hashMap = list.get(position);
            viewHolder.tv_name.setText(hashMap.get(KEY_NAME));

//            判断是否置顶、判断是否有数据
            if (position == 0 && !SP_NULL.equals(hashMap.get(KEY_NAME))) {
                // The first row gets the highlight colour unless it is the placeholder. Every
                // other row is reset to white, so a recycled view does not keep an old highlight.
                viewHolder.ll_name.setBackgroundColor(getResources().getColor(R.color.ripple_material_primary));
            } else
                viewHolder.ll_name.setBackgroundColor(getResources().getColor(R.color.white));

            return convertView;
        }

        protected class ViewHolder {
            TextView tv_name;
            ImageView iv_forward;
            LinearLayout ll_name;
        }
    }
}
