/*
 * Shows the common phrases for one category and splits them into shared default phrases and the
 * coach's own phrases. The coach can filter the list by subcategory and then by body part, and can
 * create, edit, delete and pin their own phrases. start() passes the category id, onCreate stores
 * it in wordsType, and init() wires the views and queues the first load. Picking a row in the
 * filter panel replaces wordsType and calls getByType. Each edit request calls getByType again
 * once the server answers, which rebuilds both phrase lists. Every request goes to the same server
 * path and differs only by action name, and each one stores its call in mCall.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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

public class PostureCommonPhraseActivity
        extends BaseActivity
        implements View.OnClickListener {

    /**
     * Intent extra key for the starting category id. onCreate copies it into wordsType, and
     * onClick reads it again each time the category list is fetched, so that list is always rooted
     * at the starting category and not at the current filter.
     */
    public static final String ARG_TYPE = "ARG_TYPE";
    /**
     * Intent extra key for the toolbar title. It is only read once, in onCreate.
     */
    public static final String ARG_TITLE = "ARG_TITLE";
    /**
     * rb_all shows the chosen category's name and rb_all_part the chosen part's name. createWords
     * compares their texts with "全部" and "全部部位" to build the dialog title, so those labels double
     * as the "no filter" markers.
     */
    private RadioButton rb_all, rb_all_part;
    /**
     * Drop-down filter panel. onClick makes it visible, hideExpandPanel makes it GONE, and a touch
     * that reaches the panel itself also closes it.
     */
    private LinearLayout ll_expand;
    /**
     * Anchor for every Snackbar and the view handed to UrlManager.netCheck.
     */
    private ViewGroup viewGroup;
    private ScrollView scrollView;
    private ListViewForScroll listViewDef;
    private ListViewForScroll listViewMod;
    private ListView listViewAll;
    private ListView listViewPart;
    private LayoutInflater inflater;
    /**
     * Default phrases (coach_id absent or 0) and the coach's own phrases. The adapters hold these
     * same list objects, so callbacks clear and refill them in place and then notify the adapters,
     * rather than assigning new lists.
     */
    private ArrayList<HashMap<String, String>> mListDef = new ArrayList<>();
    private ArrayList<HashMap<String, String>> mListMod = new ArrayList<>();
    /**
     * Category rows for the filter panel. Row 0 is always the root entry built in getBodyTypeAll,
     * and a row's KEY_FOCUS value marks the last picked category.
     */
    private ArrayList<HashMap<String, String>> mListAll = new ArrayList<>();
    /**
     * Part rows for the chosen category. The list is emptied when the root "全部" category is
     * picked, and onClick uses an empty list to mean "no category chosen yet".
     */
    private ArrayList<HashMap<String, String>> mListPart = new ArrayList<>();
    private WordsAdapter adapterDef;
    private WordsAdapter adapterMod;
    private BodyTypeAllAdapter adapterAll;
    private BodyTypePartAdapter adapterPart;
    /**
     * One action dialog reused for every custom phrase. Its three buttons get new listeners each
     * time it opens, so they act on the row that was just tapped.
     */
    private AlertDialog wordsHandle;
    private View wordsHandleView;
    /**
     * class_id sent by the phrase loads and by postWords. It is the starting category after
     * onCreate and changes whenever a category or part row is picked.
     */
    private String wordsType = "";

    /**
     * typeId becomes ARG_TYPE, the class_id of the first load, of the category list and of the
     * phrases until a category or part is picked. typeName is used only as the toolbar title.
     */
    public static void start(Context context, String typeId, String typeName) {
        Intent intent = new Intent(context, PostureCommonPhraseActivity.class);
        intent.putExtra(ARG_TYPE, typeId);
        intent.putExtra(ARG_TITLE, typeName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posture_common_phrase);
        initToolbar(getIntent().getStringExtra(ARG_TITLE));
        // Must be set before init(), because init() queues get(), which sends wordsType as
        // class_id.
        wordsType = getIntent().getStringExtra(ARG_TYPE);
        rb_all = (RadioButton) findViewById(R.id.rb_all);
        rb_all_part = (RadioButton) findViewById(R.id.rb_all_part);
        // Both nav bars share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.ll_nav_all).setOnClickListener(this);
        findViewById(R.id.ll_nav_part).setOnClickListener(this);
        // Runs after rb_all and rb_all_part are found, because the list listeners set up in init()
        // write to those buttons.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds action_write, which onOptionsItemSelected routes to createWords.
        getMenuInflater().inflate(R.menu.words_create, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_write is handled here. Every other item, such as toolbar navigation, falls
        // through to the base class and takes its result.
        boolean wReturn = true;
        if (item.getItemId() == R.id.action_write) {
            createWords();
        } else {
            wReturn = super.onOptionsItemSelected(item);
        }
        return wReturn;
    }

    private void init() {
        viewGroup = (ViewGroup) findViewById(R.id.coordinator);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        ll_expand = (LinearLayout) findViewById(R.id.ll_expand);
        // Closes the panel on any touch that reaches the panel view itself. Returning false leaves
        // the event unconsumed, so normal touch handling goes on afterwards.
        ll_expand.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideExpandPanel();
                return false;
            }
        });
        inflater = LayoutInflater.from(mActivity);
        // Inflated once without a parent. The same view is reused each time wordsHandle opens, and
        // the Mod list handler looks up its buttons by id.
        wordsHandleView = inflater.inflate(R.layout.dialog_words0, null);
        wordsHandle = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                .setView(wordsHandleView)
                .create();
        listViewDef = (ListViewForScroll) findViewById(R.id.lv_default_words);
        listViewMod = (ListViewForScroll) findViewById(R.id.lv_mod_words);
        listViewAll = (ListView) findViewById(R.id.lv_all);
        listViewPart = (ListView) findViewById(R.id.lv_part);
        adapterDef = new WordsAdapter(mActivity, mListDef);
        adapterMod = new WordsAdapter(mActivity, mListMod);
        adapterAll = new BodyTypeAllAdapter(mActivity, mListAll);
        adapterPart = new BodyTypePartAdapter(mActivity, mListPart);
        listViewDef.setAdapter(adapterDef);
        listViewMod.setAdapter(adapterMod);
        listViewAll.setAdapter(adapterAll);
        // Picking a category clears KEY_FOCUS on every row, marks the picked row, shows its name
        // on rb_all, makes its id the new wordsType and reloads the phrases. For example, tapping
        // a row with KEY_ID "15" sends class_id=15 to getCommonLanguage and, unless the row is the
        // root, also to getCommonLanguageTypeList to fetch its parts.
        listViewAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                for (int j = 0; j < mListAll.size(); j++) {
                    mListAll.get(j).put(BodyTypeAllAdapter.KEY_FOCUS, "");
                }
                mListAll.get(i).put(BodyTypeAllAdapter.KEY_FOCUS, BodyTypeAllAdapter.KEY_FOCUS);
                adapterAll.notifyDataSetChanged();
                rb_all.setText(mListAll.get(i).get(BodyTypeAllAdapter.KEY_NAME));
                wordsType = mListAll.get(i).get(BodyTypeAllAdapter.KEY_ID);
                getByType();
                // The root row is recognised by its name "全部", which onClick passes as defName.
                // Picking it removes any part filter, so the part list is emptied and the panel
                // closes.
                if ("全部".equals(mListAll.get(i).get(BodyTypeAllAdapter.KEY_NAME))) {
                    rb_all_part.setText("全部部位");
                    mListPart.clear();
                    adapterPart.notifyDataSetChanged();
                    hideExpandPanel();
                } else {
                    // For any other category the panel stays open and switches to the part button.
                    // The part list is fetched with "全部部位" as its first row, and that row carries
                    // this category's id.
                    getBodyTypePart(mListPart, adapterPart, mListAll.get(i).get(BodyTypeAllAdapter.KEY_ID), "全部部位");
                    rb_all_part.setText("全部部位");
                    rb_all_part.setChecked(true);
                }
            }
        });
        listViewPart.setAdapter(adapterPart);
        // Picking a part narrows wordsType to that part's id and reloads. The first row's id is
        // the category id, so picking "全部部位" reloads the whole category.
        listViewPart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                wordsType = mListPart.get(i).get(BodyTypePartAdapter.KEY_ID);
                getByType();
                hideExpandPanel();
                rb_all_part.setText(mListPart.get(i).get(BodyTypePartAdapter.KEY_NAME));
            }
        });
        // Scrolls the page back to its top when the screen opens.
        scrollView.smoothScrollTo(0, 0);
        listViewDef.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String wordsName = mListDef.get(position).get(WordsAdapter.KEY_NAME);
                if (wordsName.equals(WordsAdapter.SP_NULL)) {
                }
            }
        });
        // A tap on the placeholder row, whose name is SP_NULL, opens the create dialog, because an
        // empty custom list has nothing to act on. Any other row opens the action dialog for that
        // phrase.
        listViewMod.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                String wordsName = mListMod.get(position).get(WordsAdapter.KEY_NAME);
                if (wordsName.equals(WordsAdapter.SP_NULL)) {
                    createWords();
                } else {
                    // The guard skips rebinding while the dialog is already open. Otherwise the
                    // listeners would be moved to another row under the user.
                    if (!wordsHandle.isShowing()) {
                        final TextView wordsText = (TextView) wordsHandleView.findViewById(R.id.dialog_words_txt);
                        wordsHandleView.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                wordsHandle.dismiss();
                                // The listener captures position and reads mListMod only when
                                // clicked. This gives the id of whatever row sits at that index at
                                // that moment.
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
                                // opt_type is always true from this screen, so this button only
                                // pins a phrase.
                                topWords(mListMod.get(position).get(WordsAdapter.KEY_ID), true);
                            }
                        });
                        wordsText.setText(wordsName);
                        wordsHandle.show();
                    }
                }
            }
        });
        // Queues the first load on the list view rather than calling it inside onCreate, so it
        // runs only after the views are set up.
        listViewMod.post(new Runnable() {
            @Override
            public void run() {
                get();
            }
        });
    }

    /**
     * The retry action calls get(), which reloads with the current wordsType.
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
     * Loads all phrases for the chosen category or part (wordsType) and splits them into the
     * default and custom lists. This is the reload used after filter changes and after delete,
     * pin and save.
     */
    private void getByType() {
        // When netCheck returns false, no request is sent and the lists stay as they are.
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            mCall = UrlManager
                    .okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("getCommonLanguage")
                    .put("class_id", wordsType)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            showReload();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject == null) {
                                showReload();
                            } else {
                                // The server reports success with a boolean "type". When it is
                                // false, its "msg" is shown (or "未知错误" if absent) and the lists
                                // are left unchanged.
                                if (!jsonObject.optBoolean("type")) {
                                    Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                                } else {
                                    JSONArray jsonArray = jsonObject.optJSONArray("dataArray");
                                    if (jsonArray == null) {
                                        showReload();
                                    } else {
                                        // Both lists are cleared only after a dataArray has
                                        // arrived. Any earlier failure keeps the old rows, and
                                        // clearing also removes the placeholder row that
                                        // WordsAdapter may have added.
                                        mListDef.clear();
                                        mListMod.clear();
                                        JSONObject o;
                                        HashMap<String, String> item;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            o = jsonArray.getJSONObject(i);
                                            item = new HashMap<>();
                                            item.put(WordsAdapter.KEY_NAME, o.optString("content"));
                                            // optInt yields 0 when language_id is missing or not
                                            // numeric, so such an item gets KEY_ID "0".
                                            item.put(WordsAdapter.KEY_ID, o.optInt("language_id")+"");
                                            // A positive coach_id marks a phrase the coach owns,
                                            // and a missing or zero value marks a default phrase.
                                            // For example, {content:"c", language_id:7,
                                            // coach_id:12} goes to mListMod with KEY_ID "7", while
                                            // the same item with coach_id 0 goes to mListDef.
                                            if (o.optInt("coach_id", 0) > 0) {
                                                mListMod.add(item);
                                            } else {
                                                mListDef.add(item);
                                            }
                                        }
                                        adapterDef.notifyDataSetChanged();
                                        adapterMod.notifyDataSetChanged();
                                        LogManager.e("!!!!!!!!!!!!!!!!!!!", jsonObject.toString());
                                    }

                                }
                            }
                        }
                    });
        }
    }

    /**
     * Sends the same getCommonLanguage request as getByType and splits the result the same way. It
     * is called for the first load and by the retry in showReload.
     */
    private void get() {
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            mCall = UrlManager
                    .okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("getCommonLanguage")
                    .put("class_id", wordsType)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            showReload();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject == null) {
                                showReload();
                            } else {
                                if (!jsonObject.optBoolean("type")) {
                                    Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                                } else {
                                    JSONArray jsonArray = jsonObject.optJSONArray("dataArray");
                                    if (jsonArray == null) {
                                        showReload();
                                    } else {
                                        // As in getByType, the lists are only cleared once a
                                        // dataArray exists, so a failed reload keeps what is on
                                        // screen.
                                        mListDef.clear();
                                        mListMod.clear();
                                        JSONObject o;
                                        HashMap<String, String> item;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            o = jsonArray.getJSONObject(i);
                                            item = new HashMap<>();
                                            item.put(WordsAdapter.KEY_NAME, o.optString("content"));
                                            item.put(WordsAdapter.KEY_ID, o.optInt("language_id")+"");
                                            if (o.optInt("coach_id", 0) > 0) {
                                                mListMod.add(item);
                                            } else {
                                                mListDef.add(item);
                                            }
                                        }
                                        adapterDef.notifyDataSetChanged();
                                        adapterMod.notifyDataSetChanged();
                                        LogManager.e("!!!!!!!!!!!!!!!!!!!", jsonObject.toString());
                                    }

                                }
                            }
                        }
                    });
        }
    }

    private void deleteWords(final String language_id) {
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            // The server expects a JSON array of ids, so a single id "7" is sent as "[7]".
            String lIDs = "[" + language_id + "]";
            mCall = UrlManager
                    .okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("setCommonLanguageDel")
                    .put("language_ids", lIDs)
                    .post(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            // The retry reruns deleteWords with the same captured id.
                            Snackbar.make(viewGroup, "删除失败,请检查网络状态", Snackbar.LENGTH_LONG)
                                    .setAction("重试", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            deleteWords(language_id);
                                        }
                                    })
                                    .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                                    .show();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject == null) {
                                Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_LONG)
                                        .setAction("重试", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                deleteWords(language_id);
                                            }
                                        })
                                        .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                                        .show();
                            } else {
                                // On a reply, the phrases are reloaded whether the server accepted
                                // or refused the delete, so the list always shows the server's
                                // current state.
                                if (jsonObject.optBoolean("type")) {
                                    Snackbar.make(viewGroup, "删除成功", Snackbar.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT)
                                            .show();
                                }
                                getByType();
                            }
                        }
                    });
        }
    }

    private void topWords(final String language_id, final boolean opt_type) {
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            // Same "[id]" array form as deleteWords.
            String lIDs = "[" + language_id + "]";
            mCall = UrlManager
                    .okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("setCommonLanguageTop")
                    .put("language_ids", lIDs)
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
                                    })
                                    .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                                    .show();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject == null) {
                                Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_LONG)
                                        .setAction("重试", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                topWords(language_id, opt_type);
                                            }
                                        })
                                        .setActionTextColor(getResources().getColor(R.color.colorPrimary))
                                        .show();
                            } else {
                                // As in deleteWords, any parsed reply shows a message and then
                                // reloads the phrases.
                                if (jsonObject.optBoolean("type")) {
                                    Snackbar.make(viewGroup, "修改成功", Snackbar.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT)
                                            .show();
                                }
                                getByType();
                            }
                        }
                    });
        }
    }

    private void createWords() {
        String title;
        // The title names the current filter from the button texts. With no category it is
        // "新建通用常用语". With category "A" and no part it becomes "新建A常用语". With category "A" and part
        // "B" it becomes "新建A-B常用语".
        if (rb_all.getText().toString().equals("全部")) {
            title = "新建通用常用语";
        } else {
            if (rb_all_part.getText().toString().equals("全部部位")) {
                title = "新建" + rb_all.getText().toString() + "常用语";
            } else {
                title = "新建" + rb_all.getText().toString() +
                        "-" + rb_all_part.getText().toString() + "常用语";
            }
        }
        View layout = LayoutInflater.from(mActivity).inflate(R.layout.dialog_text_input, null);
        final EditText editText = (EditText) layout.findViewById(R.id.dialog_words_txt);
        // Multi-line input that grows to at most 9 visible lines and starts its text at the top.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setSingleLine(false);
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(9);
        editText.setGravity(Gravity.TOP);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(title)
                .setView(layout)
                .setCancelable(true)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Blank or whitespace-only input is refused. The untrimmed text is what
                        // gets sent.
                        if (editText.getText().toString().trim().length() < 1) {
                            Snackbar.make(viewGroup, "输入内容不能为空", Snackbar.LENGTH_SHORT).show();
                        } else {
                            // A null id makes postWords send language_id 0.
                            postWords(editText.getText().toString(), null);
                        }
                    }
                });
        builder.show();
    }

    /**
     * Same dialog as createWords, but pre-filled with the phrase text. On submit the phrase's id
     * is passed to postWords.
     */
    private void modifyWords(String content, final String language_id) {
        View layout = LayoutInflater.from(mActivity).inflate(R.layout.dialog_text_input, null);
        final EditText editText = (EditText) layout.findViewById(R.id.dialog_words_txt);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setSingleLine(false);
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(9);
        editText.setGravity(Gravity.TOP);
        editText.setText(content);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("修改常用语言")
                .setView(layout)
                .setCancelable(true)
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editText.getText().toString().trim().length() < 1) {
                            Snackbar.make(viewGroup, "输入内容不能为空", Snackbar.LENGTH_SHORT).show();
                        } else {
                            postWords(editText.getText().toString(), language_id);
                        }
                    }
                });
        builder.show();
    }

    /**
     * Saves a new phrase when language_id is null, sent as 0, or edits the phrase with that id.
     * The phrase is filed under wordsType, the category or part currently being filtered.
     */
    private void postWords(String content, @Nullable String language_id) {
        // Text equal to the placeholder label is refused, because the lists would treat such a row
        // as the empty-list placeholder.
        if (WordsAdapter.SP_NULL.equals(content)) {
            Snackbar.make(viewGroup, "添加失败", Snackbar.LENGTH_SHORT).show();
            return;
        }
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            mCall = UrlManager
                    .okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("setCommonLanguageEdit")
                    .put("content", content)
                    .put("class_id", wordsType)
                    .put("language_id", language_id != null ? language_id : 0)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject == null) {
                                Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                            } else {
                                // The phrases are reloaded only when the server reports success. A
                                // refusal shows its message and leaves the list alone.
                                if (jsonObject.optBoolean("type")) {
                                    Snackbar.make(viewGroup, "添加成功", Snackbar.LENGTH_SHORT).show();
                                    getByType();
                                } else {
                                    Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the two nav bars above the filter panel. The radio buttons' checked states track
        // which list the panel is meant to show.
        switch (v.getId()) {
            case R.id.ll_nav_all:
                // A second tap on the category bar closes the panel. Otherwise the category list
                // is fetched again from the starting category id and the panel opens. Rebuilding
                // the list creates new row maps, so the previous KEY_FOCUS mark is lost.
                if (rb_all.isChecked()) {
                    rb_all.setChecked(false);
                    ll_expand.setVisibility(View.GONE);
                } else {
                    // Reached when the panel is open but rb_all is unchecked. The panel is closed
                    // first and then reopened for the category list.
                    if (ll_expand.getVisibility() == View.VISIBLE) {
                        rb_all.setChecked(false);
                        ll_expand.setVisibility(View.GONE);
                    }
                    rb_all.setChecked(true);
                    getBodyTypeAll(mListAll, adapterAll, getIntent().getStringExtra(ARG_TYPE), "全部");
                    ll_expand.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ll_nav_part:
                // A second tap on the part bar closes the panel and clears both buttons.
                if (rb_all_part.isChecked()) {
                    rb_all_part.setChecked(false);
                    rb_all.setChecked(false);
                    ll_expand.setVisibility(View.GONE);
                } else {
                    rb_all.setChecked(true);
                    // With no parts loaded (no category picked yet, or the root picked), the part
                    // bar opens the category list instead so a category can be chosen first.
                    // Otherwise it toggles the panel, checking the part button when opening.
                    if (mListPart.size() == 0) {
                        getBodyTypeAll(mListAll, adapterAll, getIntent().getStringExtra(ARG_TYPE), "全部");
                        ll_expand.setVisibility(View.VISIBLE);
                    } else {
                        if (ll_expand.getVisibility() == View.VISIBLE) {
                            ll_expand.setVisibility(View.GONE);
                        } else {
                            ll_expand.setVisibility(View.VISIBLE);
                            rb_all_part.setChecked(true);
                        }

                    }
                }
                break;
        }
    }

    /**
     * Unlike showReload, it offers no retry action.
     */
    private void showTypeReload() {
        Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_LONG).show();
    }

    /**
     * Fills list with a root row (defName, classId) followed by the server's subcategories of
     * classId, then refreshes adapter. For example, classId "3" and defName "全部" with data
     * [{class_name:"X", class_id:5}] give the rows (全部, "3") and (X, "5"). The list is cleared
     * only after a dataArray has arrived.
     */
    private void getBodyTypeAll(final ArrayList<HashMap<String, String>> list, final BodyTypeAllAdapter adapter, final String classId, final String defName) {
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            mCall = UrlManager
                    .okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("getCommonLanguageTypeList")
                    .put("class_id", classId)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            showTypeReload();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject == null) {
                                showTypeReload();
                            } else {
                                if (!jsonObject.optBoolean("type")) {
                                    Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                                } else {
                                    JSONArray jsonArray = jsonObject.optJSONArray("dataArray");
                                    if (jsonArray == null) {
                                        showTypeReload();
                                    } else {
                                        list.clear();
                                        JSONObject o;
                                        HashMap<String, String> item;
                                        item = new HashMap<>();
                                        item.put(BodyTypeAllAdapter.KEY_NAME, defName);
                                        item.put(BodyTypeAllAdapter.KEY_ID, classId);
                                        list.add(item);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            o = jsonArray.getJSONObject(i);
                                            item = new HashMap<>();
                                            item.put(BodyTypeAllAdapter.KEY_NAME, o.optString("class_name"));
                                            // A missing class_id becomes "0".
                                            item.put(BodyTypeAllAdapter.KEY_ID, o.optInt("class_id")+"");
                                            list.add(item);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }

                                }
                            }
                        }
                    });
        }
    }

    /**
     * Same request and row building as getBodyTypeAll, but for the part list. The root row carries
     * the category id, so picking it reloads the whole category.
     */
    private void getBodyTypePart(final ArrayList<HashMap<String, String>> list,
                                 final BodyTypePartAdapter adapter, final String classId, final String defName) {
        if (UrlManager.netCheck(mActivity, viewGroup)) {
            mCall = UrlManager
                    .okHttp(mActivity)
                    .path("action/coachjson/my_info.jsp")
                    .action("getCommonLanguageTypeList")
                    .put("class_id", classId)
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            showTypeReload();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject == null) {
                                showTypeReload();
                            } else {
                                if (!jsonObject.optBoolean("type")) {
                                    Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                                } else {
                                    JSONArray jsonArray = jsonObject.optJSONArray("dataArray");
                                    if (jsonArray == null) {
                                        showTypeReload();
                                    } else {
                                        list.clear();
                                        JSONObject o;
                                        HashMap<String, String> item;
                                        item = new HashMap<>();
                                        item.put(BodyTypePartAdapter.KEY_NAME, defName);
                                        item.put(BodyTypePartAdapter.KEY_ID, classId);
                                        list.add(item);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            o = jsonArray.getJSONObject(i);
                                            item = new HashMap<>();
                                            item.put(BodyTypePartAdapter.KEY_NAME, o.optString("class_name"));
                                            item.put(BodyTypePartAdapter.KEY_ID, o.optInt("class_id")+"");
                                            list.add(item);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Unchecks both nav buttons and hides the panel. It is used after a pick and on a touch that
     * reaches the panel.
     */
    private void hideExpandPanel() {
        rb_all.setChecked(false);
        rb_all_part.setChecked(false);
        ll_expand.setVisibility(View.GONE);
    }

    /**
     * Shows the part rows using the shared word row layout with the forward arrow hidden. Unlike
     * the category adapter it draws no focus highlight.
     */
    protected class BodyTypePartAdapter
            extends BaseAdapter {

        public static final String KEY_FOCUS = "KEY_FOCUS";
        public static final String KEY_NAME = "KEY_NAME";
        public static final String KEY_ID = "KEY_ID";
        private Context context;
        /**
         * The initial empty list is replaced by the constructor argument. The adapter reads the
         * caller's list directly, so changes made by the activity appear after
         * notifyDataSetChanged.
         */
        private ArrayList<HashMap<String, String>> list = new ArrayList<>();

        public BodyTypePartAdapter(Context context, ArrayList<HashMap<String, String>> list) {
            super();
            this.context = context;
            this.list = list;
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
            // The row id is just the position. Clicks go by position into the activity's lists.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_words, null);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_words_name);
                viewHolder.iv_forward = (ImageView) convertView.findViewById(R.id.iv_forward);
                viewHolder.ll_word_name = (LinearLayout) convertView.findViewById(R.id.ll_word_name);
                convertView.setTag(viewHolder);
            } else {
                // A recycled row reuses the views cached in its tag.
                viewHolder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, String> item = list.get(position);
            viewHolder.tv_name.setText(item.get(KEY_NAME));
            viewHolder.iv_forward.setVisibility(View.GONE);

            return convertView;
        }

        protected class ViewHolder {
            TextView tv_name;
            ImageView iv_forward;
            LinearLayout ll_word_name;
        }
    }

    /**
     * Shows the category rows and paints the row whose KEY_FOCUS is set in the nav gray.
     */
    protected class BodyTypeAllAdapter
            extends BaseAdapter {

        public static final String KEY_FOCUS = "KEY_FOCUS";
        public static final String KEY_NAME = "KEY_NAME";
        public static final String KEY_ID = "KEY_ID";
        private Context context;
        private ArrayList<HashMap<String, String>> list = new ArrayList<>();

        public BodyTypeAllAdapter(Context context, ArrayList<HashMap<String, String>> list) {
            super();
            this.context = context;
            this.list = list;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.listitem_words, null);
                viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_words_name);
                viewHolder.iv_forward = (ImageView) convertView.findViewById(R.id.iv_forward);
                viewHolder.ll_word_name = (LinearLayout) convertView.findViewById(R.id.ll_word_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, String> item = list.get(position);
            viewHolder.tv_name.setText(item.get(KEY_NAME));
            viewHolder.iv_forward.setVisibility(View.GONE);
            // A row is highlighted only when its KEY_FOCUS value equals the key string itself,
            // which is how the category click handler marks it. Both branches set a color, because
            // a recycled row would otherwise keep its last background.
            if (KEY_FOCUS.equals(item.get(KEY_FOCUS))) {
                viewHolder.ll_word_name.setBackgroundColor(getResources().getColor(R.color.nav_gray));
            } else {
                viewHolder.ll_word_name.setBackgroundColor(getResources().getColor(R.color.white));
            }

            return convertView;
        }

        protected class ViewHolder {
            TextView tv_name;
            ImageView iv_forward;
            LinearLayout ll_word_name;
        }
    }

    /**
     * Shows one phrase list, either default or custom. When the list is empty it shows a single
     * placeholder row instead.
     */
    public class WordsAdapter
            extends BaseAdapter {

        public static final String KEY_NAME = "KEY_NAME";
        public static final String KEY_STATE = "KEY_STATE";
        private static final String IS_TOP = "IS_TOP";
        /**
         * Placeholder row text. The Mod list click handler checks for it to open the create
         * dialog, and postWords refuses phrases equal to it.
         */
        public static final String SP_NULL = "暂无常用语";
        public static final String KEY_ID = "KEY_ID";
        private Context context;
        private ArrayList<HashMap<String, String>> list = new ArrayList<>();

        public WordsAdapter(Context context, ArrayList<HashMap<String, String>> list) {
            super();
            this.context = context;
            this.list = list;
        }

        /**
         * The placeholder map is added to the activity's own list (mListDef or mListMod), so the
         * click handlers find it at position 0. It has no KEY_ID, and the next getByType or get
         * clear() removes it.
         */
        @Override
        public int getCount() {
            // An empty list gets a placeholder row
            if (list.size() == 0) {
                HashMap<String, String> map = new HashMap<>();
                map.put(WordsAdapter.KEY_NAME, SP_NULL);
                list.add(map);
            }
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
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
            HashMap<String, String> item = list.get(position);
            viewHolder.tv_name.setText(item.get(KEY_NAME));
            // The first row gets the highlight color unless it is the placeholder. Every other row
            // is set back to white, since rows are recycled.
            if (position == 0 && !SP_NULL.equals(item.get(KEY_NAME))) {
                viewHolder.ll_name.setBackgroundColor(getResources().getColor(R.color.ripple_material_primary));

            } else {
                viewHolder.ll_name.setBackgroundColor(getResources().getColor(R.color.white));
            }

            return convertView;
        }

        protected class ViewHolder {
            TextView tv_name;
            ImageView iv_forward;
            LinearLayout ll_name;
        }
    }
}
