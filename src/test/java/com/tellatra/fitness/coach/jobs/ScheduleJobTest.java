/*
 * Robolectric tests that drive the coach app's schedule tab (FragmentTab_0 inside MainActivity),
 * the message list, class details, the class design flow and the time editor against StubServer.
 * Each test seeds server state through the inherited call helper, mostly via book, and then starts
 * activities. It drives them with real touch, key and click events and waits with await, because
 * the screens load data asynchronously. Every test that books a class signs in first, since book
 * goes through call. Helpers locate rows by scrolling and idling the main looper, and they chain
 * screens with next and giveBack.
 */
package com.tellatra.fitness.coach.jobs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tellatra.fitness.coach.JobTest;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.ActionListActivity;
import com.tellatra.fitness.coach.activity.CourseDetailsActivity;
import com.tellatra.fitness.coach.activity.CourseDetailsAddActivity;
import com.tellatra.fitness.coach.activity.CourseSortActivity;
import com.tellatra.fitness.coach.activity.EditCourseActivity;
import com.tellatra.fitness.coach.activity.EditTimeActivity;
import com.tellatra.fitness.coach.activity.ExplanationActivity;
import com.tellatra.fitness.coach.activity.MainActivity;
import com.tellatra.fitness.coach.activity.MsgActivity;
import com.tellatra.fitness.coach.activity.TargetActivity;
import com.tellatra.fitness.coach.adapter.ActionListAdapter;
import com.tellatra.fitness.coach.entry.Course;
import com.tellatra.fitness.coach.fragment.FragmentTab_0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;
import x.y.z.manager.DateManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule tab, messages, class details and class design. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest extends JobTest {

    /**
     * Milliseconds per day and per hour (24 × 3,600,000 = 86,400,000), used to place bookings
     * relative to today().
     */
    private static final long DAY = 86400000L, HOUR = 3600000L;

    /**
     * Formats now as "yyyy-MM-dd" and parses it back, which drops the time of day, so today() + 10
     * * HOUR is 10:00 today, the time assertBooked expects.
     */
    private static long today() {
        return DateManager.timestamp(DateManager.string(System.currentTimeMillis(), "yyyy-MM-dd"), "yyyy-MM-dd");
    }

    /** Books a class with one action of 20 kg × 12 for the member, as the class design screen sends it. */
    private void book(int member, long ms) throws Exception {
        // Delegates with a single action.
        book(member, ms, 1);
    }

    /** Books a class with the action of 20 kg × 12 as many times as given. */
    private void book(int member, long ms, int actions) throws Exception {
        // fitness_time is sent in seconds, hence ms / 1000. The action JSON object is repeated and
        // comma-joined, so actions = 2 gives "[{…},{…}]". The remark 热身 reappears as the class
        // explanation on the details screen.
        call("action/coachjson/user_index.jsp", "updateClass", "member_id", member, "fitness_time", ms / 1000,
                "target_id", 2, "class_remark", "热身", "action_array", "[" + String.join(",", Collections.nCopies(actions,
                "{\"action_type_id\":\"1\",\"action_id\":\"1\",\"group_array\":[{\"value\":\"20\",\"time_value\":\"12\"}]}")) + "]");
    }

    private static FragmentTab_0 tab0(MainActivity main) {
        // Picks the first support fragment of that type; Optional.get throws
        // NoSuchElementException if the tab is not attached.
        return (FragmentTab_0) main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentTab_0).findFirst().get();
    }

    private static void settle() {
        // Runs main-looper tasks due within the next 50 ms of the paused clock, so posted layout,
        // scroll and click callbacks happen before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static boolean shown(View root, int id) {
        View view = root.findViewById(id);
        // isShown also needs every ancestor to be visible, so a row inside a hidden section counts
        // as not shown.
        return view != null && view.isShown();
    }

    /** The list's row at the adapter position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Scrolling first makes the list lay out and bind the position;
        // findViewHolderForAdapterPosition returns null for positions that have not been laid out.
        list.scrollToPosition(position);
        settle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static int count(RecyclerView list) {
        // Counts adapter items, not attached child views, so it includes rows that are scrolled
        // off screen.
        return list.getAdapter().getItemCount();
    }

    /** Touches the row at the adapter position as a finger does: a tap, or a press held for a second. */
    private static void touch(RecyclerView list, int position, boolean hold) {
        View row = row(list, position);
        // Centre of the row in the list's own coordinates, which is the frame dispatchTouchEvent
        // on the list uses.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share downTime t, so the list sees one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            // Advancing the paused clock by a second lets the long-press timeout fire before UP;
            // the design test relies on this to raise its delete prompt.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After a hold the event time is about t + 1000, so the gesture lasts as long as a real
        // press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Picks the day in the drop-down calendar: pages to its month, then clicks the day's cell. */
    private static void pickDay(View tab, long day) {
        // The date row toggles the drop-down calendar, which must be visible before its child can
        // be paged.
        tab.findViewById(R.id.ll_date).performClick();
        View picker = tab.findViewById(R.id.datePicker);
        assertTrue(picker.isShown());
        ((CalendarView) ((ViewGroup) picker).getChildAt(0)).setDate(day);
        // Gives the calendar time to page to the month before its cells are searched.
        settle();
        assertTrue(clickDay(picker, day));
        settle();
        // A picked day must close the drop-down again.
        assertFalse(picker.isShown());
    }

    private static boolean clickDay(View view, long day) {
        // The framework's month view is matched by class name, then its days are reached through
        // its accessibility node provider.
        if (view.getClass().getName().equals("android.widget.SimpleMonthView")) {
            AccessibilityNodeProvider cells = view.getAccessibilityNodeProvider();
            // The virtual view id of a cell is its day of month.
            int d = DateManager.day(day);
            AccessibilityNodeInfo cell = cells.createAccessibilityNodeInfo(d);
            // The content description must match the "dd MMMM yyyy" form of the wanted day. A
            // month view for another month has a cell with the same number but a different
            // description, so it is skipped and the search goes on.
            return DateFormat.format("dd MMMM yyyy", day).toString().equals(String.valueOf(cell.getContentDescription()))
                    && cells.performAction(d, AccessibilityNodeInfo.ACTION_CLICK, null);
        }
        // Depth-first over children; the first successful click ends the search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickDay(((ViewGroup) view).getChildAt(i), day)) {
                return true;
            }
        }
        // Leaves that are not month views never match.
        return false;
    }

    private static int msgIcon(View tab) {
        Toolbar toolbar = (Toolbar) tab.findViewById(R.id.toolbar_tab0);
        // The resource the menu icon was inflated from tells the green unread-dot icon apart from
        // the plain white one.
        return shadowOf(toolbar.getMenu().findItem(R.id.action_msg).getIcon()).getCreatedFromResId();
    }

    /** Hands the result of the screen that the activity asked for one back to it. */
    private static void giveBack(Activity from, Activity to) {
        // Takes the pending start-for-result request of from, so each call consumes one request,
        // in the order they were started.
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // The result is read only after the child screen has finished itself.
        assertTrue(to.isFinishing());
        // Delivers the child's code and intent to from, as the system would in onActivityResult.
        shadowOf(from).receiveResult(asked.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /** The first booked student of the day is 张伟 at 10:00, tagged with the class's target. */
    private static void assertBooked(View tab) {
        View booked = row((RecyclerView) tab.findViewById(R.id.recycler_view_planned), 0);
        assertEquals("张伟", text(booked, R.id.txt_name));
        assertEquals("10:00", text(booked, R.id.txt_time));
        // The first child of fb_layout carries the target tag text.
        assertEquals("增肌", ((TextView) ((ViewGroup) booked.findViewById(R.id.fb_layout)).getChildAt(0)).getText());
    }

    private static Object firstSet(View action) {
        // The first set's display text comes from the first map of the grid adapter under
        // KEY_GROUP_ARRAY_ITEM, for example "20千克*12" for a booked 20 kg × 12 set.
        return ((Map<?, ?>) ((GridView) action.findViewById(R.id.gridView)).getAdapter().getItem(0)).get("KEY_GROUP_ARRAY_ITEM");
    }

    /** The sets of the first action of the first category in the class editor. */
    private static RecyclerView groups(EditCourseActivity edit) {
        View category = row((RecyclerView) edit.findViewById(R.id.recycler_view), 0);
        // Three nested lists: categories, then each category's actions, then each action's sets.
        return (RecyclerView) row((RecyclerView) category.findViewById(R.id.recycler_view), 0).findViewById(R.id.recycler_view);
    }

    @Test
    public void monthStripShowsClassCountsUnreadDotAndPickedDay() throws Exception {
        // Books the bound member for 10:00 today and 10:00 yesterday before the tab first loads.
        signIn();
        book(StubServer.BOUND_MEMBER, today() + 10 * HOUR);
        book(StubServer.BOUND_MEMBER, today() - DAY + 10 * HOUR);
        MainActivity main = start(MainActivity.class);
        final View tab = tab0(main).getView();
        final RecyclerView strip = (RecyclerView) tab.findViewById(R.id.recycler_view_calendar);
        // Today's strip position is the item count minus today's day of month; with 31 items on
        // day 10 it is 21.
        final int todayAt = count(strip) - DateManager.day(today());
        await("today's count", () -> "1节".equals(text(row(strip, todayAt), R.id.txt_class)));
        assertEquals(R.mipmap.ic_msg_dot_green, msgIcon(tab));
        final View planned = tab.findViewById(R.id.ll_planned);
        await("today's students", planned::isShown);

        // Taps a position next to today's, or position 2 when today sits at 0, so a different day
        // is selected.
        touch(strip, todayAt == 0 ? 2 : todayAt - 1, false);
        await("the other day's students", () -> !planned.isShown() && "2人".equals(text(tab, R.id.txt_not_planned_num)));

        // Going back to yesterday shows the booked list again and one free student.
        pickDay(tab, today() - DAY);
        await("yesterday's students", () -> planned.isShown() && "1人".equals(text(tab, R.id.txt_not_planned_num)));
        touch((RecyclerView) tab.findViewById(R.id.recycler_view_not_planned), 0, false);
        // A free student on a past day cannot be booked: a snackbar appears and no screen opens.
        assertEquals("时间已过，不可再安排。", snackbar(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void dayListsShowBookedAndFreeStudentsRefreshAndReload() throws Exception {
        // Started before signing in, so the tab first offers a reload view.
        FragmentTab_0 fragment = tab0(start(MainActivity.class));
        final View tab = fragment.getView();
        await("reload view (not signed in)", () -> shown(tab, R.id.reload_action));

        signIn();
        book(StubServer.BOUND_MEMBER, today() + 10 * HOUR);
        // Reloading after sign-in and booking fills the lists: one booked and one free student.
        tab.findViewById(R.id.reload_action).performClick();
        await("students", () -> "1人".equals(text(tab, R.id.txt_planned_num)) && "1人".equals(text(tab, R.id.txt_not_planned_num)));
        assertBooked(tab);
        assertEquals("李娜", text(row((RecyclerView) tab.findViewById(R.id.recycler_view_not_planned), 0), R.id.txt_name));

        // Booking the second student leaves no one free after the refresh.
        book(StubServer.NEW_MEMBER, today() + 15 * HOUR);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab.findViewById(R.id.swipe_refresh_layout);
        // Sets the spinner as a pull would; the await then checks that onRefresh clears it.
        swipe.setRefreshing(true);
        fragment.onRefresh();
        await("refreshed", () -> "2人".equals(text(tab, R.id.txt_planned_num)) && !swipe.isRefreshing());
        // With every student booked, the free section is hidden.
        assertFalse(tab.findViewById(R.id.ll_not_planned).isShown());
    }

    @Test
    public void classDetailsShowTheClassAndMarkAnActionDone() throws Exception {
        signIn();
        // Twelve actions give 13 rows, and row 1 is the first action.
        book(StubServer.BOUND_MEMBER, today() + 10 * HOUR, 12);
        MainActivity main = start(MainActivity.class);
        final RecyclerView planned = (RecyclerView) tab0(main).getView().findViewById(R.id.recycler_view_planned);
        await("booked student", () -> count(planned) == 1);
        touch(planned, 0, false);
        Intent intent = shadowOf(main).getNextStartedActivity();
        CourseDetailsActivity details = start(CourseDetailsActivity.class, intent);
        final RecyclerView list = (RecyclerView) details.findViewById(R.id.recycler_view);
        await("the class", () -> count(list) == 13);
        // Pull-to-refresh is off on the class details screen.
        assertFalse(details.findViewById(R.id.swipe_refresh_layout).isEnabled());
        assertEquals("热身", text(details, R.id.txt_explanation));
        assertEquals("增肌", text(details, R.id.txt_target));
        // A class booked at 10:00 shows a one-hour slot.
        assertEquals("10:00-11:00", text(details, R.id.txt_time));
        final View action = row(list, 1);
        assertEquals("杠铃卧推 (胸部)", text(action, R.id.txt_action_name));
        assertEquals("20千克*12", firstSet(action));
        assertEquals("未完成", text(action, R.id.btn_status));
        action.findViewById(R.id.btn_status).performClick();
        await("done", () -> "已完成".equals(text(action, R.id.btn_status)));
        // Scrolling far down recycles the rows, so row(list, 1) rebinds and the done state must
        // survive rebinding.
        list.scrollBy(0, 2000);
        assertDone(row(list, 1));

        // A fresh details screen from the same intent must still show the action done.
        final RecyclerView again = (RecyclerView) start(CourseDetailsActivity.class, intent).findViewById(R.id.recycler_view);
        await("the class again", () -> count(again) == 13);
        assertDone(row(again, 1));
    }

    private static void assertDone(View action) {
        assertEquals("已完成", text(action, R.id.btn_status));
        // A done action's button is disabled, so it cannot be marked twice.
        assertFalse(action.findViewById(R.id.btn_status).isEnabled());
    }

    @Test
    public void ticksStayWithTheirActionsWhenTheListScrolls() throws Exception {
        signIn();
        for (int i = 0; i < 20; i++) {
            // Adds 20 private actions to category 1; the count of 22 below means the stub already
            // holds two.
            call("action/coachjson/coach_account.jsp", "addPrivateAction", "action_type_id", 1, "action_name", "推举" + i);
        }
        HashMap<String, String> chest = new HashMap<>();
        chest.put("KEY_ID", "1");
        chest.put("KEY_TYPE_NAME", "胸部");
        // A plain activity acts as the launcher so next can pick up the started list.
        Activity from = start(Activity.class);
        ActionListActivity.start(from, chest, new ArrayList<Course>());
        final RecyclerView list = (RecyclerView) next(from, ActionListActivity.class).findViewById(R.id.recycler_view);
        await("actions", () -> count(list) == 22);
        row(list, 0).performClick();
        // Scrolling to the end recycles the ticked row's view for other rows.
        row(list, 21);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is itself a CheckBox; none of the rows now attached may show the recycled
            // tick.
            assertFalse(((CheckBox) list.getChildAt(i)).isChecked());
        }
        assertTrue(((CheckBox) row(list, 0)).isChecked());
        // The adapter keeps exactly one ticked action, independent of the views.
        assertEquals(1, ((ActionListAdapter) list.getAdapter()).getCheckList().size());
    }

    @Test
    public void designAndBookAClassForAFreeStudent() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        final View tab = tab0(main).getView();
        final RecyclerView free = (RecyclerView) tab.findViewById(R.id.recycler_view_not_planned);
        // On a day with no bookings both stub students are free.
        await("free students", () -> count(free) == 2);
        touch(free, 0, false);
        CourseDetailsAddActivity add = next(main, CourseDetailsAddActivity.class);
        final RecyclerView list = (RecyclerView) add.findViewById(R.id.recycler_view);
        // A new class starts at the 00:00-01:00 slot.
        assertEquals("00:00-01:00", text(add, R.id.txt_time));
        shadowOf(add).clickMenuItem(R.id.action_save);
        settle();
        // Saving without a target is refused with a prompt.
        assertEquals("请选择目标", snackbar(add));

        // Item 1 of the hour list gives 10:00; in the time editor test item 6 gives 15:00.
        add.findViewById(R.id.fl_add_time).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("10:00-11:00", text(add, R.id.txt_time));

        add.findViewById(R.id.ll_add_target).performClick();
        TargetActivity target = next(add, TargetActivity.class);
        final RecyclerView targets = (RecyclerView) target.findViewById(R.id.recycler_view);
        await("targets", () -> count(targets) == 6);
        // Target row 1 is 增肌, the tag assertBooked checks later.
        touch(targets, 1, false);
        giveBack(add, target);
        assertEquals("增肌", text(add, R.id.txt_target));

        add.findViewById(R.id.ll_add_explanation).performClick();
        ExplanationActivity explanation = next(add, ExplanationActivity.class);
        EditText field = (EditText) explanation.findViewById(R.id.ed_feedback);
        field.setText("练");
        shadowOf(explanation).clickMenuItem(R.id.action_save);
        // A one-character explanation is not accepted: the screen stays open.
        assertFalse(explanation.isFinishing());
        field.setText("胸部力量");
        shadowOf(explanation).clickMenuItem(R.id.action_save);
        giveBack(add, explanation);
        assertEquals("胸部力量", text(add, R.id.txt_explanation));

        add.findViewById(R.id.ll_add_action).performClick();
        CourseSortActivity sort = next(add, CourseSortActivity.class);
        final RecyclerView sorts = (RecyclerView) sort.findViewById(R.id.recycler_view);
        // Five categories; the first has the two stub actions.
        await("categories", () -> count(sorts) == 5);
        touch(sorts, 0, false);
        ActionListActivity actions = next(sort, ActionListActivity.class);
        final RecyclerView actionList = (RecyclerView) actions.findViewById(R.id.recycler_view);
        await("actions", () -> count(actionList) == 2);
        row(actionList, 0).performClick();
        row(actionList, 1).performClick();
        // Saving the picked actions also closes the category screen. The class list then has three
        // rows: the first row plus the two actions.
        shadowOf(actions).clickMenuItem(R.id.action_save);
        settle();
        assertTrue(sort.isFinishing());
        assertEquals(3, count(list));

        add.findViewById(R.id.ll_add_action).performClick();
        EditCourseActivity edit = next(add, EditCourseActivity.class);
        // Taps the first set of the first action to open its value dialog.
        touch(groups(edit), 0, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText value = (EditText) dialog.findViewById(R.id.et_value);
        assertEquals("20", value.getText().toString());
        // Typed as a coach types it: the field takes what the class details can show.
        value.setText("");
        // Key events pass through the field's input handling, which setText would bypass.
        value.requestFocus();
        for (int key : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5}) {
            value.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            value.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        ((EditText) dialog.findViewById(R.id.et_time_value)).setText("12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        final String set = text(row(groups(edit), 0), R.id.txt_name);
        // Only the leading "25" is pinned; the exact text must then match what the class list and
        // the saved details show.
        assertTrue(set, set.startsWith("25"));
        shadowOf(edit).clickMenuItem(R.id.action_save);
        settle();
        // Row 1 is the first action, now carrying the edited set.
        assertEquals(set, firstSet(row(list, 1)));

        // A long press on the second action asks to delete it; the snackbar action confirms.
        touch(list, 2, true);
        assertEquals("是否删除此动作？", snackbar(add));
        add.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(2, count(list));

        // Back with unsaved changes asks for confirmation instead of closing.
        add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals("确定放弃对课程设计的修改？", snackbar(add));
        assertFalse(add.isFinishing());

        // Saving now passes the target check and asks a final confirmation that the class cannot
        // be changed after upload.
        shadowOf(add).clickMenuItem(R.id.action_save);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("课程上传成功将不得更改", text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("saved", add::isFinishing);
        // The tab reloads after the save and shows the student as booked at 10:00 with the target.
        await("booked student", () -> "1人".equals(text(tab, R.id.txt_planned_num)));
        assertBooked(tab);

        RecyclerView planned = (RecyclerView) tab.findViewById(R.id.recycler_view_planned);
        touch(planned, 0, false);
        CourseDetailsActivity details = next(main, CourseDetailsActivity.class);
        final RecyclerView saved = (RecyclerView) details.findViewById(R.id.recycler_view);
        // Two rows: the first row plus the one action left after the delete.
        await("the saved class", () -> count(saved) == 2);
        assertEquals("胸部力量", text(details, R.id.txt_explanation));
        View action = row(saved, 1);
        assertEquals("杠铃卧推 (胸部)", text(action, R.id.txt_action_name));
        assertEquals(set, firstSet(action));
    }

    @Test
    public void messagesListLoadMoreRefreshAndMarkRead() throws Exception {
        signIn();
        book(StubServer.BOUND_MEMBER, today() + 10 * HOUR);
        MainActivity main = start(MainActivity.class);
        final View tab = tab0(main).getView();
        // A booking makes the message icon show the green dot.
        await("unread dot", () -> msgIcon(tab) == R.mipmap.ic_msg_dot_green);
        ((Toolbar) tab.findViewById(R.id.toolbar_tab0)).getMenu().performIdentifierAction(R.id.action_msg, 0);
        MsgActivity messages = next(main, MsgActivity.class);
        final RecyclerView list = (RecyclerView) messages.findViewById(R.id.recycler_view);
        await("message", () -> count(list) == 2);
        assertEquals("课程预约", text(row(list, 0), R.id.txt_title));
        // An unread message shows a dot that tapping clears, and the toolbar icon then drops its
        // dot.
        assertTrue(shown(row(list, 0), R.id.txt_dot));
        touch(list, 0, false);
        await("read", () -> !shown(row(list, 0), R.id.txt_dot));
        await("no unread dot", () -> msgIcon(tab) == R.mipmap.ic_messaga_white_42x42);

        for (int i = 1; i <= 10; i++) {
            // Ten more bookings alternate between the two students, one hour apart from 11:00.
            book(i % 2 == 0 ? StubServer.BOUND_MEMBER : StubServer.NEW_MEMBER, today() + (i + 10) * HOUR);
        }
        assertTrue(messages.findViewById(R.id.swipe_refresh_layout).isEnabled());
        messages.onRefresh();
        // After refresh the list holds 11 rows; clicking row 10 raises it to 12, and tapping it
        // again brings it back to 11.
        await("first page", () -> count(list) == 11);
        row(list, 10).performClick();
        await("second page", () -> count(list) == 12);
        touch(list, 10, false);
        await("back at the first page", () -> count(list) == 11);
    }

    @Test
    public void editTimePicksADayAndAnHourSlot() throws Exception {
        Activity from = start(Activity.class);
        // The start time 14:37 is shown in the 14:00 slot.
        EditTimeActivity.startForResult(from, DateManager.timestamp("2027-01-10 14:37", "yyyy-MM-dd HH:mm"), 5);
        EditTimeActivity edit = next(from, EditTimeActivity.class);
        assertEquals("2027-01-10", text(edit, R.id.txt_date));
        assertEquals("14:00", text(edit, R.id.txt_time));

        edit.findViewById(R.id.ll_date).performClick();
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March and the result below is 2027-03-05.
        dates.updateDate(2027, 2, 5);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        edit.findViewById(R.id.ll_time).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 6, 6);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The chosen day and slot come back as one timestamp under ARG_TIME with RESULT_OK.
        assertEquals(DateManager.timestamp("2027-03-05 15:00", "yyyy-MM-dd HH:mm"), shadowOf(edit).getResultIntent().getLongExtra("ARG_TIME", 0));
    }
}
