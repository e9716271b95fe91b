/*
 * Coach profile tab: shows the cached coach name and avatar, refreshes them from the server, and
 * sends each row tap to another screen, a QR dialog or a share dialog. init binds the views and
 * listeners, then posts get() so it runs after tvName is laid out. get() either shows the cached
 * User when offline or asks the server. On success, parse() overwrites and saves the cached User
 * before setLocalData() redraws from freshly built User objects. An event bus subscription runs
 * get() again whenever an update addressed to this class arrives.
 */
package com.tellatra.fitness.coach.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.AboutActivity;
import com.tellatra.fitness.coach.activity.BasicInfoActivity;
import com.tellatra.fitness.coach.activity.ChooseTypeActivity;
import com.tellatra.fitness.coach.activity.CommonProblemActivity;
import com.tellatra.fitness.coach.activity.EditActionActivity;
import com.tellatra.fitness.coach.activity.FeedbackActivity;
import com.tellatra.fitness.coach.activity.SettingActivity;
import com.tellatra.fitness.coach.utils.DialogUtils;
import com.lorrorix.zxing.encoding.EncodingUtils;
import com.squareup.otto.Subscribe;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.User;
import x.y.z.base.BaseFragment;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * @描述：我的 - Tab_2页面
 **/
public class FragmentTab_2 extends BaseFragment implements View.OnClickListener {

    /**
     * Anchor view for the Snackbars shown when a request or its reply fails.
     */
    private ViewGroup viewGroup;
    private ImageView ivHeader;
    private TextView tvName; // 用于等待服务器返回数据后处理

    private Toolbar mToolbar;
    private CollapsingToolbarLayout mToolbarLayout;

    /**
     * Cached coach profile built from mActivity; parse() fills and saves it, while setLocalData
     * reads new User objects instead of this field.
     */
    private User user;

    public static FragmentTab_2 newInstance() {
        Bundle args = new Bundle();
        FragmentTab_2 fragment = new FragmentTab_2();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tab_2, container, false);
        // Registered on every view creation and unregistered in onDestroy, so update events reach
        // eventUpdate between those two calls.
        EventManager.get().register(this);
        init();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void init() {
        user = new User(mActivity);
        viewGroup = (ViewGroup) mRootView.findViewById(R.id.coordinator_tab2);
        ivHeader = (ImageView) mRootView.findViewById(R.id.iv_headpic);
        tvName = (TextView) mRootView.findViewById(R.id.tv_name);

        mRootView.findViewById(R.id.rl_mine_info).setOnClickListener(this);
        mRootView.findViewById(R.id.ll_mine_info).setOnClickListener(this);

        mRootView.findViewById(R.id.toolbar).setOnClickListener(this);  // 点击 toolbar达到可以点击大头

        mRootView.findViewById(R.id.rl_mine_action).setOnClickListener(this);
        mRootView.findViewById(R.id.rl_mine_words).setOnClickListener(this);
        mRootView.findViewById(R.id.rl_mine_feedback).setOnClickListener(this);
        mRootView.findViewById(R.id.rl_mine_faq).setOnClickListener(this);
        mRootView.findViewById(R.id.rl_mine_about).setOnClickListener(this);
        mRootView.findViewById(R.id.rl_mine_invite).setOnClickListener(this);
        mRootView.findViewById(R.id.rl_mine_setting).setOnClickListener(this);
        mRootView.findViewById(R.id.rl_mine_qrc).setOnClickListener(this);

        // Titles are filled from the cached nickname first, so a name shows before the server
        // request finishes.
        mToolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setTitle(user.nickname);
        }

        mToolbarLayout = (CollapsingToolbarLayout) mRootView.findViewById(R.id.toolbar_layout);
        if (mToolbarLayout != null) {
            mToolbarLayout.setTitle(user.nickname);
        }

        // 待tvName完成布局后再请求服务器数据
        tvName.post(new Runnable() {
            @Override
            public void run() {
                get();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The toolbar and both info views share one case, and all of them open basic info.
            case R.id.toolbar:
            case R.id.ll_mine_info:
            case R.id.rl_mine_info:
                BasicInfoActivity.start(mActivity);
                break;
            case R.id.rl_mine_action:
                EditActionActivity.start(mActivity);
                break;
            case R.id.rl_mine_words:
                ChooseTypeActivity.start(mActivity);
                break;
            case R.id.rl_mine_qrc:
                View layout = LayoutInflater.from(mActivity).inflate(R.layout.dialog_qr_code,null);
                ImageView ivQR = (ImageView) layout.findViewById(R.id.iv_image);
                // The QR payload is the prefix smartfitness: followed by the cached user id, drawn
                // at 512 by 512 pixels; for example, user id 42 encodes smartfitness:42.
                Bitmap bitmap = EncodingUtils.createQRCode("smartfitness:"+user.userId, 512, 512, null);
                ivQR.setImageBitmap(bitmap);
                // Cancelable, so the back key closes the dialog; the bitmap is not kept after it
                // closes.
                AlertDialog dialog = new AlertDialog.Builder(mActivity).setView(layout).setCancelable(true).create();
                dialog.show();
                break;
            case R.id.rl_mine_feedback:
                FeedbackActivity.start(mActivity);
                break;
            case R.id.rl_mine_faq:
                CommonProblemActivity.start(mActivity);
                break;
            case R.id.rl_mine_about:
                AboutActivity.start(mActivity);
                break;
            case R.id.rl_mine_invite:
                // Title, link, text and the launcher icon as image go to the share dialog together
                // with the listener below.
                ShareContent content = new ShareContent();
                content.mTitle = "智能教练";
                content.mTargetUrl = "http://fit.example/down/coach_index.html";
                content.mText = "您的智能私教助手";
                content.mMedia = new UMImage(mActivity, R.mipmap.ic_launcher);
                DialogUtils dialogUtils = new DialogUtils(mActivity);
                dialogUtils.createShareDialog(content, listener).show();
                break;
            case R.id.rl_mine_setting:
                SettingActivity.start(mActivity);
                break;
            default:
                break;
        }
    }


    // 分享监听
    private UMShareListener listener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            LogManager.tS(mActivity, "失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the register call in onCreateView.
        EventManager.get().unregister(this);
    }

    @Subscribe
    public void eventUpdate(EventManager.Update update) {
        // Only an update whose target is exactly this runtime class triggers a reload; updates
        // meant for other screens are ignored.
        if (update._toClass.equals(getClass())) {
            get();
        }
    }

    private void get() {
        // When offline, the cached profile is shown and no request is made.
        if (!UrlManager.netCheck(mActivity)) {
            setLocalData();
        } else {
            mCall = UrlManager.okHttp(mActivity).path("action/coachjson/coach_account.jsp")
                    .action("getCoachInfo")
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                            // A failed request still redraws from the cache after the Snackbar.
                            setLocalData();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            // There are three refusals, each showing a Snackbar and leaving the
                            // display as it is: no JSON body, type false (using its msg or a
                            // default), or no info_json object. Only a complete payload reaches
                            // parse().
                            JSONObject jsonObject = result.jsonObject(false);
                            if (jsonObject == null) {
                                Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                            } else if (jsonObject.optBoolean("type") == false) {
                                Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                            } else {
                                JSONObject object = jsonObject.optJSONObject("info_json");
                                if (object == null) {
                                    Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                                } else {
                                    parse(object);
                                }
                            }
                        }
                    });
        }
    }

    private void parse(JSONObject object) {
        user.clear();
        // Each scalar field falls back to a default when absent; for example, a missing userid is
        // stored as the string 0.
        user.userId = "" + object.optInt("userid", 0);
        user.nickname = object.optString("coach_name", "");
        user.avatar = object.optString("coach_headpic", "");
        user.sex = object.optInt("coach_sex", 0);
        user.age = object.optInt("age", 0);
        // The server sends the birth date in seconds, and it is stored in milliseconds; 86400
        // becomes 86400000.
        user.birthday = object.optLong("coach_birth", 0) * 1000;
        user.mobile = object.optString("coach_mobile", "");
        user.height = object.optInt("coach_height", 0);
        user.weight = object.optInt("coach_weight", 0);
        user.gym_name = object.optString("gym_name", "");
        user.gym_address = object.optString("gym_address", "");
        user.gym_id = object.optInt("gym_id", 0);

        JSONArray array = object.optJSONArray("specialty_array");
        // specialty_array is written only when the array is present, so otherwise it keeps
        // whatever clear() left.
        if (array != null) {
            user.specialty_array = array.toString();
        }
        // setLocalData builds new User objects from mActivity rather than reading this field, so
        // the save comes before it.
        user.save();
        setLocalData();
    }

    private void setLocalData() {
        // The avatar is loaded rounded from the cached URL, with the grey placeholder as fallback;
        // an empty nickname shows 未设置 in both titles.
        OkHttpManager.roundBitmap(new User(mActivity).avatar,ivHeader,R.mipmap.ic_user_gray_88x88);
        mToolbar.setTitle("".equals(new User(mActivity).nickname) ? "未设置": new User(mActivity).nickname);
        mToolbarLayout.setTitle("".equals(new User(mActivity).nickname) ? "未设置": new User(mActivity).nickname);
    }
}
