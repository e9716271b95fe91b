/*
 * Attaches up to seven posture photos, one per fixed slot title, uploads them to Qiniu cloud
 * storage, then registers the resulting URLs for a member. onCreate binds the seven image and
 * delete view pairs and fetches an upload token. Tapping a slot records its index and opens
 * gallery or camera into a new temp file; onActivityResult compresses the result into that file
 * and marks the slot filled. Saving gathers the filled slots in slot order, uploads them one at a
 * time through upPictures, and after the last one sends titles and URLs through upTitai. Save does
 * nothing until the token has arrived.
 */
package com.tellatra.fitness.coach.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.tellatra.fitness.coach.AppContext;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.utils.HYEncryptUtil;
import com.tellatra.fitness.coach.utils.HYImageUtil;
import com.tellatra.fitness.coach.utils.JSONUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x.y.z.User;
import x.y.z.base.BaseActivity;
import x.y.z.manager.DialogManager;
import x.y.z.manager.LogManager;
import x.y.z.manager.OkHttpManager;
import x.y.z.manager.UrlManager;

/**
 * 添加体态照片
 */
public class PosturePhotoAddActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Extra key for the member id, read by upTitai with a default of 0.
     */
    private static final String ARG_ID = "id";

    public static void start(Context context, int id) {
        Intent starter = new Intent(context, PosturePhotoAddActivity.class);
        starter.putExtra(ARG_ID, id);
        context.startActivity(starter);
    }

    /**
     * Keys of each upload entry: the title is set when saving, the picurl only after that photo's
     * upload succeeds.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_URL = "picurl";

    /**
     * titles[i] labels slot i; its length of seven matches files, ivImg and ivDel.
     */
    private static final String[] titles = {"头", "胳膊", "颈椎", "腹", "臀", "膝盖", "足"};
    /**
     * files[i] is non-null exactly when slot i holds a photo; onActivityResult sets it and delImg
     * clears it.
     */
    private File[] files = new File[7];
    private ImageView[] ivImg;
    private ImageView[] ivDel;

    /**
     * tempFile and pos are written by addImg and read when the picker returns in onActivityResult,
     * so a result always lands in the most recently tapped slot and file.
     */
    private File tempFile;
    private int pos;

    /**
     * Rebuilt on every save; uploadList[k] and uploadFiles[k] describe the same photo.
     */
    private ArrayList<HashMap<String, Object>> uploadList;
    private ArrayList<File> uploadFiles;

    /**
     * Null until getQiniuToken succeeds; while it is empty the save item falls through to the base
     * class.
     */
    private String token;
    private ProgressDialog progressDialog;

    private AppContext mAppContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the image storage directory used when addImg creates temp files.
        mAppContext = (AppContext) mActivity.getApplication();

        setContentView(R.layout.activity_add_posture_photo);
        initToolbar();
        ivImg = new ImageView[7];
        ivDel = new ImageView[7];
        ivImg[0] = (ImageView) findViewById(R.id.photo_iv_img0);
        ivImg[1] = (ImageView) findViewById(R.id.photo_iv_img1);
        ivImg[2] = (ImageView) findViewById(R.id.photo_iv_img2);
        ivImg[3] = (ImageView) findViewById(R.id.photo_iv_img3);
        ivImg[4] = (ImageView) findViewById(R.id.photo_iv_img4);
        ivImg[5] = (ImageView) findViewById(R.id.photo_iv_img5);
        ivImg[6] = (ImageView) findViewById(R.id.photo_iv_img6);

        ivDel[0] = (ImageView) findViewById(R.id.photo_iv_del0);
        ivDel[1] = (ImageView) findViewById(R.id.photo_iv_del1);
        ivDel[2] = (ImageView) findViewById(R.id.photo_iv_del2);
        ivDel[3] = (ImageView) findViewById(R.id.photo_iv_del3);
        ivDel[4] = (ImageView) findViewById(R.id.photo_iv_del4);
        ivDel[5] = (ImageView) findViewById(R.id.photo_iv_del5);
        ivDel[6] = (ImageView) findViewById(R.id.photo_iv_del6);

        // The token is requested as soon as the screen opens, so save works only after this
        // response.
        getQiniuToken();
    }

    @Override
    public void onClick(View v) {
        // Each slot's image adds or replaces a photo, and its delete icon clears it.
        switch (v.getId()) {
            case R.id.photo_iv_img0:
                addImg(0);
                break;
            case R.id.photo_iv_del0:
                delImg(0);
                break;
            case R.id.photo_iv_img1:
                addImg(1);
                break;
            case R.id.photo_iv_del1:
                delImg(1);
                break;
            case R.id.photo_iv_img2:
                addImg(2);
                break;
            case R.id.photo_iv_del2:
                delImg(2);
                break;
            case R.id.photo_iv_img3:
                addImg(3);
                break;
            case R.id.photo_iv_del3:
                delImg(3);
                break;
            case R.id.photo_iv_img4:
                addImg(4);
                break;
            case R.id.photo_iv_del4:
                delImg(4);
                break;
            case R.id.photo_iv_img5:
                addImg(5);
                break;
            case R.id.photo_iv_del5:
                delImg(5);
                break;
            case R.id.photo_iv_img6:
                addImg(6);
                break;
            case R.id.photo_iv_del6:
                delImg(6);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing on an empty slot; otherwise it restores the placeholder and hides the delete
     * icon so the slot is left out of the next save.
     */
    public void delImg(int pos) {
        if (files[pos] != null) {
            files[pos] = null;
            ivImg[pos].setImageResource(R.mipmap.ic_tianjia_gray_204x204);
            ivDel[pos].setVisibility(View.GONE);
        }
    }

    public void addImg(int pos) {
        // Stored before the dialog opens so the later result is written to this slot.
        this.pos = pos;
        new AlertDialog.Builder(mActivity)
                .setItems(R.array.modify_avatar_array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A fresh file named by the current milliseconds is created before handing
                        // it to the picker or camera; if creating it throws, neither is opened and
                        // a toast explains why.
                        tempFile = new File(mAppContext.getStoragePath(AppContext.DIR_IMAGE)
                                + File.separator + System.currentTimeMillis() + ".jpg");
                        try {
                            if (!tempFile.exists())
                                tempFile.createNewFile();

                            // Item 0 opens the gallery and item 1 the camera; any other choice
                            // only leaves the created file behind.
                            switch (which) {
                                case 0:
                                    try {
                                        HYImageUtil.chooseFromGallery(PosturePhotoAddActivity.this, tempFile);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LogManager.tL(mActivity, "打开相册失败，请检查权限");
                                    }
                                    break;
                                case 1:
                                    try {
                                        HYImageUtil.takePicture(PosturePhotoAddActivity.this, tempFile);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LogManager.tL(mActivity, "打开照相机失败，请检查权限");
                                    }
                                    break;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            LogManager.tL(mActivity, "创建临时文件失败，请检查权限及存储状况");
                        }
                    }
                })
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Collects the filled slots in slot order; with slots 0 and 3 filled, uploadFiles holds
        // files[0] and files[3], and uploadList holds titles[0] and titles[3].
        if (item.getItemId() == R.id.action_save && !TextUtils.isEmpty(token)) {
            uploadFiles = new ArrayList<>();
            uploadList = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    uploadFiles.add(files[i]);
                    HashMap<String, Object> map = new HashMap<>();
                    map.put(KEY_TITLE, titles[i]);
                    uploadList.add(map);
                }
            }
            if (uploadFiles.size() > 0) {
                // The upload chain always starts at index 0 of the freshly built lists.
                upPictures(0);
            } else {
                LogManager.tS(mActivity, "请添加体态照片");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick changes nothing. Code 2 recompresses the camera file in place and code
        // 1 compresses the picked Uri into tempFile; for any OK result, whatever the request code,
        // slot pos is then filled with tempFile.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    // taken with the camera
                    HYImageUtil.compressImageFile(mActivity, Uri.fromFile(tempFile), tempFile);
                    break;
                case 1:
                    // picked from the gallery
                    Uri originalUri = HYImageUtil.getUri(mActivity, data);
                    HYImageUtil.compressImageFile(mActivity, originalUri, tempFile);
                    break;
            }

            files[pos] = tempFile;
            ivImg[pos].setImageBitmap(HYImageUtil.createImageThumbnail(mActivity, Uri.fromFile(tempFile), -1, 65536));
            ivDel[pos].setVisibility(View.VISIBLE);

        }
        // The base class sees every result, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取七牛云token
     */
    private void getQiniuToken() {
        // On success the token is stored for the save check and upPictures; on any error it stays
        // empty and a toast says why.
        mCall = UrlManager.okHttp(this).path("action/coachjson/qiniu.jsp")
                .action("getUploadToken")
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject json = result.jsonObject(false);
                        if (json != null) {
                            if (json.optBoolean("type", false)) {
                                token = json.optString("token");
                            } else {
                                LogManager.tS(mActivity, json.optString("msg", ""));
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }
                });
    }

    /**
     * Registers the uploaded photos: member id, time in seconds and the array of title and picurl
     * entries; on success it toasts and closes the screen.
     */
    private void upTitai(JSONArray upArray) {

        mCall = UrlManager.okHttp(this).path("action/coachjson/member.jsp")
                .action("setMemberTitai_pic")
                .put("member_id", getIntent().getIntExtra(ARG_ID, 0))
                .put("tice_time", System.currentTimeMillis() / 1000)
                .put("tice_pic", upArray)
                .get(new OkHttpManager.Callback() {
                    @Override
                    public void success(OkHttpManager.Result result) throws Exception {
                        JSONObject json = result.jsonObject(false);
                        if (json != null) {
                            if (json.optBoolean("type", false)) {
                                LogManager.tS(mActivity, "上传成功");
                                finish();
                            } else {
                                LogManager.tS(mActivity, json.optString("msg", ""));
                            }
                        } else {
                            LogManager.tS(mActivity, R.string.http_unknown);
                        }
                    }

                    @Override
                    public void failure(OkHttpManager.Result result) throws Exception {
                        if (result.hasNetwork()) {
                            LogManager.tS(mActivity, R.string.http_request_failure);
                        } else {
                            LogManager.tS(mActivity, R.string.http_not_network);
                        }
                    }
                });
    }

    // 上传七牛云
    private void upPictures(final int pos) {
        // Each upload starts the next one from its completion handler, so files go one at a time
        // in list order. After the last one, the whole list is sent. A failed upload stops the
        // chain, closes the dialog and nothing is sent.
        if (pos < uploadList.size()) {
            // Created for the first file of each save and reused after that, so the message reads
            // "(2/3)" on the second of three.
            if (progressDialog == null || !progressDialog.isShowing()) {
                // Horizontal bar with a maximum of 100, so progress is a whole percentage.
                progressDialog = DialogManager.showProgressHorizontalDialog(mActivity,
                        "正在上传（" + (pos + 1) + "/" + uploadList.size() + ")");
                progressDialog.setMax(100);
            } else {
                progressDialog.setMessage("正在上传（" + (pos + 1) + "/" + uploadList.size() + ")");
            }
            // Each file starts from zero; the progress handler then writes percent times 100, so
            // 0.42 shows as 42.
            progressDialog.setProgress(0);

            // A new UploadManager is made for each file.
            UploadManager uploadManager = new UploadManager();

            User session = new User(mActivity);
            // The object key is the lowercase MD5 hex of the user id joined to the current
            // milliseconds, plus .jpg, so every upload gets a time-based name.
            String key = session.userId + System.currentTimeMillis();
            key = HYEncryptUtil.MD5StrLower32(key) + ".jpg";

            // 上传七牛云
            uploadManager.put(uploadFiles.get(pos), key, token,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info,
                                             JSONObject response) {
                            if (info.isOK()) {
                                HashMap<String, Object> map = uploadList
                                        .get(pos);
                                // The URL is built from a fixed base address and the key returned
                                // by the handler, and stored on the entry with the same index as
                                // the uploaded file.
                                map.put(KEY_URL,
                                        "http://uploads.example/"
                                                + key);
                                upPictures(pos + 1);
                            } else {
                                // Entries already uploaded in this save are not registered; a new
                                // save rebuilds both lists and uploads every photo again from
                                // index 0.
                                progressDialog.dismiss();
                                LogManager.tS(mActivity, "上传失败,请重试");
                            }
                        }
                    }, new UploadOptions(null, null, false,
                    new UpProgressHandler() {
                        @Override
                        public void progress(String key, double percent) {
                            progressDialog.setProgress((int) (percent * 100.0D));
                        }
                    }, null));
        } else {
            // Reached once pos equals the list size; if conversion throws, upTitai is skipped but
            // the dialog is still closed.
            try {
                upTitai(JSONUtils.toJSONArray(uploadList));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Closed as soon as the registration request is issued, not when the server answers.
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }
}
