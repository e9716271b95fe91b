/*
 * Lets a coach view and edit their profile: avatar, nickname, birth date (shown as an age in
 * years), height, weight and sex, with a link to the password screen. On start it shows the cached
 * User, then requests getCoachInfo from the server; parse writes the reply back into User, saves
 * it and redraws. Edits live in the text views, in modify_sex, in modify_birth and in file, which
 * is the picture file or null. The save menu item checks the text views, posts them with the
 * optional file to updateCoachInfo, sends update events to two other screens and closes. The
 * avatar flow runs from modifyHeadpic, which creates the target file and opens the gallery or
 * camera, through onActivityResult, which crops and compresses into that same file.
 */
package com.tellatra.fitness.coach.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellatra.fitness.coach.AppContext;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.fragment.FragmentTab_2;
import com.tellatra.fitness.coach.utils.HYImageUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import x.y.z.User;
import x.y.z.base.BaseActivity;
import x.y.z.manager.EventManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * 主要功能:编辑个人信息
 */
public class ModifyInfoActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {


    private ViewGroup viewGroup;

    /**
     * The text views are the source of truth for saving: updateCoachInfo reads nickname, height
     * and weight from them, not from user.
     */
    private TextView tvUsername, tvNickName, tvAge, tvHeight, tvWeight;
    private ImageView ivHead;
    /**
     * Target of the avatar pick, crop and compress steps; null means the save sends no new picture
     * (file_num 0).
     */
    private File file;
    private RadioButton rbBoy, rbGirl;
    private RadioGroup rgSex;
    /**
     * Birth date in epoch milliseconds. It is converted from the server's seconds in parse and
     * back to seconds when saving.
     */
    private long modify_birth;
    /**
     * 1 or 2, as mapped from the radio buttons; setLocalData turns any stored sex other than 2
     * into 1.
     */
    private int modify_sex;
    private int modify_height;
    private int modify_weight;
    private String modify_name;

    private AppContext app;
    private File modify_headpic = null;

    /**
     * Convenience launcher so callers need not build the Intent themselves.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, ModifyInfoActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_info);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
                actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            }
        }
        // Kept for getStoragePath, which gives the directory for new avatar files.
        app = (AppContext) getApplication();
        init();
    }

    private User user;

    /**
     * Binds the row click handlers and views, then queues two runnables. View.post runs them on
     * the main thread in posting order once the view is attached, so cached data appears first and
     * the network refresh follows.
     */
    private void init() {
        user = new User(mActivity);
        viewGroup = (ViewGroup) findViewById(R.id.coordinator);
        findViewById(R.id.ll_headpic).setOnClickListener(this);
        findViewById(R.id.ll_name).setOnClickListener(this);
        findViewById(R.id.ll_modify_pwd).setOnClickListener(this);
        findViewById(R.id.ll_age).setOnClickListener(this);
        findViewById(R.id.ll_height).setOnClickListener(this);
        findViewById(R.id.ll_weight).setOnClickListener(this);
        ivHead = (ImageView) findViewById(R.id.iv_headpic);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvNickName = (TextView) findViewById(R.id.tv_name);
        tvAge = (TextView) findViewById(R.id.tv_age);
        tvHeight = (TextView) findViewById(R.id.tv_height);
        tvWeight = (TextView) findViewById(R.id.tv_weight);
        rgSex = (RadioGroup) findViewById(R.id.rg_sex);
        rgSex.setOnCheckedChangeListener(this);
        rbBoy = (RadioButton) findViewById(R.id.rb_boy);
        rbGirl = (RadioButton) findViewById(R.id.rb_girl);
        rbGirl.post(new Runnable() {
            @Override
            public void run() {
                setLocalData();
            }
        });
        rbGirl.post(new Runnable() {
            @Override
            public void run() {
                get();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        // The save item is consumed here; up-navigation and any other items go to the base class.
        if (item.getItemId() == R.id.action_save) {
            updateCoachInfo();
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_headpic:
                modifyHeadpic();
                break;
            case R.id.ll_name:
                modifyNameDialog(tvNickName, "请输入新昵称", InputType.TYPE_CLASS_TEXT);
                break;
            case R.id.ll_modify_pwd:
                ForgetPasswordActivity.start(mActivity, ForgetPasswordActivity.VALUE_TITLE);
                break;
            case R.id.ll_age:
                dateChoose(tvAge);
                break;
            case R.id.ll_height:
                // Height is offered from 60 to 240 cm. The listener reads the numberPicker field,
                // which createPickerDialog has just pointed at this dialog's picker. Only
                // user.height and the text change here; nothing is sent until save.
                createPickerDialog("身高", "cm", 240, 60, user.height, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (user.height != numberPicker.getValue()) {
                            user.height = numberPicker.getValue();
                            tvHeight.setText(user.height + "");
                        }
                    }
                }).show();
                break;
            case R.id.ll_weight:
                // Same flow as height, with a range of 30 to 120 kg.
                createPickerDialog("体重", "kg", 120, 30, user.weight, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (user.weight != numberPicker.getValue()) {
                            user.weight = numberPicker.getValue();
                            tvWeight.setText(user.weight + "");
                        }
                    }
                }).show();
                break;
        }
    }

    /**
     * Copies user into the views and resets modify_sex and modify_birth from it, so any unsaved
     * sex or date choice is replaced each time this runs. A zero age, height or weight, or a null
     * or empty nickname, shows the nullValue placeholder. Later checks treat that placeholder as
     * unset.
     */
    private void setLocalData() {
        OkHttpManager.roundBitmap(user.avatar, ivHead, R.mipmap.ic_user_gray_88x88);
        tvUsername.setText(user.mobile);
        if (!"".equals(user.nickname) && user.nickname != null) {
            tvNickName.setText(user.nickname);
        } else {
            tvNickName.setText(nullValue);
        }
        if (user.age == 0) {
            tvAge.setText(nullValue);
        } else {
            tvAge.setText(user.age + "");
        }
        if (user.height == 0) {
            tvHeight.setText(nullValue);
        } else {
            tvHeight.setText(user.height + "");
        }
        if (user.weight == 0) {
            tvWeight.setText(nullValue);
        } else {
            tvWeight.setText(user.weight + "");
        }
        // Checking a button also fires onCheckedChanged, which sets the same modify_sex value
        // again.
        if (user.sex == 2) {
            rbGirl.setChecked(true);
            rbBoy.setChecked(false);
            modify_sex = 2;
        } else {
            rbGirl.setChecked(false);
            rbBoy.setChecked(true);
            modify_sex = 1;
        }
        modify_birth=user.birthday;
    }

    /**
     * Without a network only the cached data is shown. Otherwise the reply must be JSON with a
     * true "type" and an "info_json" object. A false "type" shows the server's "msg", and any
     * other shape shows a generic error snackbar.
     */
    private void get() {
        if (!UrlManager.netCheck(mActivity, viewGroup)) {
            setLocalData();
        } else {
            mCall = UrlManager.okHttp(mActivity)
                    .path("action/coachjson/coach_account.jsp")
                    .action("getCoachInfo")
                    .get(new OkHttpManager.Callback() {
                        @Override
                        public void failure(OkHttpManager.Result result) throws Exception {
                            Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                        }

                        @Override
                        public void success(OkHttpManager.Result result) throws Exception {
                            JSONObject jsonObject = result.jsonObject(false);
                            // Logs the whole reply, including the profile fields.
                            LogManager.e("!!!!!!!!!!", String.valueOf(jsonObject));
                            if (jsonObject == null) {
                                Snackbar.make(viewGroup, "未知错误", Snackbar.LENGTH_SHORT).show();
                            } else {
                                if (!jsonObject.optBoolean("type")) {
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
                        }
                    });
        }
    }

    /**
     * Clears user before filling it, so any field absent from the reply becomes its default (0 or
     * empty). specialty_array is kept only if present, and then as its JSON text. coach_birth
     * arrives in seconds and is stored in milliseconds: 946684800 becomes 946684800000.
     */
    private void parse(JSONObject object) {
        user.clear();
        user.userId = object.optInt("userid", 0) + "";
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
        JSONArray specArray = object.optJSONArray("specialty_array");
        if (specArray != null) {
            user.specialty_array = specArray.toString();
        }
        // Saved before redrawing, so the cache matches what the views show next time.
        user.save();
        setLocalData();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checked id, including -1 when the group is cleared, leaves modify_sex
        // unchanged.
        switch (checkedId) {
            case R.id.rb_boy:
                modify_sex = 1;

                break;
            case R.id.rb_girl:
                modify_sex = 2;
                break;
        }
    }

    /**
     * Generic text prompt. The current value is prefilled unless it is the placeholder, and input
     * that is blank after trimming is refused with a snackbar. AlertDialog closes on the positive
     * button either way, so a refused entry must be typed again.
     */
    private void modifyDialog(final TextView textField, String tips, int inputType) {

        View view_dialog = LayoutInflater.from(ModifyInfoActivity.this).inflate(R.layout.dialog_text_input, null);
        final EditText inputField = (EditText) view_dialog.findViewById(R.id.dialog_words_txt);
        if (!nullValue.equals(textField.getText().toString())) {
            inputField.setText(textField.getText().toString());
        }
        inputField.setInputType(inputType);
        new AlertDialog.Builder(ModifyInfoActivity.this, R.style.AlertDialogTheme)
                .setTitle(tips)
                .setView(view_dialog)
                .setCancelable(true)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (inputField.getText().toString().trim().length() < 1) {
                            Snackbar.make(viewGroup, "输入内容不能为空", Snackbar.LENGTH_SHORT).show();
                        } else {
                            textField.setText(inputField.getText().toString());
                        }
                    }
                }).show();

    }

    /**
     * Nickname prompt with stricter checks, run in order. Empty input is refused, then any listed
     * ASCII or full-width punctuation anywhere in the text, then more than 10 UTF-16 units, then
     * any unit isEmojiCharacter rejects. The first failure shows its snackbar and stops.
     */
    private void modifyNameDialog(final TextView textField, String tips, int inputType) {

        View view_dialog = LayoutInflater.from(ModifyInfoActivity.this).inflate(R.layout.dialog_name_input, null);
        final EditText inputField = (EditText) view_dialog.findViewById(R.id.dialog_words_txt);
        if (!nullValue.equals(textField.getText().toString())) {
            inputField.setText(textField.getText().toString());
        }
        inputField.setInputType(inputType);
        new AlertDialog.Builder(ModifyInfoActivity.this, R.style.AlertDialogTheme)
                .setTitle(tips)
                .setView(view_dialog)
                .setCancelable(true)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String stringNick = inputField.getText().toString().trim();
                        // A single character class, so find() succeeds on the first listed symbol
                        // anywhere in the name. Letters, digits, Chinese characters and spaces
                        // inside the text pass.
                        String limitEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                        Pattern pattern = Pattern.compile(limitEx);
                        Matcher m = pattern.matcher(stringNick);

                        if (TextUtils.isEmpty(stringNick)) {
                            Snackbar.make(viewGroup, "输入内容不能为空", Snackbar.LENGTH_SHORT).show();
                        } else if (m.find()) {
                            Snackbar.make(viewGroup, "姓名不能输入特殊符号！", Snackbar.LENGTH_SHORT).show();
                        } else if (stringNick.length() > 10) {
                            Snackbar.make(viewGroup, "姓名长度不能过长！", Snackbar.LENGTH_SHORT).show();
                        } else {
                            int len = stringNick.length();
                            for (int i = 0; i < len; i++) {
                                // A character above 0xFFFF reaches this loop as two surrogate
                                // units in 0xD800–0xDFFF. Neither unit is in any accepted range,
                                // so such characters, most emoji among them, end the loop with the
                                // emoji message.
                                char codePoint = stringNick.charAt(i);
                                if (!isEmojiCharacter(codePoint)) { //如果不能匹配,则该字符是Emoji表情
                                    Snackbar.make(viewGroup, "不能输入表情！", Snackbar.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            textField.setText(inputField.getText().toString());
                        }
                    }
                }).show();

    }

    /**
     * A new timestamped .jpg is created in the image directory before the source is chosen, so the
     * camera or crop step has a file to write into. Item 0 opens the gallery and item 1 the
     * camera. If either throws, a permission snackbar with a settings shortcut appears and file is
     * cleared.
     */
    public void modifyHeadpic() {
        new AlertDialog.Builder(ModifyInfoActivity.this, R.style.AlertDialogTheme).setItems(R.array.modify_avatar_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                file = new File(app.getStoragePath(AppContext.DIR_IMAGE) + File.separator + System.currentTimeMillis() + ".jpg");
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                } catch (IOException e) {
                    // A failed createNewFile is only printed; file still points at the path and
                    // the chosen step runs anyway.
                    e.printStackTrace();
                }
                switch (which) {
                    case 0:
                        try {
                            HYImageUtil.chooseFromGallery(mActivity, file);
                        } catch (Exception e) {
                            detailSnackbar("没有读文件权限");
                            file = null;
                        }

                        break;
                    case 1:
                        try {
                            HYImageUtil.takePicture(mActivity, file);
                        } catch (Exception e) {
                            detailSnackbar("没有相机权限");
                            file = null;
                        }
                        break;
                    default:
                        break;
                }
            }

        }).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled result nulls file, as a failure does. Code 1 crops the image picked from data into file at
        // 256x256. Code 2 crops the photo already in file in place. Code 3 compresses the cropped
        // file, shows it and points user.avatar at its file URI. Any failure nulls file so saving
        // sends no picture.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    try {
                        HYImageUtil.cropImageUri(mActivity, HYImageUtil.getUri(mActivity, data), file, 256, 256);
                    } catch (Exception e) {
                        detailSnackbar("没有读文件权限");
                        file = null;
                    }
                }
                break;
                case 2: {
                    try {
                        HYImageUtil.cropImageUri(mActivity, Uri.fromFile(file), file, 256, 256);
                    } catch (Exception e) {
                        detailSnackbar("没有读文件权限");
                        file = null;
                    }

                }
                break;
                case 3: {
                    try {
                        HYImageUtil.compressImageFile(mActivity, Uri.fromFile(file), file);
                        // user.avatar now holds a local file URI, so setLocalData would show this
                        // picture. Nothing here saves user, so the cache keeps its old avatar
                        // until a later parse.
                        OkHttpManager.roundBitmap(String.valueOf(Uri.fromFile(file)), ivHead, R.mipmap.ic_user_gray_88x88);
                        user.avatar = String.valueOf(Uri.fromFile(file));
                    } catch (Exception e) {
                        detailSnackbar("没有读文件权限");
                        file = null;
                    }
                }
                break;
            }
        } else {
            file = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The four text fields are checked in order, nickname, age, height, weight; the first one that
     * is empty or shows the placeholder gets a prompt and nothing is sent. Sex needs no check,
     * since setLocalData always sets 1 or 2.
     */
    private void updateCoachInfo() {
        if (nullValue.equals(tvNickName.getText().toString()) || TextUtils.isEmpty(tvNickName.getText().toString())) {
            LogManager.shortSnackbar(viewGroup, "请设置昵称");
        } else if (nullValue.equals(tvAge.getText().toString()) || TextUtils.isEmpty(tvAge.getText().toString())) {
            LogManager.shortSnackbar(viewGroup, "请设置年龄");
        } else if (nullValue.equals(tvHeight.getText().toString()) || TextUtils.isEmpty(tvHeight.getText().toString())) {
            LogManager.shortSnackbar(viewGroup, "请设置身高");
        } else if (nullValue.equals(tvWeight.getText().toString()) || TextUtils.isEmpty(tvWeight.getText().toString())) {
            LogManager.shortSnackbar(viewGroup, "请设置体重");
        } else {
            // netCheck shows the given message itself when offline, so no else branch is needed.
            if (UrlManager.netCheck(mActivity, viewGroup, "无网络连接，保存失败")) {
                mCall = UrlManager.okHttp(mActivity)
                        .path("action/coachjson/uppagepost.jsp")
                        .action("updateCoachInfo")
                        .put("coach_sex", modify_sex)
                        .put("coach_birth", modify_birth / 1000)
                        .put("coach_height", tvHeight.getText().toString())
                        .put("coach_weight", tvWeight.getText().toString())
                        .put("coach_name", tvNickName.getText().toString())
                        .put("file_num", file == null ? 0 : 1)
                        .put("file", file)
                        .post(new OkHttpManager.Callback() {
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
                                    if (!jsonObject.optBoolean("type")) {
                                        Snackbar.make(viewGroup, jsonObject.optString("msg", "未知错误"), Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        // Both screens are told the profile changed, so they can
                                        // reload, before this screen closes.
                                        EventManager.get().post(EventManager.newUpdate(ModifyInfoActivity.class, BasicInfoActivity.class));
                                        EventManager.get().post(EventManager.newUpdate(ModifyInfoActivity.class, FragmentTab_2.class));
                                        LogManager.tS(mActivity, "更新成功");
                                        finish();
                                    }
                                }
                            }
                        });
            }

        }
    }

    /**
     * Kept so that a second tap while the date dialog is open does not stack another one.
     */
    private DatePickerDialog datePickerDialog;
    private NumberPicker numberPicker;

    /**
     * The dialog opens at modify_birth, or at the epoch date when it is 0. Age is the current year
     * minus the chosen year, ignoring month and day. A year one below the current year gives 1,
     * and the current year or later is refused.
     */
    private void dateChoose(final TextView tv) {
        if (datePickerDialog == null || !datePickerDialog.isShowing()) {
            final Calendar c = Calendar.getInstance();
            Calendar cb = Calendar.getInstance();
            cb.setTimeInMillis(modify_birth);
            datePickerDialog = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (c.get(Calendar.YEAR) - year <= 0) {
                        Snackbar.make(viewGroup, "出生日期应该是今天以前", Snackbar.LENGTH_SHORT).show();
                    } else {
                        tv.setText((c.get(Calendar.YEAR) - year) + "");
                        // DatePicker months are 0-based and the "MM" pattern is 1-based, so March
                        // arrives as 2 and is parsed as 3. SimpleDateFormat reads the unpadded day
                        // and month, and the result is local midnight of that day.
                        int mon = monthOfYear + 1;
                        try {
                            modify_birth = new SimpleDateFormat("dd/MM/yyyy").parse(dayOfMonth + "/" + mon + "/" + year).getTime();
                        } catch (Exception e) {
                        }
                    }
                }
            }, cb.get(Calendar.YEAR),
                    cb.get(Calendar.MONTH),
                    cb.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    /**
     * Builds but does not show the dialog; the caller calls show(). A value outside the range is
     * clamped by NumberPicker's own rules. The title is set only when non-empty.
     */
    public AlertDialog createPickerDialog(String title, String unit, int maxValue, int minValue, int value,
                                          DialogInterface.OnClickListener onPositiveButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_number_picker_one, null);
        // Stored in the shared field so the caller's positive listener, created before this picker
        // existed, can read the chosen value; the field always refers to the most recently built
        // picker.
        numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        numberPicker.setMaxValue(maxValue);
        numberPicker.setMinValue(minValue);
        numberPicker.setValue(value);
        TextView tvUnit = (TextView) view.findViewById(R.id.numberUnit);
        tvUnit.setText(unit);
        builder.setView(view)
                .setPositiveButton(android.R.string.ok, onPositiveButtonClickListener)
                .setNegativeButton(android.R.string.cancel, null);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.create();
    }


    /**
     * Long snackbar whose action opens the system app-details page for this package, where the
     * user can grant the missing permission.
     */
    private void detailSnackbar(String tips) {
        Snackbar.make(viewGroup, tips, Snackbar.LENGTH_LONG).setAction("去设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                startActivity(intent);
            }
        }).setActionTextColor(getResources().getColor(R.color.colorPrimary)).show();
    }

    /**
     * Placeholder shown for unset fields. Both dialogs compare against it to avoid prefilling it,
     * and updateCoachInfo treats it as empty.
     */
    private static final String nullValue = "未设置";

    /**
     * 判断字符是否为普通字符（不是emoji表情）
     *
     * @param codePoint 字符
     * @return true 表示不是emoji表情
     */
    private static boolean isEmojiCharacter(char codePoint) {
        // Accepts tab, line feed, carriage return, NUL and the printable ranges 0x20–0xD7FF and
        // 0xE000–0xFFFD. Other control characters below 0x20, and the surrogate units
        // 0xD800–0xDFFF, return false.
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) ||
                (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000)
                && (codePoint <= 0x10FFFF));
    }
}
