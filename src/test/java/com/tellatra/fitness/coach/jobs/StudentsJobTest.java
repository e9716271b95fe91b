/*
 * Exercises the coach's student screens end to end against the stub server, under Robolectric.
 * Most tests sign in, open the home screen and take its student tab, whose two child list
 * fragments are found by the tags "new" and "all". Rows are read after forcing a fixed layout, so
 * the RecyclerView binds them. Server state is changed directly through call() on the member
 * endpoint. Then a list is refreshed, or a screen is started from the Intent the previous screen
 * fired, and await() holds the test until the asynchronous answer shows up in the views.
 */
package com.tellatra.fitness.coach.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.tellatra.fitness.coach.JobTest;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.BindStudentActivity;
import com.tellatra.fitness.coach.activity.CourseDetailsActivity;
import com.tellatra.fitness.coach.activity.EditMemoActivity;
import com.tellatra.fitness.coach.activity.MainActivity;
import com.tellatra.fitness.coach.activity.MemoActivity;
import com.tellatra.fitness.coach.activity.SelectGoalActivity;
import com.tellatra.fitness.coach.activity.StudentIndexActivity;
import com.tellatra.fitness.coach.activity.StudentInfoActivity;
import com.tellatra.fitness.coach.fragment.FragmentTab_1;
import com.tellatra.fitness.coach.fragment.StudentListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Students: the lists, calls, binding, the student page, goals, lessons and memos (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class StudentsJobTest extends JobTest {

    /**
     * Member endpoint the tests call directly to add, delete, annotate and read members, so server
     * state is set up or checked without going through the screens.
     */
    private static final String MEMBER = "action/coachjson/member.jsp";

    @Test
    public void listsShowCardsSwitchRefreshAndEmpty() throws Exception {
        final FragmentTab_1 tab = studentTab();
        assertEquals(Arrays.asList("李娜"), names(list(tab, "new")));
        // Row 1, not row 0, of the all list is the card checked in detail here.
        View card = row(list(tab, "all"), 1);
        assertEquals("张伟", text(card, R.id.item_tv_nick));
        assertEquals("已上5节，剩余15节", text(card, R.id.item_tv_content));
        ViewGroup tags = card.findViewById(R.id.item_fb_layout);
        // With one goal the tag layout holds two children and the goal is child 1; the goals test
        // later expects three children with the added goal at child 2.
        assertEquals("减脂", ((TextView) tags.getChildAt(1)).getText().toString());
        // The avatar arrives asynchronously, so the row is looked up again on each check instead
        // of holding a view the adapter may rebind meanwhile.
        await("avatar", () -> ((ImageView) row(list(tab, "all"), 1).findViewById(R.id.item_iv_icon)).getDrawable()
                instanceof RoundedBitmapDrawable);

        // The switch is checked both ways: the all fragment must become visible and the new
        // fragment hidden.
        tab.getView().findViewById(R.id.student_rb_all).performClick();
        await("all students shown", () -> fragment(tab, "all").isVisible() && fragment(tab, "new").isHidden());

        // Adds the stub's free member on the server directly; the refresh of the all list must
        // then bring its count from two to three.
        call(MEMBER, "setMemberAdd", "member_id", StubServer.FREE_MEMBER);
        fragment(tab, "all").onRefresh();
        await("refreshed list", () -> names(list(tab, "all")).size() == 3);

        // Deleting all three members the list now shows empties it, so the refresh must replace
        // the rows with the empty view and its reload_tips text.
        for (int id : new int[]{StubServer.BOUND_MEMBER, StubServer.NEW_MEMBER, StubServer.FREE_MEMBER}) {
            call(MEMBER, "deleteMember", "member_id", id);
        }
        fragment(tab, "all").onRefresh();
        await("empty view", () -> fragment(tab, "all").getView().findViewById(R.id.reload_tips) != null);
        assertEquals("暂无学员", text(fragment(tab, "all").getView(), R.id.reload_tips));
    }

    @Test
    public void recreatedTabKeepsOnePairOfLists() throws Exception {
        signIn();
        // setup() then recreate() tears the activity down and rebuilds it as on a configuration
        // change; the restored tab must still hold exactly two child fragments, not a restored
        // pair plus a new pair.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        try {
            assertEquals(2, studentTab(main.get()).getChildFragmentManager().getFragments().size());
        } finally {
            // Runs even when the assertion fails, so the recreated activity is destroyed before
            // the next test.
            main.pause().stop().destroy();
        }
    }

    @Test
    public void callButtonAsksForThePermissionThenDials() throws Exception {
        final FragmentTab_1 tab = studentTab();
        Activity main = tab.getActivity();
        // Without the call permission granted, the click must start the system permission request,
        // which Robolectric records as a started activity with that action.
        row(list(tab, "new"), 0).findViewById(R.id.item_ib_call).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());

        // Replays a grant with the request code the screen itself used, so its
        // onRequestPermissionsResult handler takes the same path a real grant would.
        int request = shadowOf(main).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(request, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The dial Intent must carry the row's phone number as a tel: URI.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000002", call.getDataString());
    }

    @Test
    public void scannedStudentIsBoundAndJoinsTheLists() throws Exception {
        final FragmentTab_1 tab = studentTab();
        Activity main = tab.getActivity();
        Toolbar toolbar = tab.getView().findViewById(R.id.toolbar_tab1);
        // The toolbar's add item opens the scanner activity; its outcome is fed back with
        // receiveResult as if the scan had finished.
        toolbar.getMenu().performIdentifierAction(R.id.action_add, 0);
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals("com.lorrorix.zxing.activity.CaptureActivity", scan.getComponent().getClassName());
        // A scanned web address rather than a member id is refused with a toast, and no further
        // screen may start.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("ARG_RESULT", "http://example.com/"));
        assertEquals("不是学员的二维码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        toolbar.getMenu().performIdentifierAction(R.id.action_add, 0);
        scan = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("ARG_RESULT", String.valueOf(StubServer.FREE_MEMBER)));

        // The numeric scan starts the bind screen; its Intent is handed to start() so the screen
        // sees the same extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        final BindStudentActivity bind = start(BindStudentActivity.class, next);
        await("member shown", () -> "王强".equals(text(bind, R.id.bind_tv_nick)));
        bind.findViewById(R.id.bind_btn_bind).performClick();
        // The bind screen finishing marks a bind the server accepted; after a refresh the bound
        // member must appear in the new list.
        await("bound", bind::isFinishing);
        assertEquals("绑定成功，等待对方同意", ShadowToast.getTextOfLatestToast());
        fragment(tab, "new").onRefresh();
        await("new student listed", () -> names(list(tab, "new")).contains("王强"));

        // An id the stub holds no member for makes the server answer with an error message, shown
        // as a toast, while the bind screen stays open.
        final BindStudentActivity none = start(BindStudentActivity.class,
                new Intent().putExtra("id", 99999));
        await("server message", () -> "未找到该学员".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(none.isFinishing());
    }

    @Test
    public void studentPageShowsProfileGoalsLessonsMemoAndClasses() throws Exception {
        final FragmentTab_1 tab = studentTab();
        // Stores a memo and a class dated one day back (86400 seconds, in epoch seconds) for the
        // bound member before the page opens, so the page has a remark, a tag value of 1 and a
        // class row to check.
        call(MEMBER, "setMemberNote", "member_id", StubServer.BOUND_MEMBER, "content", "膝盖旧伤", "note_id", 0);
        call("action/coachjson/user_index.jsp", "updateClass", "member_id", StubServer.BOUND_MEMBER,
                "fitness_time", System.currentTimeMillis() / 1000 - 86400, "action_array", "[{\"action_id\":\"1\"}]");
        // Tapping the card fires the page's Intent, which is passed to start() so the page opens
        // for that member.
        row(list(tab, "all"), 1).performClick();
        final StudentIndexActivity page = start(StudentIndexActivity.class, shadowOf(tab.getActivity()).getNextStartedActivity());
        await("page", () -> "张伟".equals(text(page, R.id.student_tv_nick)));
        assertEquals("175cm", text(page, R.id.student_tv_height));
        assertEquals("减脂", text(page, R.id.student_tv_goal));
        // The first number here is also the picker's minimum in the lesson test, and the second is
        // the total that test changes from 20 to 24.
        assertEquals("5/20", text(page, R.id.student_tv_class));
        assertEquals("膝盖旧伤", text(page, R.id.student_tv_remark));
        assertEquals("1", text(page, R.id.student_tv_tag));

        RecyclerView classes = page.findViewById(R.id.student_recycle_view);
        // Tapping the first class row must open the course details screen; nextStarted() yields
        // the started activity's class name.
        row(classes, 0).performClick();
        assertEquals(CourseDetailsActivity.class.getName(), nextStarted(page));
    }

    @Test
    public void profileOpensFromThePageMenu() throws Exception {
        signIn();
        StudentIndexActivity page = page(StubServer.BOUND_MEMBER);
        // The page menu's profile item opens the info screen, whose rows are built after its data
        // loads, so the check waits for a first child.
        shadowOf(page).clickMenuItem(R.id.action_profile);
        StudentInfoActivity info = start(StudentInfoActivity.class, shadowOf(page).getNextStartedActivity());
        final ViewGroup rows = info.findViewById(R.id.info_ll_rows);
        await("profile", () -> rows.getChildCount() > 0);
        // Row 0 holds the name and row 7 the goal; any change to the info screen's row order moves
        // these indexes.
        assertEquals("姓名：张伟", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("健身目标：减脂", ((TextView) rows.getChildAt(7)).getText().toString());
    }

    @Test
    public void unbindAfterConfirmLeavesTheLists() throws Exception {
        final FragmentTab_1 tab = studentTab();
        final StudentIndexActivity page = page(StubServer.BOUND_MEMBER);
        // Unbinding goes through the confirm dialog; once the page finishes, the tab's all list
        // must drop to the one remaining member without a manual refresh.
        shadowOf(page).clickMenuItem(R.id.action_unbind);
        confirm();
        await("unbound", page::isFinishing);
        await("list follows", () -> names(list(tab, "all")).equals(Arrays.asList("李娜")));
    }

    @Test
    public void lessonTotalIsPickedAndKept() throws Exception {
        signIn();
        StudentIndexActivity page = page(StubServer.BOUND_MEMBER);
        // The lesson total is picked in a dialog whose picker runs from 5 to 35.
        page.findViewById(R.id.student_ll_class).performClick();
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        assertEquals(5, picker.getMinValue());
        assertEquals(35, picker.getMaxValue());
        picker.setValue(24);
        confirm();
        // The page shows the new total at once; the save to the server is checked on its own by
        // polling the member index until mem_allke reads 24.
        assertEquals("5/24", text(page, R.id.student_tv_class));
        await("kept", () -> call(MEMBER, "getMemberIndex", "member_id", StubServer.BOUND_MEMBER)
                .optJSONObject("book_json").optInt("mem_allke") == 24);
    }

    @Test
    public void goalsAreChosenAndShownOnPageAndCard() throws Exception {
        final FragmentTab_1 tab = studentTab();
        StudentIndexActivity page = page(StubServer.BOUND_MEMBER);
        // Goals are chosen on a separate screen; the Intent pick is kept so the result can be
        // routed back to the page with it.
        page.findViewById(R.id.student_ll_goal).performClick();
        Intent pick = shadowOf(page).getNextStartedActivity();
        final SelectGoalActivity select = start(SelectGoalActivity.class, pick);
        final GridView grid = select.findViewById(R.id.gridView);
        // The grid gets its adapter only after the goal types load; six are expected, and layout()
        // then builds the cells so child 1 can be clicked.
        await("goals", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        layout(grid);
        grid.getChildAt(1).findViewById(R.id.tv_reveal).performClick();
        // Committing must finish the select screen and leave a result Intent, which is handed to
        // the page through receiveResult.
        shadowOf(select).clickMenuItem(R.id.action_commit);
        assertTrue(select.isFinishing());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("减脂，增肌", text(page, R.id.student_tv_goal));
        // the page saves the goals in the background; the card can show them once the server has them
        await("goals saved", () -> call(MEMBER, "getMemberIndex", "member_id", StubServer.BOUND_MEMBER)
                .toString().contains("增肌"));

        // After a refresh the card's tag layout must grow to three children, with the added goal
        // in the last one.
        fragment(tab, "all").onRefresh();
        await("card tags", () -> {
            ViewGroup tags = row(list(tab, "all"), 1).findViewById(R.id.item_fb_layout);
            return tags.getChildCount() == 3 && "增肌".equals(((TextView) tags.getChildAt(2)).getText().toString());
        });
    }

    /**
     * On a screen only 100dp high some of the six goal cells are never built; a goal passed in
     * whose cell is not laid out must survive a commit alongside a newly clicked one.
     */
    @Test
    @Config(qualifiers = "w320dp-h100dp")
    public void goalsKeepAChoiceWhoseCellIsNotShown() throws Exception {
        signIn();
        final SelectGoalActivity select = start(SelectGoalActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectGoalActivity.class).putExtra(SelectGoalActivity.ARG_ARRAY, "[{\"id\":\"6\",\"type_name\":\"柔韧性\"}]"));
        final GridView grid = select.findViewById(R.id.gridView);
        await("goals", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        // Idling lets the grid lay itself out at the small size, so fewer than six children exist
        // when the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getChildCount() < 6);
        grid.getChildAt(0).findViewById(R.id.tv_reveal).performClick();
        shadowOf(select).clickMenuItem(R.id.action_commit);
        String chosen = shadowOf(select).getResultIntent().getStringExtra(SelectGoalActivity.ARG_ARRAY);
        assertTrue(chosen, chosen.contains("减脂") && chosen.contains("柔韧性"));
    }

    @Test
    public void memosAreAddedEditedAndDeleted() throws Exception {
        signIn();
        final StudentIndexActivity page = page(StubServer.BOUND_MEMBER);
        // The remark row opens the memo list; memos are added, edited and deleted through
        // EditMemoActivity, and the student page is checked to follow each change.
        page.findViewById(R.id.student_ll_remark).performClick();
        final MemoActivity memos = start(MemoActivity.class, shadowOf(page).getNextStartedActivity());
        final RecyclerView list = memos.findViewById(R.id.recycler_view);

        shadowOf(memos).clickMenuItem(R.id.action_add);
        EditMemoActivity add = start(EditMemoActivity.class, shadowOf(memos).getNextStartedActivity());
        // Saving with empty content is refused with a toast, and the editor stays open.
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        ((EditText) add.findViewById(R.id.memo_et_content)).setText("膝盖旧伤");
        shadowOf(add).clickMenuItem(R.id.action_save);
        await("saved", add::isFinishing);
        await("memo listed", () -> list.getAdapter().getItemCount() == 1
                && "膝盖旧伤".equals(text(row(list, 0), R.id.memo_tv_title)));
        await("page follows", () -> "膝盖旧伤".equals(text(page, R.id.student_tv_remark)));

        // Rows are opened through the list's touch listener, so tap() sends a touch down and up
        // rather than calling performClick.
        tap(list, row(list, 0));
        EditMemoActivity edit = start(EditMemoActivity.class, shadowOf(memos).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.memo_et_content)).setText("膝盖已恢复");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        await("edited", () -> "膝盖已恢复".equals(text(row(list, 0), R.id.memo_tv_title)));

        tap(list, row(list, 0));
        EditMemoActivity delete = start(EditMemoActivity.class, shadowOf(memos).getNextStartedActivity());
        delete.findViewById(R.id.memo_btn_delete).performClick();
        confirm();
        await("deleted", delete::isFinishing);
        // With no memo left the tag view is hidden, where with one memo it showed 1.
        await("page without memo", () -> page.findViewById(R.id.student_tv_tag).getVisibility() == View.GONE);
        await("list empty", () -> list.getAdapter().getItemCount() == 0);
        // Idling after the adapter empties lets the RecyclerView remove its child views before
        // their count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
    }

    // ---- helpers

    /** Opens the student page of the member and waits for it to load. */
    private static StudentIndexActivity page(int memberId) throws Exception {
        // The page loads asynchronously; a non-empty class field is taken as the sign its data has
        // arrived.
        final StudentIndexActivity page = start(StudentIndexActivity.class, new Intent().putExtra("id", memberId));
        await("student page", () -> !text(page, R.id.student_tv_class).isEmpty());
        return page;
    }

    /** A single tap on the row, as the list's touch listener sees one. */
    private static void tap(RecyclerView list, View row) {
        // Both events share the down time t; the up event comes 50 ms later, well short of a long
        // press.
        long t = SystemClock.uptimeMillis();
        // The row's centre, in the list's own coordinates, because getLeft and getTop are relative
        // to the parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles a second of simulated time so the handling posted by the tap, such as starting the
        // editor, runs before the caller reads the next started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Signs in, opens the home screen and waits for the student tab's two lists. */
    private FragmentTab_1 studentTab() throws Exception {
        signIn();
        return studentTab(start(MainActivity.class));
    }

    /** Waits for the two lists of the home screen's student tab. */
    private static FragmentTab_1 studentTab(MainActivity main) throws Exception {
        // The tab is found by type among the activity's fragments; if none matches, the test fails
        // with an AssertionError.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentTab_1) {
                final FragmentTab_1 tab = (FragmentTab_1) f;
                // One new and two all students is the stub's starting data; waiting on both counts
                // ensures both lists have loaded before a test reads them.
                await("lists", () -> names(list(tab, "new")).size() == 1 && names(list(tab, "all")).size() == 2);
                return tab;
            }
        }
        throw new AssertionError("no student tab");
    }

    /**
     * Returns null if no child fragment holds the tag; the cast fails if a fragment of another
     * type does.
     */
    private static StudentListFragment fragment(FragmentTab_1 tab, String tag) {
        return (StudentListFragment) tab.getChildFragmentManager().findFragmentByTag(tag);
    }

    private static RecyclerView list(FragmentTab_1 tab, String tag) {
        // Throws NullPointerException if the fragment is missing or has no view yet.
        return fragment(tab, tag).getView().findViewById(R.id.list);
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView binds rows only during layout, so the list is laid out first; positions
        // that fall outside the 2000-pixel height come back null.
        layout(list);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static void layout(View view) {
        // Exact 480 by 2000 pixel specs give the view a size without a window, so its children get
        // laid out at the same size on every call.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // The adapter check runs on each pass, so a list with no adapter yet gives an empty result
        // instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            names.add(text(row(list, i), R.id.item_tv_nick));
        }
        return names;
    }
}
