/*
 * Shows a form for adding or editing one private training action. It uploads the action's video,
 * video thumbnail and picture to Qiniu storage, then posts the action to the coach account
 * service. onCreate reads the optional action JSON and ids from the launching intent, initView
 * binds the rows with this activity as their click listener, and initData fills the rows while
 * keeping numeric codes in each TextView's tag. Each media upload first calls getQiniuToken, whose
 * success opens the video recorder or the picture picker; finished uploads set mVideoPath,
 * mVideoThumbnailPath and mPicturesPath, which save sends along with the tags. Saving needs a
 * video URL, and delete is reachable only when an action id was passed in.
 */
package com.tellatra.fitness.coach.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.bumptech.glide.Glide;
import com.github.elvitec.widget.MS903;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.utils.HYEncryptUtil;
import com.tellatra.fitness.coach.utils.VideoUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import x.y.z.User;
import x.y.z.base.BaseActivity;
import x.y.z.manager.DialogManager;
import x.y.z.manager.IMEManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

public class EditActionEditCategoryDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys shared by start and onCreate; whether the JSON under KEY_DATA is present
     * decides between edit and add mode.
     */
    private static final String KEY_DATA = "Data";
    private static final String KEY_ACTION_TYPE_ID = "action_type_id";
    private static final String KEY_ACTION_ID = "action_id";
    /**
     * Labels indexed by the 1-based unit_type code minus one, so code 1 shows the first label and
     * code 5 the last; changeMeasurementType offers them in the same order.
     */
    private static final String[] UNIT_TYPE = {"重量", "距离", "时间", "热量", "个数"};
    /**
     * Labels for the 1-based fitness_type code; there are six entries, so valid codes run from 1
     * to 6.
     */
    private static final String[] FITNESS_TYPE = {"力量", "心肺", "速度", "灵敏", "柔韧", "耐力"};
    private MS903 ms903;
    private LinearLayout llActionName;//动作名
    private LinearLayout llMeasurementType;//计量类型
    private LinearLayout llTheDefaultNumberOfGroups;//默认组数
    private LinearLayout llFitnessType;//权重
    private LinearLayout llSupportSmartDevicesUpload;//是否支持设备上传
    private Button mTvDelete;//删除
    private TextView tvActionName;//动作名
    private TextView tvMeasurementType;//计量类型
    private TextView tvTheDefaultNumberOfGroups;//默认组数
    private TextView tvFitnessType;//权重
    private TextView tvSupportSmartDevicesUpload;//是否支持设备上传
    private ImageView ivAddPictures;//添加图片
    private ImageView ivAddDevice;//添加视频
    /**
     * Action data parsed from the launching intent, or an empty object in add mode; save reads
     * action_id from it and sends an empty string when that key is absent.
     */
    private JSONObject mJsonObject;
    /**
     * Category id taken from the intent and passed to save unchanged.
     */
    private String mActionTypeId;
    private String mActionId;//动作id
    /**
     * Remote URL of the video, either taken from the JSON when editing or set by a finished
     * upload; a non-empty value is required before save runs, and it switches the video tile to
     * the play/reshoot menu.
     */
    private String mVideoPath;
    /**
     * Remote URL set by upPictures after a successful upload; it stays null until then.
     */
    private String mPicturesPath;
    /**
     * Upload token from getQiniuToken, used by every upload started after it; each new request to
     * add media fetches a fresh token first.
     */
    private String mQiniuToken;
    /**
     * Remote URL of the uploaded video thumbnail, set when upVideoThumbnail succeeds.
     */
    private String mVideoThumbnailPath;

    /**
     * Launches the screen for a result with request code 1000. A null or empty json opens it in
     * add mode, and save returns RESULT_OK when the server accepts the action.
     */
    public static void start(Activity context, String  action_type_id, String action_id, String json) {
        Intent starter = new Intent(context, EditActionEditCategoryDetailActivity.class);
        starter.putExtra(KEY_DATA,json);
        starter.putExtra(KEY_ACTION_TYPE_ID,action_type_id);
        starter.putExtra(KEY_ACTION_ID,action_id);
        context.startActivityForResult(starter, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_action_edit_category_detail_activityv);

        // The extras are read here, before initToolbar, so the title can show edit or add mode.
        String strJson = getIntent().getStringExtra(KEY_DATA);
        mActionTypeId = getIntent().getStringExtra(KEY_ACTION_TYPE_ID);
        mActionId = getIntent().getStringExtra(KEY_ACTION_ID);

        // initToolbar must run before mActionBar is used to set the title.
        initToolbar();
        if(strJson != null && !strJson.isEmpty()){
            mActionBar.setTitle("修改动作");
        }else{
            mActionBar.setTitle("添加动作");
        }
        // initView must come before initData, because initData writes into the views that initView
        // looks up.
        initView();
        initData();
    }

    private void initData() {
        // A parse failure leaves mJsonObject null, and the next check replaces it with an empty
        // object so that the defaults below apply.
        String strJson = getIntent().getStringExtra(KEY_DATA);
        if(strJson != null && !strJson.isEmpty()){
            try {
                mJsonObject = new JSONObject(strJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(mJsonObject == null){
            mJsonObject = new JSONObject();
        }
        tvActionName.setText(mJsonObject.optString("title", ""));

        // A missing unit_type falls back to 1. The code must lie in 1..5, or the array lookup
        // throws; for example, code 3 picks UNIT_TYPE[2]. The tag keeps the code for save.
        int unit_type = mJsonObject.optInt("unit_type", 1);
        tvMeasurementType.setText(UNIT_TYPE[unit_type-1]);
        tvMeasurementType.setTag(unit_type);

        // The fallback 5 matches the first option in changeDefaultNumber; the displayed text is
        // what save sends.
        int default_value = mJsonObject.optInt("default_value", 5);
        tvTheDefaultNumberOfGroups.setText(""+default_value);
        tvTheDefaultNumberOfGroups.setTag(default_value);

        // Uses the same scheme as unit_type: a code from 1 to 6 indexes FITNESS_TYPE after
        // subtracting one, and the tag holds the code.
        int fitness_type = mJsonObject.optInt("fitness_type", 1);
        tvFitnessType.setText(FITNESS_TYPE[fitness_type-1]);
        tvFitnessType.setTag(fitness_type);

        // Only the value 1 shows as yes, and a missing key reads as 0 and shows no; the raw number
        // becomes the tag that save sends as is_hardware.
        tvSupportSmartDevicesUpload.setText(mJsonObject.optInt("is_hardware")==1?"是":"否");
        tvSupportSmartDevicesUpload.setTag(mJsonObject.optInt("is_hardware"));
        String smallPic = mJsonObject.optString("small_pic");
        // Only the video URL is carried over from the JSON; mPicturesPath and mVideoThumbnailPath
        // stay null until an upload on this screen sets them.
        mVideoPath = mJsonObject.optString("video_path");
        String littleUrl = mJsonObject.optString("little_url");

        // optString returns an empty string for a missing key, so this check decides whether to
        // load the stored image; otherwise the placeholder stays.
        if(smallPic != null && !smallPic.isEmpty()){
            OkHttpManager.bitmap(smallPic, ivAddPictures,R.mipmap.ic_zengjia_gray_194x194);
        }

        if(littleUrl != null && !littleUrl.isEmpty()){
            OkHttpManager.bitmap(littleUrl, ivAddDevice,R.mipmap.ic_shipin_gray_194x194);
        }

    }

    /**
     * Picking row which stores which + 1 as the tag, keeping the 1-based code that initData and
     * save use; for example, the third row stores 3.
     */
    private void changeMeasurementType() {
        final Object tag = tvMeasurementType.getTag();
        new AlertDialog.Builder(this)
                .setTitle("请选择计量类型")
                .setItems(UNIT_TYPE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvMeasurementType.setText(UNIT_TYPE[which]);
                        tvMeasurementType.setTag(which+1);
                        dialog.dismiss();
                    }
                })
        .create().show();
    }

    /**
     * Uses the same 1-based scheme as changeMeasurementType, over FITNESS_TYPE.
     */
    private void changeFitnessType() {
        new AlertDialog.Builder(this)
                .setTitle("请选择权重")
                .setItems(FITNESS_TYPE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvFitnessType.setText(FITNESS_TYPE[which]);
                        tvFitnessType.setTag(which+1);
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * The item index doubles as the is_hardware code: row 0 is no and stores 0, and row 1 is yes
     * and stores 1, which matches how initData reads the flag.
     */
    private void changeHardware() {
        final String[] items = new String[]{"否", "是"};
        new AlertDialog.Builder(EditActionEditCategoryDetailActivity.this)
                .setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvSupportSmartDevicesUpload.setText(items[which]);
                        tvSupportSmartDevicesUpload.setTag(which);
                    }
                })
                .show();
    }

    /**
     * Offers ten values in steps of five, from i=0 giving 5 to i=9 giving 50. save sends the row's
     * text, not its tag, and the tag here holds the row index.
     */
    private void changeDefaultNumber() {
        final String[] items = new String[10];
        for (int i = 0 ; i < items.length; i++){
            items[i] = ""+(i*5 + 5);
        }
        new AlertDialog.Builder(EditActionEditCategoryDetailActivity.this)
                .setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvTheDefaultNumberOfGroups.setText(items[which]);
                        tvTheDefaultNumberOfGroups.setTag(which);
                    }
                })
                .show();
    }

    /**
     * Edits the action name in a dialog; the text is written back only when it passes both the
     * punctuation check and the per-character check.
     */
    private void changeName() {

        View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_edittext, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setText(tvActionName.getText().toString());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        IMEManager.openIME(editText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setCancelable(true)
                .setTitle("请输入名称")
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String containt = editText.getText().toString().trim();
                        // Character class of ASCII and full-width punctuation; a single match
                        // rejects the name. For example, a name ending in ! is refused, while
                        // letters, digits, spaces and Chinese characters pass.
                        String limitEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                        Pattern pattern   =   Pattern.compile(limitEx);
                        Matcher m = pattern.matcher(containt);
                        // An empty or all-space name trims to an empty string, matches nothing and
                        // skips the loop, so it is accepted.
                        if(!m.find()){
                            int len = containt.length();
                            // Each UTF-16 unit must pass isEmojiCharacter. Characters outside the
                            // Basic Multilingual Plane, which include most emoji, arrive as
                            // surrogate halves in 0xD800–0xDFFF; these fail and show the no-emoji
                            // toast.
                            for (int i = 0 ; i < len ; i++){
                                char codePoint = containt.charAt(i);
                                if(!isEmojiCharacter(codePoint)){
                                    Toast.makeText(EditActionEditCategoryDetailActivity.this,"不能输入表情！",Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            tvActionName.setText(containt);
                        }else{
                            Toast.makeText(EditActionEditCategoryDetailActivity.this,"姓名不能输入特殊符号！",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builder.setNegativeButton("取消",null);
        builder.create().show();
    }
    /**
     * 初始化视图
     */
    private void initView() {
        // Looks up every row and value view. The fitness row and its text use the ids
        // ll_the_default_number_of and tv_the_default_number_of.
        ms903 = (MS903) findViewById(R.id.ms903);
        llActionName = (LinearLayout) findViewById(R.id.ll_action_name);
        llMeasurementType = (LinearLayout) findViewById(R.id.ll_measurement_type);
        llTheDefaultNumberOfGroups = (LinearLayout) findViewById(R.id.ll_the_default_number_of_groups);
        llFitnessType = (LinearLayout) findViewById(R.id.ll_the_default_number_of);
        llSupportSmartDevicesUpload = (LinearLayout) findViewById(R.id.ll_support_smart_devices_upload);
        mTvDelete = (Button) findViewById(R.id.tv_delete);
        tvActionName = (TextView) findViewById(R.id.tv_action_name);
        tvMeasurementType = (TextView) findViewById(R.id.tv_measurement_type);
        tvTheDefaultNumberOfGroups = (TextView) findViewById(R.id.tv_the_default_number_of_groups);
        tvFitnessType = (TextView) findViewById(R.id.tv_the_default_number_of);
        tvSupportSmartDevicesUpload = (TextView) findViewById(R.id.tv_support_smart_devices_upload);
        ivAddPictures = (ImageView) findViewById(R.id.iv_add_pictures);
        ivAddDevice = (ImageView) findViewById(R.id.iv_add_device);

        // All rows and both image tiles share this activity as their listener, and onClick tells
        // them apart by reference identity.
        ivAddDevice.setOnClickListener(this);
        ivAddPictures.setOnClickListener(this);
        llActionName.setOnClickListener(this);
        llMeasurementType.setOnClickListener(this);
        llFitnessType.setOnClickListener(this);
        llTheDefaultNumberOfGroups.setOnClickListener(this);
        llSupportSmartDevicesUpload.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);

        // Without an action id there is nothing to remove, so the delete button is hidden and
        // delete can only be reached with an id.
        if(mActionId == null){
            mTvDelete.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit_action_edit_category_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        switch (item.getItemId()){
            case R.id.item_save:
                // Saving is blocked until a video URL exists, whether it came from the JSON or
                // from a finished upload.
                if(mVideoPath == null || mVideoPath.isEmpty()){
                    Toast.makeText(this,"请添加视频",Toast.LENGTH_SHORT).show();
                }else{
                    save();
                }

                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }
        return consume;
    }

    /**
     * 保存
     */
    private void save() {

        // This dialog is dismissed in both the failure and the success callback.
        final ProgressDialog progressDialog = DialogManager.showProgressDialog(mActivity, "正在保存，请稍后");

        // An empty action_id is sent when adding, and editing reuses the id from the JSON, so one
        // endpoint serves both modes.
        String action_id = this.mJsonObject.optString("action_id","");

        // The tags are cast to int because initData and the pickers store Integer codes there;
        // default_value is sent as the displayed text.
        mCall = UrlManager.okHttp(mActivity)
                .path("action/coachjson/coach_account.jsp")
                .action("addPrivateAction")
                .put("action_type_id", mActionTypeId)
                .put("action_name", tvActionName.getText().toString())
                .put("unit_type", (int)tvMeasurementType.getTag())
                .put("default_value", tvTheDefaultNumberOfGroups.getText().toString())
                .put("is_hardware", (int)tvSupportSmartDevicesUpload.getTag())
                .put("video_path", mVideoPath)
                .put("img_path", mPicturesPath)
                .put("little_url", mVideoThumbnailPath)
                .put("action_id", action_id)
                .put("fitness_type",(int)tvFitnessType.getTag())

                .post(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        Toast.makeText(mActivity,"保存失败，请重试",Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {

                        progressDialog.dismiss();

                        // result.jsonObject(false) may give null, which is reported as an unknown
                        // error. Otherwise the server's msg is shown, and a true type flag closes
                        // the screen with RESULT_OK for the caller of start.
                        JSONObject object = result.jsonObject(false);
                        if(object == null){
                            Toast.makeText(mActivity,"发生未知错误",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(mActivity,object.optString("msg", "发生未知错误"),Toast.LENGTH_SHORT).show();
                            if(object.optBoolean("type")){
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the video capture started by getQiniuToken; picture results arrive
        // through the GalleryFinal callback instead.
        if(requestCode == 1){
            getVideo(data);
        }
    }

    /**
     * Resolves the captured video's content URI to a file path through the DATA column, then
     * starts both uploads. A null intent, as when capture is cancelled, does nothing, and a null
     * cursor shows a retry toast.
     */
    private void  getVideo(Intent data){
        if(data != null){
            Cursor cursor = null;
            try {
                Uri uri = data.getData();
                Log.d("EditActionEditCategoryD", "uri:"+uri);
                String[] proj = {MediaStore.Images.Media.DATA};
                if(uri != null){
                    cursor = getContentResolver().query(uri,
                            proj, null, null, null);
                    if(cursor == null){
                        Toast.makeText(mActivity,"录制失败，请重新",Toast.LENGTH_SHORT).show();
                    }else{
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        // The query is for a single URI, so the first row holds its path; the
                        // finally block closes the cursor on every path through the try.
                        cursor.moveToFirst();
                        String path = cursor.getString(column_index);
                        if(path != null){
                            File file = new File(path);
                            // The thumbnail and video uploads run side by side with the same
                            // token. Their keys end in .jpg and .mp4, so they differ even when
                            // built in the same millisecond.
                            upVideoThumbnail(file);
                            upVideo(file);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * 上传视频
     * @param file
     */
    private void upVideo(File file) {
        // Shows a horizontal progress dialog on a 0–100 scale; the progress handler maps the
        // upload fraction onto it, so 0.42 becomes 42.
        final ProgressDialog progressDialog = DialogManager.showProgressHorizontalDialog(mActivity, "正在上传");
        progressDialog.setMax(100);

        UploadManager uploadManager = new UploadManager();
        User user = new User(mActivity);
        // The object key is the HYEncryptUtil.MD5StrLower32 hash of the user id plus the current
        // time in milliseconds, with .mp4 appended, so repeated uploads by one user get different
        // keys.
        String key = user.userId +System.currentTimeMillis();
        key = HYEncryptUtil.MD5StrLower32(key)+".mp4";

        uploadManager.put(file, key, mQiniuToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        progressDialog.dismiss();
                        if(info.isOK()){
                            Toast.makeText(mActivity,"上传成功",Toast.LENGTH_SHORT).show();
                            // The stored URL is the media host prefix plus the returned key; save
                            // sends it as video_path.
                            mVideoPath = "http://media.example/"+key;
                        }else{
                            Toast.makeText(mActivity,"上传失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler(){
                            public void progress(String key, double percent){
                                progressDialog.setProgress((int) (percent*100));
                            }
                        }, null));
    }

    /**
     * 获取和上传视频缩略图
     * @param videoFile
     */
    private void upVideoThumbnail(File videoFile) {
        // The thumbnail is sized to the video tile's current width and height, so the tile must
        // already be laid out.
        final Bitmap videoThumbnail = VideoUtil.getVideoThumbnail(videoFile.getPath(), ivAddDevice.getWidth(), ivAddDevice.getHeight(), MediaStore.Video.Thumbnails.MINI_KIND);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compresses the thumbnail as JPEG at quality 90 into memory. The byte array is uploaded
        // rather than a file, and the stream is closed in the completion handler.
        videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        final ProgressDialog progressDialog = DialogManager.showProgressHorizontalDialog(mActivity, "正在上传");
        progressDialog.setMax(100);

        UploadManager uploadManager = new UploadManager();
        User user = new User(mActivity);
        String key = user.userId +System.currentTimeMillis();
        key = HYEncryptUtil.MD5StrLower32(key)+".jpg";

        uploadManager.put(baos.toByteArray(), key, mQiniuToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        progressDialog.dismiss();
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(info.isOK()){
                            // The tile shows the local bitmap only after the upload succeeds, so a
                            // failed upload leaves the previous image and URL in place.
                            ivAddDevice.setImageBitmap(videoThumbnail);
                            mVideoThumbnailPath = "http://media.example/"+key;
                        }else{
                            Toast.makeText(mActivity,"上传失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler(){
                            public void progress(String key, double percent){
                                progressDialog.setProgress((int) (percent*100));
                            }
                        }, null));
    }

    /**
     * Uploads one local image file under a hashed .jpg key built like the video key. On success it
     * shows the local file in the picture tile via Glide and records the remote URL for save.
     */
    private void upPictures(final String path){

        final ProgressDialog progressDialog = DialogManager.showProgressHorizontalDialog(mActivity, "正在上传");
        progressDialog.setMax(100);
        File file = new File(path);

        UploadManager uploadManager = new UploadManager();
        User user = new User(mActivity);
        String key = user.userId +System.currentTimeMillis();
        key = HYEncryptUtil.MD5StrLower32(key)+".jpg";

        uploadManager.put(file, key, mQiniuToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        progressDialog.dismiss();
                        if(info.isOK()){
                            Toast.makeText(mActivity,"上传成功",Toast.LENGTH_SHORT).show();
                            Glide.with(mActivity).load(path).into(ivAddPictures);
                            mPicturesPath = "http://media.example/"+key;
                        }else{
                            Toast.makeText(mActivity,"上传失败,请重试",Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new UploadOptions(null, null, false,
                        new UpProgressHandler(){
                            public void progress(String key, double percent){
                                progressDialog.setProgress((int) (percent*100));
                            }
                        }, null));
    }

    /**
     * Sends delPrivateAction for mActionId as a GET. On a true type flag the screen finishes
     * without calling setResult, so the caller of start receives Activity's default
     * RESULT_CANCELED.
     */
    private void delete(){
        final ProgressDialog progressDialog = DialogManager.showProgressDialog(mActivity, "请稍候");
        mCall = UrlManager.okHttp(mActivity)
                .path("action/coachjson/coach_account.jsp")
                .action("delPrivateAction")
                .put("action_id", mActionId)
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {

                        Toast.makeText(mActivity,"网络错误请检查后再试",Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {

                        progressDialog.dismiss();

                        // A null result returns after the dialog is already dismissed, so no toast
                        // appears.
                        if(result == null){
                            return;
                        }

                        JSONObject jsonObject = result.jsonObject(false);

                        if(jsonObject == null){
                            Toast.makeText(mActivity,"发生未知错误",Toast.LENGTH_SHORT).show();
                        }else{

                            Toast.makeText(mActivity,jsonObject.optString("msg","发生未知错误"),Toast.LENGTH_SHORT).show();
                            if(jsonObject.optBoolean("type")){
                                finish();
                            }
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // With no video yet, the tile fetches a token straight away. Otherwise it offers to play
        // the current URL in an external player or to record again, which also fetches a new
        // token.
        if(v == ivAddDevice){
            if(mVideoPath == null || mVideoPath.isEmpty()){
                getQiniuToken(1);
            }else{

                String[] items = {"播放", "重新拍摄"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setCancelable(true)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case 0:
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.parse(mVideoPath), "video/*");
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(mActivity, "没有可以播放视频的应用", Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case 1:
                                        getQiniuToken(1);
                                        break;
                                }
                            }
                        })
                        .show();
            }
        }else if(v == ivAddPictures){
            // The picture tile always fetches a new token before the picker opens.
            getQiniuToken(2);
        }else if(v == llActionName){
            changeName();
        }else if(v == llMeasurementType){
            changeMeasurementType();
        }else if(v == llSupportSmartDevicesUpload){
            changeHardware();
        }else if(v == llFitnessType){
            changeFitnessType();
        }else if(v == llTheDefaultNumberOfGroups){
            changeDefaultNumber();
        }else if(v == mTvDelete){
            delete();
        }
    }

    /**
     * Requests an upload token, stores it in mQiniuToken, then continues by type: 1 starts the
     * system video recorder with request code 1, handled in onActivityResult, and 2 opens the
     * picture source menu. A failed request, a null body or a false type flag stops the chain with
     * a toast, so no capture starts in those cases.
     */
    private void getQiniuToken(final int type){
        final ProgressDialog progressDialog = DialogManager.showProgressDialog(mActivity, "请稍候");
        mCall = UrlManager.okHttp(mActivity)
                .path("action/coachjson/qiniu.jsp")
                .action("getUploadToken")
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        Toast.makeText(mActivity, "网络错误请检查后再试", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        progressDialog.dismiss();
                        JSONObject object = result.jsonObject(false);
                        if(object == null){
                            Toast.makeText(mActivity, "发生未知错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if(!object.optBoolean("type")){
                            Toast.makeText(mActivity,object.optString("msg", "发生未知错误"),Toast.LENGTH_SHORT).show();
                        }else{
                            mQiniuToken = object.optString("token");
                            if(mQiniuToken == null){
                                Toast.makeText(mActivity,"发生未知错误",Toast.LENGTH_SHORT).show();
                                return;
                            }
                                switch (type){
                                    case 1:
                                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                        startActivityForResult(intent, 1);
                                        break;
                                    case 2:
                                        getPictures();
                                        break;
                                }
                        }
                    }
                });
    }

    /**
     * 从相册或相机选择图片并上传
     */
    private void getPictures() {
        // Lets the user choose gallery or camera; both choices share one crop configuration and
        // one callback that uploads each returned photo path.
        String[] items = {"相册", "相机"};

        // Each PhotoInfo in the result list starts its own upPictures call with its own progress
        // dialog; the gallery is opened in single-selection mode.
        final GalleryFinal.OnHanlderResultCallback callback = new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
                for (Iterator<PhotoInfo> it = resultList.iterator(); it.hasNext();) {
                        PhotoInfo photoInfo = it.next();
                        String photoPath = photoInfo.getPhotoPath();
                    upPictures(photoPath);
                }
            }

            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                // Failures are only logged; no toast or upload follows.
                Log.d("EditActionEditCategoryD", errorMsg);
            }
        };

        //配置功能
        final FunctionConfig functionConfig = new FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .setCropHeight(ivAddPictures.getHeight())
                .setCropWidth(ivAddPictures.getWidth())
                .setForceCrop(true)
                .setEnableRotate(true)
                .setCropSquare(true)
                .setEnablePreview(true)
                .build();
        // The dialog opens GalleryFinal with the crop config built above, which is sized to the
        // picture tile and forced square; 10001 and 10002 are the request codes for gallery and
        // camera.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                GalleryFinal.openGallerySingle(10001, functionConfig, callback);
                                break;
                            case 1:
                                GalleryFinal.openCamera(10002, functionConfig, callback);
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * 判断字符是否为普通字符（非emoji表情）
     * @param codePoint
     * @return 普通字符返回true
     */
    private static boolean isEmojiCharacter(char codePoint) {
        // Returns true for NUL, tab, line feed, carriage return and the ranges 0x20–0xD7FF and
        // 0xE000–0xFFFD. A char is 16 bits, so surrogate halves in 0xD800–0xDFFF and the remaining
        // control codes return false, which changeName treats as an emoji.
        return (codePoint == 0x0)
                || (codePoint == 0x9)
                || (codePoint == 0xA) || (codePoint == 0xD)
                || ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
                || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
                || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }
}
