/*
 * Robolectric tests that drive the coach's "me" tab and the screens it opens, using the sign-in,
 * activity start, dialog-confirm, snackbar and server helpers inherited from JobTest. Every test
 * signs in first and then works only through views, menu items, dialogs and simulated activity
 * results, much as a user would. Results are checked in three places: on screen, in the locally
 * stored User, and on the server through call() or server. Where an activity starts another for a
 * result, the test carries the started Intent and hands the result back itself. The small helpers
 * below find the me tab, answer the share panel, pick list rows and write picture files.
 */
package com.tellatra.fitness.coach.jobs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import cn.finalteam.galleryfinal.PickPhotoActivity;

import com.tellatra.fitness.coach.JobTest;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.AboutActivity;
import com.tellatra.fitness.coach.activity.BasicInfoActivity;
import com.tellatra.fitness.coach.activity.CommonProblemActivity;
import com.tellatra.fitness.coach.activity.EditActionActivity;
import com.tellatra.fitness.coach.activity.EditActionEditCategoryDetailActivity;
import com.tellatra.fitness.coach.activity.FeedbackActivity;
import com.tellatra.fitness.coach.activity.MainActivity;
import com.tellatra.fitness.coach.activity.ModifyInfoActivity;
import com.tellatra.fitness.coach.activity.ModifySpecialtyActivity;
import com.tellatra.fitness.coach.activity.SettingActivity;
import com.tellatra.fitness.coach.fragment.FragmentTab_2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;

import x.y.z.User;
import x.y.z.manager.DateManager;
import x.y.z.manager.EventManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "me" tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobTest extends JobTest {

    /**
     * Scans the fragments attached to the main activity for the FragmentTab_2 instance and returns
     * its root view; failing with an AssertionError ends the test when the tab is not attached.
     */
    private static View meTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentTab_2) {
                return f.getView();
            }
        }
        throw new AssertionError("no me tab");
    }

    @Test
    public void meTabShowsCachedUserOfflineAndServerProfileOnline() throws Exception {
        signIn();
        User cached = new User(RuntimeEnvironment.getApplication());
        cached.nickname = "缓存名";
        cached.save();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the tab can only show the User saved above; the original
        // NetworkInfo is kept so the network can be restored later.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = start(MainActivity.class);
        final View tab = meTab(main);
        final Toolbar toolbar = (Toolbar) tab.findViewById(R.id.toolbar);
        await("cached name", () -> "缓存名".equals(String.valueOf(toolbar.getTitle())));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The update event names MainActivity and FragmentTab_2, and the awaits below expect the
        // tab to reload from the server once it arrives.
        EventManager.get().post(EventManager.newUpdate(MainActivity.class, FragmentTab_2.class));
        await("server name", () -> "王教练".equals(String.valueOf(toolbar.getTitle())));
        final ImageView avatar = (ImageView) tab.findViewById(R.id.iv_headpic);
        await("avatar", () -> avatar.getDrawable() instanceof RoundedBitmapDrawable);
        // A fresh User read after the online load shows that the fetched profile was also saved
        // locally.
        assertEquals("王教练", new User(main).nickname);
    }

    @Test
    public void myQrCodeReadsBackAsUserId() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        meTab(main).findViewById(R.id.rl_mine_qrc).performClick();
        ImageView image = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_image);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap's ARGB pixels feed ZXing's luminance source and hybrid binarizer, and decode
        // throws when no QR code is found, so this also checks that the image is a readable code.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("smartfitness:" + new User(main).userId, text);
        // Without this check, an empty id would still match the prefix-only comparison above.
        assertFalse(new User(main).userId.isEmpty());
    }

    /** Picks "other" on the share panel shown last and returns the text the chooser was given. */
    private static String shareOther(Activity activity) {
        // The share panel is the dialog shown last, so callers must open it right before calling
        // this.
        Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.ll_share_other).performClick();
        assertFalse(panel.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser intent wraps the real share intent in EXTRA_INTENT, and the shared text sits
        // on that inner intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void basicInfoShowsProfileSharesPageAndBindsGymByCode() throws Exception {
        signIn();
        final BasicInfoActivity info = start(BasicInfoActivity.class);
        final TextView gym = (TextView) info.findViewById(R.id.tv_gym_name);
        await("profile", () -> "力动健身（朝阳店）".equals(gym.getText().toString()));
        assertEquals("王教练", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
        // The grid lists the profile's specialties, two for the signed-in coach.
        assertEquals(2, ((GridView) info.findViewById(R.id.gridView)).getAdapter().getCount());

        shadowOf(info).clickMenuItem(R.id.action_share);
        assertTrue(shareOther(info).endsWith("coach_id=" + new User(info).userId));

        info.findViewById(R.id.ll_gym_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_code)).setText("123");
        confirm();
        assertEquals("编号长度应在3~20字符内", ShadowToast.getTextOfLatestToast());
        // The address row opens the same code dialog as the name row.
        info.findViewById(R.id.ll_gym_addr).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_code)).setText(" 200001 ");
        confirm();
        await("bound gym", () -> "青橙健身工作室".equals(gym.getText().toString()));
        assertEquals("上海市徐汇区漕溪北路18号", new User(info).gym_address);
    }

    /** The picture a gallery or a cropper hands back: a red square, as a PNG file. */
    private static File redPicture(File file) throws Exception {
        // 300 by 300 pixels in ARGB_8888 gives a picture that is large enough for the crop and
        // upload steps.
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Try-with-resources closes the stream before the file is returned, so readers see the
        // whole PNG; the quality of 100 does not matter for lossless PNG.
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void editProfileSavesAvatarNameSexBirthHeightWeight() throws Exception {
        signIn();
        final ModifyInfoActivity modify = start(ModifyInfoActivity.class);
        final TextView height = (TextView) modify.findViewById(R.id.tv_height);
        await("profile", () -> "178".equals(height.getText().toString()));
        // The locally stored specialty array already holds two entries once the profile has
        // loaded.
        assertEquals(2, new JSONArray(new User(modify).specialty_array).length());
        // The main and basic info activities are started before editing so they are alive to show
        // the saved name later.
        MainActivity main = start(MainActivity.class);
        final BasicInfoActivity info = start(BasicInfoActivity.class);

        modify.findViewById(R.id.ll_headpic).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(modify).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = redPicture(new File(modify.getCacheDir(), "picked.png"));
        shadowOf(modify).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(modify).getNextStartedActivity();
        // The crop request must carry the picked file's Uri as its data.
        assertEquals(Uri.fromFile(picked), crop.getData());
        // The test writes the cropped picture to the EXTRA_OUTPUT path named by the crop request.
        // The crop result then carries no data, so the activity has to read the picture from that
        // path.
        File cropped = redPicture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(modify).receiveResult(crop, Activity.RESULT_OK, null);

        modify.findViewById(R.id.ll_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_words_txt)).setText("李教练!");
        confirm();
        // A trailing "!" counts as a special symbol, and on this screen the refusal is shown in a
        // snackbar.
        assertEquals("姓名不能输入特殊符号！", snackbar(modify));
        modify.findViewById(R.id.ll_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_words_txt)).setText("李教练");
        confirm();

        // Choosing this radio button gives sex 2, as asserted below.
        modify.findViewById(R.id.rb_girl).performClick();
        modify.findViewById(R.id.ll_age).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1995, 5, 15);
        confirm();
        modify.findViewById(R.id.ll_height).performClick();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker)).setValue(165);
        confirm();
        modify.findViewById(R.id.ll_weight).performClick();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker)).setValue(55);
        confirm();

        // The save succeeds only when every field above is valid, and the activity finishing marks
        // its end.
        shadowOf(modify).clickMenuItem(R.id.action_save);
        await("saved", modify::isFinishing);
        final TextView infoName = (TextView) info.findViewById(R.id.tv_name);
        final Toolbar toolbar = (Toolbar) meTab(main).findViewById(R.id.toolbar);
        await("new name shown", () -> "李教练".equals(infoName.getText().toString())
                && "李教练".equals(String.valueOf(toolbar.getTitle())));
        // The expected age uses the calendar year alone, so June 15 plays no part: whatever the
        // current year is, the label shows that year minus 1995.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1995;
        assertEquals(age + "岁", ((TextView) info.findViewById(R.id.tv_age)).getText().toString());
        User user = new User(info);
        assertEquals(2, user.sex);
        assertEquals(165, user.height);
        assertEquals(55, user.weight);
        assertEquals(1995, DateManager.year(user.birthday));
        // The server keeps the picture as cropped and compressed, and the profile points at it.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), server.file(user.avatar));
        assertEquals(user.avatar, call("action/coachjson/coach_account.jsp", "getCoachInfo").getJSONObject("info_json").getString("coach_headpic"));
    }

    @Test
    public void aMissingAgeIsAskedForAndACancelledPictureIsNotSent() throws Exception {
        signIn();
        // A birth of 0 and a file count of 0 put the server profile into a state with no age and
        // no new picture.
        call("action/coachjson/uppagepost.jsp", "updateCoachInfo", "coach_name", "王教练", "coach_sex", 1,
                "coach_birth", 0, "coach_height", 178, "coach_weight", 70, "file_num", 0);
        // The avatar is read before editing so the test can later prove it did not change.
        String avatar = call("action/coachjson/coach_account.jsp", "getCoachInfo").getJSONObject("info_json").getString("coach_headpic");
        final ModifyInfoActivity modify = start(ModifyInfoActivity.class);
        final TextView height = (TextView) modify.findViewById(R.id.tv_height);
        await("profile", () -> "178".equals(height.getText().toString()));
        shadowOf(modify).clickMenuItem(R.id.action_save);
        // Running the main looper lets the refusal's snackbar post before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请设置年龄", snackbar(modify));
        modify.findViewById(R.id.ll_age).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1995, 5, 15);
        confirm();

        modify.findViewById(R.id.ll_headpic).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // A cancelled gallery pick hands back no picture, so the save that follows must keep the
        // old avatar.
        shadowOf(modify).receiveResult(shadowOf(modify).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(modify).clickMenuItem(R.id.action_save);
        await("saved", modify::isFinishing);
        assertEquals(avatar, call("action/coachjson/coach_account.jsp", "getCoachInfo").getJSONObject("info_json").getString("coach_headpic"));
    }

    @Test
    public void specialtiesNeedOneSelectedAndShowOnBasicInfo() throws Exception {
        signIn();
        BasicInfoActivity info = start(BasicInfoActivity.class);
        final GridView shown = (GridView) info.findViewById(R.id.gridView);
        // The basic info grid starts with the profile's two specialties.
        await("specialties", () -> shown.getAdapter().getCount() == 2);
        info.findViewById(R.id.btn_info_spec).performClick();
        ModifySpecialtyActivity modify = start(ModifySpecialtyActivity.class, shadowOf(info).getNextStartedActivity());
        // A refresh asked for while the first load is on its way gives the same list.
        shadowOf(modify).clickMenuItem(R.id.action_refresh);
        final GridView grid = (GridView) modify.findViewById(R.id.gridView);
        await("all specialties", () -> grid.getChildCount() == 6);
        // The sleep and idle give a late second response time to reach the main thread, so a
        // doubled list would show more than 6 entries.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, grid.getAdapter().getCount());
        // The commit below is refused after these two taps, so they turned off the profile's two
        // selected specialties and left none selected.
        grid.getChildAt(1).findViewById(R.id.tv_reveal).performClick();
        grid.getChildAt(2).findViewById(R.id.tv_reveal).performClick();
        shadowOf(modify).clickMenuItem(R.id.action_commit);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请至少选择一个擅长", snackbar(modify));
        grid.getChildAt(0).findViewById(R.id.tv_reveal).performClick();
        shadowOf(modify).clickMenuItem(R.id.action_commit);
        // The still-open basic info activity reloads after the commit and drops to the one
        // specialty chosen at row 0.
        await("basic info reloaded", () -> shown.getAdapter().getCount() == 1);
        assertEquals("减脂", shown.getAdapter().getItem(0));
        assertEquals("更新成功", snackbar(modify));
    }

    @Test
    public void feedbackTooShortIsRefusedThenSent() throws Exception {
        signIn();
        FeedbackActivity feedback = start(FeedbackActivity.class);
        EditText text = (EditText) feedback.findViewById(R.id.ed_feedback);
        // Three characters fall below the 10-to-200 range named in the refusal.
        text.setText("太短了");
        shadowOf(feedback).clickMenuItem(R.id.action_submit);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入10-200之间字数的反馈", snackbar(feedback));
        // At 16 characters this text is inside the accepted range.
        text.setText("希望课程表能按周显示，谢谢开发者");
        shadowOf(feedback).clickMenuItem(R.id.action_submit);
        await("sent", feedback::isFinishing);
        // The server holds exactly one entry, so the refused attempt sent nothing.
        assertEquals(Collections.singletonList("希望课程表能按周显示，谢谢开发者"), server.feedback());
        assertEquals("提交成功，感谢您的反馈意见！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void faqShowsItsPageAndAboutTheVersion() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        meTab(main).findViewById(R.id.rl_mine_faq).performClick();
        CommonProblemActivity faq = start(CommonProblemActivity.class, shadowOf(main).getNextStartedActivity());
        WebView web = (WebView) faq.findViewById(R.id.problemWebView);
        assertEquals("http://www.coach-site.example/share/faq/list.html", shadowOf(web).getLastLoadedUrl());
        // When the web view reports it can go back, the back key must be handled (onKeyDown
        // returns true) by going back one page instead of leaving the screen.
        shadowOf(web).setCanGoBack(true);
        assertTrue(faq.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        meTab(main).findViewById(R.id.rl_mine_about).performClick();
        AboutActivity about = start(AboutActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("v1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void settingsKeepPushChoiceAndClearTheCache() throws Exception {
        signIn();
        SettingActivity setting = start(SettingActivity.class);
        SwitchCompat push = (SwitchCompat) setting.findViewById(R.id.switch_push);
        // The push switch starts out on.
        assertTrue(push.isChecked());
        push.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("关闭推送将不再推送任何消息", snackbar(setting));
        // A new SettingActivity shows the switch off, so the choice was stored and not just kept
        // in the view.
        assertFalse(((SwitchCompat) start(SettingActivity.class).findViewById(R.id.switch_push)).isChecked());

        final SettingActivity again = start(SettingActivity.class);
        File junk = new File(again.getCacheDir(), "junk");
        // The junk file gives the cache something to clear, which leads to the confirm dialog and
        // the success message.
        assertTrue(junk.createNewFile());
        again.findViewById(R.id.ll_clean_cache).performClick();
        confirm();
        assertFalse(junk.exists());
        await("cleaned", () -> "清理成功".equals(snackbar(again)));
        again.findViewById(R.id.ll_clean_cache).performClick();
        // With the cache already empty, a second click shows the already-clean message with no
        // confirmation step, which is why confirm is not called here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已经被清理的干干净净啦", snackbar(again));
    }

    @Test
    public void inviteSharesToPlatformsOrThroughTheSystemChooser() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        meTab(main).findViewById(R.id.rl_mine_invite).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(R.id.ll_share_wx).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panel.isShowing());
        // Sharing to this platform closes the panel and shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        meTab(main).findViewById(R.id.rl_mine_invite).performClick();
        assertEquals("http://fit.example/down/coach_index.html", shareOther(main));
    }

    /** Picks the given row of the list dialog shown last. */
    private static void pick(int row) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
    }

    /** Opens the editor the action library started and returns it. */
    private static EditActionEditCategoryDetailActivity editor(EditActionActivity library, Intent[] request) {
        // The one-slot array works as an out-parameter: it keeps the request Intent so the test
        // can later hand the editor's result back against that same request.
        request[0] = shadowOf(library).getNextStartedActivityForResult().intent;
        return start(EditActionEditCategoryDetailActivity.class, request[0]);
    }

    @Test
    public void actionLibraryAddsEditsAndDeletesMyAction() throws Exception {
        signIn();
        final EditActionActivity library = start(EditActionActivity.class);
        final ListView list = (ListView) library.findViewById(R.id.list_view);
        // The library is ready once its five category tabs exist.
        await("categories", () -> ((TabLayout) library.findViewById(R.id.tab_layout)).getTabCount() == 5);
        Intent[] request = new Intent[1];
        shadowOf(library).clickMenuItem(R.id.action_add);
        final EditActionEditCategoryDetailActivity add = editor(library, request);
        assertEquals("添加动作", add.getSupportActionBar().getTitle());
        add.findViewById(R.id.ll_action_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("哑铃飞鸟#");
        confirm();
        // The action editor refuses special characters with a toast, whereas the profile editor
        // uses a snackbar.
        assertEquals("姓名不能输入特殊符号！", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.ll_action_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("哑铃飞鸟");
        confirm();
        add.findViewById(R.id.ll_measurement_type).performClick();
        pick(0);
        add.findViewById(R.id.ll_the_default_number_of_groups).performClick();
        pick(2);
        add.findViewById(R.id.ll_the_default_number_of).performClick();
        pick(5);
        add.findViewById(R.id.ll_support_smart_devices_upload).performClick();
        pick(1);
        shadowOf(add).clickMenuItem(R.id.item_save);
        // A save without a video is refused before any upload.
        assertEquals("请添加视频", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.iv_add_pictures).performClick();
        // The picture source dialog appears only later, so the test waits for it before picking
        // row 0.
        await("picture source", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        pick(0);
        // The gallery is started through the application context, so the started intent is taken
        // from the application and not from the editor.
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // PickPhotoActivity starts its own pick, and the red picture is returned as that pick's
        // result.
        Activity picker = start(PickPhotoActivity.class, gallery);
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(redPicture(new File(add.getCacheDir(), "action.png")))));
        await("picture uploaded", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the toasts keeps the picture's success toast from satisfying the video upload
        // wait further down.
        ShadowToast.reset();
        add.findViewById(R.id.iv_add_device).performClick();
        await("camera", () -> shadowOf(add).peekNextStartedActivityForResult() != null);
        Intent capture = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "action.mp4");
        // Inserting a MediaStore row gives the recording a content Uri and a DATA path. The file
        // is then written at that path, so anything that reads the Uri finds bytes there.
        Uri recorded = add.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = add.getContentResolver().query(recorded, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        row.moveToFirst();
        File video = new File(row.getString(0));
        row.close();
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // The shadow retriever reports 320 by 240 and a 2000 ms duration for this path. The frame
        // is stored at 1000000 microseconds, which is 1 second, the middle of the clip.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(recorded));
        // The wait holds until the success toast is showing and the dialog shown last has closed.
        await("video uploaded", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast())
                && !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(add).clickMenuItem(R.id.item_save);
        await("saved", add::isFinishing);
        // The editor's result code is delivered to the library by hand, so the library's
        // onActivityResult runs and reloads the list.
        shadowOf(library).receiveResult(request[0], shadowOf(add).getResultCode(), null);
        await("my action listed", () -> list.getCount() == 1 && "哑铃飞鸟".equals(list.getItemAtPosition(0)));

        list.performItemClick(null, 0, 0);
        final EditActionEditCategoryDetailActivity edit = editor(library, request);
        assertEquals("修改动作", edit.getSupportActionBar().getTitle());
        // The "Data" extra carries the saved action as JSON, and the values checked below come
        // from the row picks made while adding.
        JSONObject saved = new JSONObject(request[0].getStringExtra("Data"));
        assertEquals(1, saved.getInt("unit_type"));
        assertEquals("15", saved.getString("default_value"));
        assertEquals(6, saved.getInt("fitness_type"));
        assertEquals(1, saved.getInt("is_hardware"));
        assertTrue(server.file(saved.getString("small_pic")).length > 0);
        assertTrue(server.file(saved.getString("little_url")).length > 0);
        // The stored video is exactly the twelve bytes written above.
        assertEquals(12, server.file(saved.getString("video_path")).length);
        edit.findViewById(R.id.ll_action_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("上斜哑铃飞鸟");
        confirm();
        shadowOf(edit).clickMenuItem(R.id.item_save);
        await("edited", edit::isFinishing);
        shadowOf(library).receiveResult(request[0], shadowOf(edit).getResultCode(), null);
        await("new name listed", () -> "上斜哑铃飞鸟".equals(list.getItemAtPosition(0)));

        list.performItemClick(null, 0, 0);
        final EditActionEditCategoryDetailActivity delete = editor(library, request);
        delete.findViewById(R.id.tv_delete).performClick();
        await("deleted", delete::isFinishing);
        // Even with a cancelled result the library has to reload, because the list must end up
        // empty.
        shadowOf(library).receiveResult(request[0], Activity.RESULT_CANCELED, null);
        await("library empty", () -> list.getCount() == 0);
    }
}
