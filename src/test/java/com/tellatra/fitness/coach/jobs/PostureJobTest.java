/*
 * Tests a student's posture screen, a ViewPager whose four tabs show photos, side findings, back
 * findings and videos, against the stub server. openPosture opens the screen from the student page
 * and keeps its ActivityController, so a test can cycle the lifecycle and reload it. tab and grid
 * find a tab's fragment and its GridView. The add screens are started from the menu, filled
 * through radio buttons, phrase sheets or photo pickers, and then saved. The test then checks the
 * grid cells, laid out row by row with one column per record, and the dialogs or viewers that a
 * cell opens.
 */
package com.tellatra.fitness.coach.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.tellatra.fitness.coach.JobTest;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.ImageShowerActivity;
import com.tellatra.fitness.coach.activity.PostureActivity;
import com.tellatra.fitness.coach.activity.PostureBackAddActivity;
import com.tellatra.fitness.coach.activity.PosturePhotoAddActivity;
import com.tellatra.fitness.coach.activity.PostureSideAddActivity;
import com.tellatra.fitness.coach.activity.StudentIndexActivity;
import com.tellatra.fitness.coach.fragment.PostureActionFragment;
import com.tellatra.fitness.coach.fragment.PostureBackFragment;
import com.tellatra.fitness.coach.fragment.PosturePhotoFragment;
import com.tellatra.fitness.coach.fragment.PostureSideFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The posture records of a student: the four tabs, adding photos, side and back findings, the viewers. */
@RunWith(RobolectricTestRunner.class)
public class PostureJobTest extends JobTest {

    private static final String PIC = "http://uploads.example/seed/member10001.png";
    private static final String PIC2 = "http://uploads.example/seed/member10002.png";

    /**
     * Set by openPosture. The photo test drives it from pause back to resume so the screen fetches
     * its tabs again.
     */
    private ActivityController<PostureActivity> posture;

    /** The posture screen of the seeded student, opened from the student page, on the given tab. */
    private PostureActivity openPosture(int tab) {
        StudentIndexActivity student = start(StudentIndexActivity.class, new Intent().putExtra("id", StubServer.BOUND_MEMBER));
        student.findViewById(R.id.student_tv_posture).performClick();
        // The screen is built from the intent the student page started, and setup() takes it
        // through to resume.
        posture = Robolectric.buildActivity(PostureActivity.class, shadowOf(student).getNextStartedActivity()).setup();
        ((ViewPager) posture.get().findViewById(R.id.view_pager)).setCurrentItem(tab);
        return posture.get();
    }

    private static <T extends Fragment> T tab(PostureActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // Fails the test when no fragment of that type is attached.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static GridView grid(PostureActivity activity, Class<? extends Fragment> type) {
        return (GridView) tab(activity, type).getView().findViewById(R.id.gridView);
    }

    /** Taps a phrase icon until the phrases have come, then the first phrase of the sheet. */
    private static void pickFirstPhrase(final Activity activity, final int icon) throws Exception {
        // A one-element array lets the lambda hand the found list back out.
        final RecyclerView[] list = new RecyclerView[1];
        // Each poll taps the icon again. While the phrases have not arrived, the sheet opens empty
        // and is dismissed, so the next tap opens a fresh sheet.
        await("phrases", () -> {
            activity.findViewById(icon).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog sheet = ShadowDialog.getLatestDialog();
            list[0] = (RecyclerView) sheet.findViewById(R.id.bottom_sheet_recycler_view);
            if (list[0].getChildCount() == 0) sheet.dismiss();
            return list[0].getChildCount() > 0;
        });
        View row = list[0].getChildAt(0);
        // Taps the centre of the first row, with the down and up events 10 ms apart.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list[0].dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list[0].dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the child button of the radio group at the given index.
     */
    private static void check(Activity activity, int group, int button) {
        ((RadioButton) ((RadioGroup) activity.findViewById(group)).getChildAt(button)).setChecked(true);
    }

    /** The title and message of the dialog a finding cell opens. */
    private static String finding(PostureActivity activity, Class<? extends Fragment> type, int position) {
        GridView grid = grid(activity, type);
        // Clicking the cell opens an AppCompat dialog, and its title and message are joined with a
        // |.
        grid.performItemClick(null, position, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + "|"
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /** Whether Glide has put a downloaded picture (faded in over the placeholder) into the view. */
    private static boolean loaded(View view) {
        Drawable drawable = view == null ? null : ((ImageView) view).getDrawable();
        // Glide's cross-fade leaves a TransitionDrawable whose layer 1 is the loaded picture. A
        // placeholder alone, or a missing view, gives false.
        return drawable instanceof TransitionDrawable
                && ((TransitionDrawable) drawable).getDrawable(1) instanceof GlideBitmapDrawable;
    }

    private static String textOf(View view) {
        // Collects text depth-first, with each TextView's text followed by a |. For example, three
        // labels give 头|胳膊|颈椎|.
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void postureHistoryShowsEachTabOfTheStudentsRecordsAndRefreshes() throws Exception {
        signIn();
        final PostureActivity activity = openPosture(0);
        // The seeded record holds one video: one date column on each tab.
        await("video tab", () -> grid(activity, PostureActionFragment.class).getAdapter().getCount() == 1);
        // The side tab has 17 rows and the back tab 10, each a single column wide.
        await("side tab", () -> grid(activity, PostureSideFragment.class).getAdapter().getCount() == 17);
        await("back tab", () -> grid(activity, PostureBackFragment.class).getAdapter().getCount() == 10);
        assertEquals(0, grid(activity, PosturePhotoFragment.class).getAdapter().getCount());

        JSONArray back = new JSONArray();
        for (int i = 0; i < 10; i++) {
            // Ten back findings to match the ten rows, each with empty advice.
            back.put(new JSONObject().put("title", "t" + i).put("option", "o" + i).put("advice", ""));
        }
        // tice_time is sent in seconds.
        call("action/coachjson/member.jsp", "setMemberTitai_B", "member_id", StubServer.BOUND_MEMBER, "tice_num", 1, "tice_time", System.currentTimeMillis() / 1000, "tice_back", back.toString());
        // The back fragment is refreshed directly, as a pull-to-refresh would refresh it.
        tab(activity, PostureBackFragment.class).onRefresh();
        final GridView grid = grid(activity, PostureBackFragment.class);
        // A second record doubles the back tab to 20 cells.
        await("new back record", () -> grid.getAdapter().getCount() == 20);
        // Item 0 carries the new record's first finding, so the newest record fills the first
        // column.
        assertEquals("o0", ((Map<?, ?>) grid.getAdapter().getItem(0)).get("KEY_OPTION"));
        assertEquals(2, ((ViewGroup) tab(activity, PostureBackFragment.class).getView().findViewById(R.id.layout_top)).getChildCount());
    }

    /** Fills a photo slot from the gallery (0) or the camera (1), which hands back a real picture. */
    private static void pick(PosturePhotoAddActivity add, int slot, int which) throws Exception {
        add.findViewById(slot).performClick();
        // Row 0 of the chooser is the gallery and row 1 the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(which == 0 ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, picker.getAction());
        // A gallery pick names its file in the result data. A camera writes to the EXTRA_OUTPUT
        // path that the app supplied and returns no data.
        File picture = which == 0 ? new File(add.getCacheDir(), "picked.png")
                : new File(((Uri) picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A small solid picture, red for the gallery and blue for the camera, written as a PNG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(which == 0 ? Color.RED : Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, which == 0 ? new Intent().setData(Uri.fromFile(picture)) : null);
    }

    private PosturePhotoAddActivity openPhotoAdd() throws Exception {
        signIn();
        PostureActivity activity = openPosture(0);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        return next(activity, PosturePhotoAddActivity.class);
    }

    @Test
    public void addPosturePhotosUploadsThemAndThePhotoTabShowsThem() throws Exception {
        final PosturePhotoAddActivity add = openPhotoAdd();
        pick(add, R.id.photo_iv_img0, 0);
        pick(add, R.id.photo_iv_img1, 1);
        assertEquals(View.VISIBLE, add.findViewById(R.id.photo_iv_del1).getVisibility());
        add.findViewById(R.id.photo_iv_del1).performClick();
        assertEquals(View.GONE, add.findViewById(R.id.photo_iv_del1).getVisibility());
        pick(add, R.id.photo_iv_img2, 0);
        // Save is pressed on each poll. The progress dialog appears only once the upload token has
        // come, and earlier presses show nothing.
        await("upload token", () -> {
            shadowOf(add).clickMenuItem(R.id.action_save);
            return ShadowDialog.getLatestDialog() instanceof ProgressDialog;
        });
        await("uploads and save", add::isFinishing);
        // Success means a toast, a finished form and a hidden progress dialog.
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Cycles the posture screen through stop and restart so it fetches its records again, now
        // including today's photos.
        posture.pause().stop().restart().start().resume();
        PostureActivity activity = posture.get();
        final GridView grid = grid(activity, PosturePhotoFragment.class);
        // Today's record and the seeded one: two dates by the seven slots; 胳膊 was removed.
        await("photo tab", () -> grid.getAdapter().getCount() == 14);
        assertEquals("头|胳膊|颈椎|腹|臀|膝盖|足|", textOf(tab(activity, PosturePhotoFragment.class).getView().findViewById(R.id.layout_side)));
        // A cell's index is row × 2 + column, with the newest record in column 0. Cell 2 is
        // today's 胳膊, emptied by the delete; cell 4 is today's 颈椎, filled from img2.
        assertEquals("", grid.getAdapter().getItem(2));
        String url = (String) grid.getAdapter().getItem(4);
        assertTrue(url, url.startsWith("http://uploads.example/"));
        // The stub server holds the uploaded file under the URL that the record stores.
        assertNotNull(server.file(url));
        // Cell 0 is today's 头 picture, downloaded and faded in.
        await("picture from the server", () -> loaded(grid.getChildAt(0)));
    }

    @Test
    public void photoSaveNeedsAPhotoAndStopsWhenTheUploadIsRefused() throws Exception {
        final PosturePhotoAddActivity add = openPhotoAdd();
        // Pressed until the toast shows: with no photo picked, save only warns.
        await("upload token", () -> {
            shadowOf(add).clickMenuItem(R.id.action_save);
            return "请添加体态照片".equals(ShadowToast.getTextOfLatestToast());
        });
        pick(add, R.id.photo_iv_img0, 0);
        // A server that restarted no longer knows the token.
        server.stop();
        server = StubServer.start(0);
        // Points the http.proxyPort system property at the restarted server so the app's requests
        // reach it.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        shadowOf(add).clickMenuItem(R.id.action_save);
        // The unknown token makes the upload fail. The test expects a toast, the form still open
        // and the progress dialog gone.
        await("refused upload", () -> "上传失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void photoCellOpensTheRowsPicturesFullScreen() throws Exception {
        signIn();
        // Record times are in seconds, so one day is 86400.
        long day = 24 * 3600;
        long now = System.currentTimeMillis() / 1000;
        call("action/coachjson/member.jsp", "setMemberTitai_pic", "member_id", StubServer.BOUND_MEMBER, "tice_time", now - 2 * day,
                // an address whose name has no extension
                "tice_pic", new JSONArray().put(new JSONObject().put("title", "头").put("picurl", "http://uploads.example/seed/member10001")));
        call("action/coachjson/member.jsp", "setMemberTitai_pic", "member_id", StubServer.BOUND_MEMBER, "tice_time", now - day,
                "tice_pic", new JSONArray().put(new JSONObject().put("title", "头").put("picurl", PIC2)));
        final PostureActivity activity = openPosture(0);
        final GridView grid = grid(activity, PosturePhotoFragment.class);
        // Newest first; the seeded video record adds an empty third column.
        await("photo tab", () -> grid.getAdapter().getCount() == 21);
        // Cell 1 is row 0 (头) of column 1, which is the record from two days ago.
        grid.performItemClick(null, 1, 1);
        ImageShowerActivity shower = next(activity, ImageShowerActivity.class);
        final ViewPager pager = (ViewPager) shower.findViewById(R.id.viewPager);
        // The viewer pages through the row's two pictures and opens on the tapped one, index 1,
        // labelled 2/2.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(textOf(shower.getWindow().getDecorView()).contains("|2/2|"));
        pager.setCurrentItem(0);
        assertTrue(textOf(shower.getWindow().getDecorView()).contains("|1/2|"));
        // Passes once either page shows a downloaded picture, without depending on which child
        // view the pager laid out first.
        await("picture", () -> loaded(pager.getChildAt(0)) || loaded(pager.getChildAt(1)));
    }

    @Test
    public void addSideAssessmentWithAPhraseShowsInTheSideTab() throws Exception {
        signIn();
        PostureActivity activity = openPosture(1);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        PostureSideAddActivity add = next(activity, PostureSideAddActivity.class);
        // Checks option 0 of radioGroup3, which the finding in row 3 later shows as 是.
        check(add, R.id.radioGroup3, 0);
        pickFirstPhrase(add, R.id.iv_advice_0);
        // The first phrase of the sheet fills the advice field of that item.
        assertEquals("多做收下巴练习，强化颈深屈肌", ((EditText) add.findViewById(R.id.editText0)).getText().toString());
        shadowOf(add).clickMenuItem(R.id.action_save);
        await("saved", add::isFinishing);
        final GridView grid = grid(activity, PostureSideFragment.class);
        // Two records of 17 rows make 34 cells.
        await("side tab", () -> grid.getAdapter().getCount() == 34);
        // Row 3, today's column.
        assertEquals("前方颈部肌肉是否过弱|是\n多做收下巴练习，强化颈深屈肌", finding(activity, PostureSideFragment.class, 6));
    }

    @Test
    public void addBackAssessmentWithAPhraseShowsInTheBackTab() throws Exception {
        signIn();
        PostureActivity activity = openPosture(2);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        PostureBackAddActivity add = next(activity, PostureBackAddActivity.class);
        check(add, R.id.radioGroup1, 1);
        pickFirstPhrase(add, R.id.iv_advice_0);
        shadowOf(add).clickMenuItem(R.id.action_save);
        await("saved", add::isFinishing);
        final GridView grid = grid(activity, PostureBackFragment.class);
        // Two records of 10 rows make 20 cells.
        await("back tab", () -> grid.getAdapter().getCount() == 20);
        // The expected label and option are read from the form itself, so their wording is not
        // repeated here.
        String title = ((TextView) add.findViewById(R.id.txt_name1)).getText().toString();
        String option = ((RadioButton) ((RadioGroup) add.findViewById(R.id.radioGroup1)).getChildAt(1)).getText().toString();
        // Cell 2 is row 1 of today's column (1 × 2 + 0), the row that radioGroup1 answers.
        assertEquals(title + "|" + option + "\n减少低头时间，每天做颈部拉伸", finding(activity, PostureBackFragment.class, 2));
    }

    @Test
    public void videoCellPlaysThePostureVideo() throws Exception {
        signIn();
        PostureActivity activity = openPosture(3);
        final GridView grid = grid(activity, PostureActionFragment.class);
        await("video tab", () -> grid.getAdapter().getCount() == 1);
        // Tapping the video cell starts a view intent for the seeded video's URL.
        grid.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("http://media.example/seed/squat.mp4", play.getDataString());
        // A phone with no video player says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid.performItemClick(null, 0, 0);
        assertEquals("没有可以播放视频的应用", ShadowToast.getTextOfLatestToast());
    }
}
