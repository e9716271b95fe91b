/*
 * Shows the coach's own profile (avatar, name, age, sex icon, gym and a grid of specialties) and
 * keeps it in step with the server. The cached User is drawn first, then getCoachInfo is fetched,
 * and parse copies the reply into User, saves it and redraws through setLocalData. The two gym
 * rows open a dialog that posts a gym code with setGymCoach, then stores and shows the returned
 * gym and posts an update event. The activity registers with EventManager in init and unregisters
 * in onDestroy, and any update event addressed to this class triggers a fresh fetch.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.fragment.FragmentTab_2;
import com.tellatra.fitness.coach.utils.DialogUtils;
import com.tellatra.fitness.coach.widget.GridViewForScroll;
import com.squareup.otto.Subscribe;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.User;
import x.y.z.base.BaseActivity;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * 个人基本信息
 */
public class BasicInfoActivity extends BaseActivity implements View.OnClickListener
{
    private ImageView ivSex, ivHead;
    private TextView tvName, tvAge;
    private TextView tvGymName, tvGymAddr;
    private ViewGroup viewGroup;
    private GridViewForScroll gridView;
    /**
     * Specialty names shown in the grid; the adapter holds this same list object, so it must be
     * changed in place, never reassigned.
     */
    private ArrayList<String> mList = new ArrayList<>();
    /**
     * Full JSON text of each specialty, kept index-aligned with mList and handed to
     * ModifySpecialtyActivity.
     */
    private ArrayList<String> mSpecialtyList = new ArrayList<>();
    private SpecialtyAdapter adapter;
    /**
     * Local profile cache; parse overwrites and saves it, and setLocalData, the share item and
     * binding all read or write it.
     */
    private User user;
    /**
     * Rebuilt on every call to binding.
     */
    private AlertDialog bindingDialog;

    public static void start(Context context)
    {
        Intent starter = new Intent(context, BasicInfoActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_info);
        // Must exist before init runs, because both posted runnables and the share item read it.
        user = new User(mActivity);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null)
        {
            setSupportActionBar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            }
        }
        init();
    }

    private void init()
    {
        // Paired with the unregister in onDestroy; without it eventUpdate would never be called.
        EventManager.get().register(this);
        gridView = (GridViewForScroll) findViewById(R.id.gridView);
        // Passing mList itself means later edits to mList plus notifyDataSetChanged are enough to
        // refresh the grid.
        adapter = new SpecialtyAdapter(mActivity, mList);
        gridView.setAdapter(adapter);

        viewGroup = (ViewGroup) findViewById(R.id.coordinator);
        ivSex = (ImageView) findViewById(R.id.iv_sex);
        ivHead = (ImageView) findViewById(R.id.iv_headpic);
        tvAge = (TextView) findViewById(R.id.tv_age);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvGymName = (TextView) findViewById(R.id.tv_gym_name);
        tvGymAddr = (TextView) findViewById(R.id.tv_gym_addr);
        findViewById(R.id.ll_info_modify).setOnClickListener(this);
        findViewById(R.id.ll_gym_name).setOnClickListener(this);
        findViewById(R.id.ll_gym_addr).setOnClickListener(this);
        findViewById(R.id.btn_info_spec).setOnClickListener(this);
        // Runnables posted to the same view run in posting order, so the cached profile is drawn
        // before the network request starts.
        tvGymAddr.post(new Runnable()
        {
            @Override
            public void run()
            {
                setLocalData();
            }
        });
        tvGymAddr.post(new Runnable()
        {
            @Override
            public void run()
            {
                get();
            }
        });
    }

    private void get()
    {
        // Without a network the cached data is drawn again and no request is made.
        if (!UrlManager.netCheck(mActivity, viewGroup))
        {
            setLocalData();
            return;
        }
        // The call is kept in mCall; a reply is used only if it parses as JSON, has type true and
        // carries an info_json object, otherwise a Snackbar shows msg or a fallback text.
        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/coach_account.jsp").action("getCoachInfo").get(new OkHttpManager.Callback()
        {
            @Override
            public void failure(OkHttpManager.Result result) throws Exception
            {
                Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void success(OkHttpManager.Result result) throws Exception
            {
                JSONObject jsonObject = result.jsonObject(false);
                if (jsonObject == null)
                {
                    Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if (!jsonObject.optBoolean("type"))
                {
                    Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                    return;
                }
                JSONObject object = jsonObject.optJSONObject("info_json");
                if (object == null)
                {
                    Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                parse(object);
            }
        });
    }

    /**
     * Rebuilds the cache from the server object. Missing keys fall back to defaults, so a missing
     * userid becomes "0". coach_birth arrives in seconds and is stored in milliseconds, e.g.
     * 946684800 becomes 946684800000. specialty_array is written only when present, as the array's
     * JSON text, and the result is saved before it is drawn.
     */
    private void parse(JSONObject object)
    {
        user.clear();
        user.userId = "" + object.optInt("userid", 0);
        user.nickname = object.optString("coach_name", "");
        user.avatar = object.optString("coach_headpic", "");
        user.sex = object.optInt("coach_sex", 0);
        user.age = object.optInt("age", 0);
        user.birthday = object.optLong("coach_birth", 0) * 1000;
        user.mobile = object.optString("coach_mobile", "");
        user.height = object.optInt("coach_height", 0);
        user.weight = object.optInt("coach_weight", 0);
        user.gym_name = object.optString("gym_name", "");
        user.gym_address = object.optString("gym_address", "");
        user.gym_id = object.optInt("gym_id", 0);
        JSONArray array = object.optJSONArray("specialty_array");
        if (array != null) user.specialty_array = array.toString();
        user.save();
        setLocalData();
    }

    private void setLocalData()
    {
        // The gray placeholder is used for the avatar while it loads or when there is none.
        OkHttpManager.roundBitmap(user.avatar, ivHead, R.mipmap.ic_user_gray_88x88);
        // Age and sex are only updated when a nickname is set; with an empty nickname only the
        // name changes, to the "未设置" text.
        if (TextUtils.isEmpty(user.nickname)) tvName.setText("未设置");
        else
        {
            tvName.setText(user.nickname);
            // Age text is written only for positive ages, e.g. 28 gives "28岁"; for 0 the view
            // keeps its old text.
            if (user.age > 0) tvAge.setText(String.valueOf(user.age) + "岁");
            // Sex code 1 shows the boy icon and 2 the girl icon; any other value hides the icon.
            if (user.sex == 1)
            {
                ivSex.setVisibility(View.VISIBLE);
                ivSex.setImageResource(R.mipmap.ic_boy_yellow_46x46);
            } else if (user.sex == 2)
            {
                ivSex.setVisibility(View.VISIBLE);
                ivSex.setImageResource(R.mipmap.ic_girl_yellow_46x46);
            } else ivSex.setVisibility(View.GONE);
        }
        tvGymAddr.setText(user.gym_address);
        tvGymName.setText(user.gym_name);
        // Specialties are skipped when the stored text is empty, leaving the grid as it was.
        if (!"".equals(user.specialty_array))
        {
            try
            {
                JSONArray array = new JSONArray(user.specialty_array);
                // Both lists are cleared together so that index i in mList and mSpecialtyList
                // always refers to the same specialty.
                mList.clear();
                mSpecialtyList.clear();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject object = array.getJSONObject(i);
                    // getString throws when an entry lacks type_name, and the catch below only
                    // logs it.
                    mList.add(object.getString("type_name"));
                    mSpecialtyList.add(object.toString());
                }
                adapter.notifyDataSetChanged();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.share_self, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_share)
        {
            // The link carries user.userId, so before the first fetch completes it uses whatever
            // id the cache holds.
            ShareContent content = new ShareContent();
            content.mTitle = "智能教练";
            content.mTargetUrl = "http://www.coach-share.example/share/member_share/share_coach.jsp?coach_id=" + user.userId;
            content.mText = user.nickname + "的个人主页";
            content.mMedia = new UMImage(mActivity, R.mipmap.ic_launcher);
            // Share results go to listener, which only reacts to errors.
            new DialogUtils(mActivity).createShareDialog(content, listener).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ll_info_modify:
                ModifyInfoActivity.start(mActivity);
                break;
            // The gym name and gym address rows both open the same binding dialog.
            case R.id.ll_gym_name:
                binding();
                break;
            case R.id.ll_gym_addr:
                binding();
                break;
            case R.id.btn_info_spec:
                // Sends the full JSON strings, not only the names shown in the grid.
                ModifySpecialtyActivity.start(mActivity, mSpecialtyList);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh dialog that asks for a gym code and binds the coach to that gym on save.
     */
    private void binding()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_binding, null);
        final EditText inputField = (EditText) view.findViewById(R.id.et_code);
        bindingDialog = new AlertDialog.Builder(mActivity).setTitle("绑定健身房").setView(view)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // An empty or all-blank code closes the dialog without any message.
                        if (TextUtils.isEmpty(inputField.getText().toString().trim())) return;
                        // Only trimmed lengths 4 through 20 pass: "123" (3) is rejected with a
                        // toast, "1234" (4) is sent.
                        if (inputField.getText().toString().trim().length() <= 3
                                || inputField.getText().toString().trim().length() > 20)
                        {
                            Toast.makeText(BasicInfoActivity.this, "编号长度应在3~20字符内", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Without a network the dialog closes and nothing is sent.
                        if (!UrlManager.netCheck(mActivity, viewGroup)) return;
                        // The trimmed code is sent under the gym_id key.
                        mCall = UrlManager.okHttp(mActivity).path("action/coachjson/coach_account.jsp")
                                .action("setGymCoach")
                                .put("gym_id", inputField.getText().toString().trim())
                                .post(new OkHttpManager.Callback()
                                {
                                    @Override
                                    public void failure(OkHttpManager.Result result) throws Exception
                                    {
                                        Snackbar.make(viewGroup, "绑定失败，请重试", Snackbar.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void success(OkHttpManager.Result result) throws Exception
                                    {
                                        JSONObject object = result.jsonObject(false);
                                        if (object == null)
                                        {
                                            Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                                            return;
                                        }
                                        if (!object.optBoolean("type", false))
                                        {
                                            Snackbar.make(viewGroup, object.optString("msg", "绑定失败，请重试"), Snackbar.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // The gym fields in the reply replace the cached ones
                                        // before the cache is saved.
                                        user.gym_name = object.optString("gym_name");
                                        user.gym_address = object.optString("gym_address");
                                        user.gym_id = object.optInt("gym_id");
                                        user.save();
                                        // Posts an update naming this class and FragmentTab_2 so
                                        // that other screens can refresh their gym data.
                                        EventManager.get().post(EventManager.newUpdate(BasicInfoActivity.class, FragmentTab_2.class));
                                        // The two views are set directly here instead of going
                                        // through setLocalData, so the specialty grid is left
                                        // untouched.
                                        tvGymAddr.setText(user.gym_address);
                                        tvGymName.setText(user.gym_name);
                                    }
                                });
                    }
                }).create();
        if (!bindingDialog.isShowing()) bindingDialog.show();
    }

    @Override
    public void onDestroy()
    {
        // Unregistering stops events from reaching this activity once it is destroyed.
        super.onDestroy();
        EventManager.get().unregister(this);
    }

    @Subscribe public void eventUpdate(EventManager.Update update)
    {
        // Updates addressed to other classes are ignored; a matching one refetches the profile
        // from the server.
        if (update._toClass.equals(getClass()))
            get();
    }

    /**
     * Grid adapter that shows one specialty name per cell, reading straight from the list it was
     * given.
     */
    protected class SpecialtyAdapter extends BaseAdapter
    {
        private Context mContext;
        private ArrayList<String> mList;

        public SpecialtyAdapter(Context context, ArrayList<String> list)
        {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id because the rows have no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled convertView brings its cached ViewHolder through the tag, so findViewById
            // only runs when a cell is first inflated.
            ViewHolder viewHolder = null;
            if (convertView == null)
            {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_spec, null);
                viewHolder.tvSpecialty = (TextView) convertView.findViewById(R.id.tv_reveal);
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.tvSpecialty.setText(mList.get(position));
            return convertView;
        }

        protected class ViewHolder
        {
            TextView tvSpecialty;
        }
    }

    /**
     * Only share errors are reported, with a short "失败" toast; results and cancels do nothing.
     */
    private UMShareListener listener = new UMShareListener()
    {
        @Override
        public void onResult(SHARE_MEDIA share_media)
        {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable)
        {
            LogManager.tS(mActivity, "失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media)
        {

        }
    };
}
